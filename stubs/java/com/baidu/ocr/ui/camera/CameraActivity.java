// Stand-in for the Baidu OCR SDK's camera screen (vendor SDK, not served; no camera here): the picture is the file
// already at "outputFilePath" (placed there by whoever tries the flow); the screen returns at once with the
// "contentType" it was asked for.
package com.baidu.ocr.ui.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CameraActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("contentType", getIntent().getStringExtra("contentType")));
        finish();
    }
}
