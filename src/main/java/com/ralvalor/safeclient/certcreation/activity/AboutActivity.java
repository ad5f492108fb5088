/*
 * Shows this app's versionName from PackageManager and opens the "/cert/config_step1" route
 * through ARouter when the server-setting row is tapped.
 */
package com.ralvalor.safeclient.certcreation.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.ralvalor.safeclient.certcreation.R;

/** About the certificate module: the version, and the RA server settings. */
public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // The lookup is for the app's own package; if it throws, the version text keeps its layout
        // value.
        try {
            ((TextView) findViewById(R.id.about_version)).setText(
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        findViewById(R.id.about_server_setting).setOnClickListener(
                v -> ARouter.getInstance().build("/cert/config_step1").navigation(this));
    }

    @Override
    protected int getTitleRes() {
        return R.string.about;
    }
}
