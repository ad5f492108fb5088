/*
 * Extends the ID-card screen so that rescanning closes it and posts a clear-ID event. Confirming a
 * read card saves its ID number for the current device type and opens AuthenticationActivity with
 * the card info and a face image. Both paths finish this activity.
 */
package ocr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.ralvalor.safeclient.certcreation.util.Base64Util;
import com.ralvalor.safeclient.certcreation.util.OttoUtil;
import com.ralvalor.safeclient.certcreation.util.ShareperencesUtil;

import java.io.File;

public class AnrongOCRIDActivity extends IDCardActivity {
	/**
	 * Built once at class load from the external storage root; the fallback face image is read
	 * from its demo subfolder.
	 */
	public static String dirName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/faceapp";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void rescan() {
		super.rescan();
		finish();
		OttoUtil.postClearID();
	}

	@Override
	public void next() {
		// Without card info, next() does nothing and the screen stays open.
		if(info != null){
			OttoUtil.postFinishChoose();
			ShareperencesUtil.saveIDCardNo(this, ShareperencesUtil.getCurrentDevType(this), this.info.getIdNum());
			Intent intent = new Intent(this, AuthenticationActivity.class);
			Bundle bundle = new Bundle();
			// Without a face image from the liveness step, it is read from a fixed file under dirName as Base64.
			if (android.text.TextUtils.isEmpty(this.faceImg)) this.faceImg = Base64Util.fromFile(dirName + File.separator+"demo"+File.separator+"only.jpg");//读头像进行人脸比较
			bundle.putString("faceImg",this.faceImg);
			bundle.putParcelable("IDCardInfo", this.info);
			intent.putExtras(bundle);
			startActivity(intent);
			OttoUtil.postFinishYishuNFC();
			finish();
		}
	}
}
