/*
 * Lets the user photograph their face with the system camera and has the liveness SDK pick a face
 * from that photo. On success it opens the choice of how the ID card is bound, carrying the face,
 * container ID, device type, card ID and phone number. The photo path is fixed in the app's disk
 * cache and shared between the button handler that fills it and the result handler that reads it.
 */
package ocr.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import cn.cloudwalk.libproject.LiveDetector;
import cn.cloudwalk.libproject.util.Util;

import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.safeclient.certcreation.AppConfig;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.activity.BaseActivity;
import com.ralvalor.safeclient.certcreation.device.DeviceWrapper;
import com.ralvalor.safeclient.certcreation.util.IntentUtil;
import com.ralvalor.safeclient.certcreation.util.ModuleToast;
import com.ralvalor.safeclient.certcreation.util.ShareperencesUtil;
import com.ralvalor.safeclient.certcreation.util.TypeUtil;

import java.io.File;

/** Face liveness: the camera app takes the face, the liveness SDK picks its best face, which goes on to the choice of how the ID card is read. */
public class LiveStartActivity extends BaseActivity {
    private File photo;

    @Override
    protected int getTitleRes() {
        return R.string.live_title;
    }

    @Override
    protected boolean isOCRActivity() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfie_stub_selfie);
        photo = new File(Util.getDiskCacheDir(this), "live.jpg");
        findViewById(R.id.bt_startdect).setOnClickListener(v -> {
            // Removing the old file first means bestFace can only see what this capture wrote, not
            // a leftover photo from an earlier try.
            photo.delete();
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo)), 1);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture leaves the screen as it is, so the user can try again.
        if (resultCode != RESULT_OK) {
            return;
        }
        String face = LiveDetector.bestFace(photo);
        // When no usable face is found, the user is told and stays here to retake the photo.
        if (face == null) {
            ModuleToast.show(this, R.string.live_no_face);
            return;
        }
        CryptoDevType cardType = TypeUtil.formatType(ShareperencesUtil.getCurrentDevType(this));
        Intent intent = ChooseBindWayActivity.buildIntent(this, AppConfig.getInstance().getContainerID(), face);
        IntentUtil.putInfo(intent, cardType, DeviceWrapper.getInstance().getCardID(cardType));
        startActivity(IntentUtil.putPhone(intent, ShareperencesUtil.getPhoneNum(this)));
        // Closing this screen keeps back navigation from returning to the capture step.
        finish();
    }
}
