/*
 * Gives the result screen its next and rescan actions. Rescan closes the screen and signals that
 * the ID is cleared, while next saves the ID number and opens authentication.
 */
package ocr.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ralvalor.safeclient.certcreation.util.OttoUtil;
import com.ralvalor.safeclient.certcreation.util.ShareperencesUtil;

/** The XDJA OCR result screen: the card read and the face image go on to the authentication. */
public class XDJAOCRIDCardActivity extends IDCardActivity {
    @Override
    public void rescan() {
        super.rescan();
        finish();
        OttoUtil.postClearID();
    }

    @Override
    public void next() {
        // With no card read, next does nothing and the screen stays open.
        if (info != null) {
            OttoUtil.postFinishChoose();
            // The ID number is stored under the current device type.
            ShareperencesUtil.saveIDCardNo(this, ShareperencesUtil.getCurrentDevType(this), info.getIdNum());
            Bundle bundle = new Bundle();
            bundle.putString("faceImg", faceImg);
            bundle.putParcelable("IDCardInfo", info);
            // A missing containerNum is passed on as 0.
            bundle.putInt("containerNum", getIntent().getIntExtra("containerNum", 0));
            startActivity(new Intent(this, AuthenticationActivity.class).putExtras(bundle));
            finish();
        }
    }
}
