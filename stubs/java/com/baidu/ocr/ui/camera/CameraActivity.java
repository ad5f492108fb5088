// Stand-in for the Baidu OCR SDK's camera screen (vendor SDK, not served; no camera here): the picture is taken by
// the phone's camera app into "outputFilePath", and the screen returns with the "contentType" it was asked for.
package com.baidu.ocr.ui.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

public class CameraActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(getIntent().getStringExtra("outputFilePath")))), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        setResult(resultCode, new Intent().putExtra("contentType", getIntent().getStringExtra("contentType")));
        finish();
    }
}
