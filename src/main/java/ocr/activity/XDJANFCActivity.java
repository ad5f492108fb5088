/*
 * Reads an ID card over NFC when the user presses the read button and sends it on to
 * authentication, together with the face image received from the caller.
 */
package ocr.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ralvalor.nfc.IDCardNFCReader;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.activity.BaseActivity;
import com.ralvalor.safeclient.certcreation.util.ModuleToast;

import java.util.Properties;

import ocr.bean.IDCardInfo;

/** Reads the ID card on the NFC reader and hands it, with the face image ("faceImg"), to the authentication. */
public class XDJANFCActivity extends BaseActivity {
    @Override
    protected int getTitleRes() {
        return R.string.nfc_title;
    }

    @Override
    protected boolean isOCRActivity() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_read);
        findViewById(R.id.btn_read).setOnClickListener(v -> read());
    }

    private void read() {
        Properties card = IDCardNFCReader.read();
        // When no card is read, a toast is shown and the screen stays open so the user can retry.
        if (card == null) {
            ModuleToast.show(this, R.string.nfc_no_card);
            return;
        }
        // The card goes under "IDCardInfo", the same key the OCR result screen uses for
        // authentication, and the face image is passed through unchanged.
        startActivity(new Intent(this, AuthenticationActivity.class)
                .putExtra("faceImg", getIntent().getStringExtra("faceImg")).putExtra("IDCardInfo", IDCardInfo.of(card)));
        finish();
    }
}
