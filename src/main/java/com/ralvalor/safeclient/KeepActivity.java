/*
 * Shows no screen of its own. On creation it asks for StartVpnActivity in a new task and then
 * closes itself at once.
 */
package com.ralvalor.safeclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class KeepActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTunVpn();
        finish();
    }

    // 建立SSL VPN隧道
    private int startTunVpn() {
        try {
            Intent intent = new Intent(this, StartVpnActivity.class);
            // NEW_TASK is set so the activity can start in a new task, separate from this one that
            // is closing.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure is only printed and returned as -1, but onCreate ignores the result and
            // finishes either way.
            return -1;
        }

        return 0;
    }
}
