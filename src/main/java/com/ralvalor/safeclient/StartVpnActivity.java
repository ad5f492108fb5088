/*
 * Starts one of the two VPN services and then finishes. Transport mode starts VpnService at once;
 * the other mode goes through the system VPN consent and continues in onActivityResult. Both paths
 * build the service intent with serviceIntent, which forwards this activity's extras.
 */
package com.ralvalor.safeclient;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.ralvalor.datapersistence.DataPersistence;
import com.ralvalor.safeclient.activity.SafeVerifyActivity;
import com.ralvalor.safeclient.wrapper.ConfigWrapper;

/**
 * Starts the VPN in the configured transport mode, with the extras it was given
 * (SafePin, ServerIP, ServerPort); without a PIN it uses the one saved at login (savepin);
 * the tunnel mode asks for the VPN consent first.
 */
public class StartVpnActivity extends Activity {
    private static final int REQUEST_VPN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MyApplication.myApplication.sslClientConfig.getTransportMode() == ConfigWrapper.MODE_TRANS) {
            startService(serviceIntent(VpnService.class));
            finish();
            return;
        }
        // prepare returns null when consent is already granted, so onActivityResult is called
        // directly with RESULT_OK to share the start path.
        Intent consent = android.net.VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN);
        } else {
            onActivityResult(REQUEST_VPN, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) {
            // The pending intent lets the tunnel service open SafeVerifyActivity; it is set before
            // the service starts.
            TunVpnService.mConfigureIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, SafeVerifyActivity.class), PendingIntent.FLAG_IMMUTABLE);
            startService(serviceIntent(TunVpnService.class));
        } else {
            // Refused consent clears the start flag, so the main screen's Start button works
            // again.
            SafeVerifyActivity.startBtnClick = false;
        }
        finish();
    }

    private Intent serviceIntent(Class<?> service) {
        Intent intent = new Intent(this, service);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        String pin = intent.getStringExtra("SafePin");
        // The saved PIN is used only when no non-empty SafePin came in and the savepin preference
        // holds the string "true"; new String decodes the stored bytes with the default charset.
        if ((pin == null || pin.isEmpty())
                && "true".equals(getSharedPreferences("SafeClientConfig", MODE_PRIVATE).getString("savepin", ""))) {
            byte[] saved = DataPersistence.getInstance(this).getData("pin");
            if (saved != null) {
                intent.putExtra("SafePin", new String(saved));
            }
        }
        return intent;
    }
}
