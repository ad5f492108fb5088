/*
 * Builds explicit intents for the two VPN services, each in two forms: by class-name string under
 * MyApplication.packageName, or by Context and class literal. Each returns a bare intent with no
 * action or extras, so its effect depends on the call it is passed to.
 */
package com.ralvalor.safeclient.constant;

import android.content.Context;
import android.content.Intent;

import com.ralvalor.safeclient.MyApplication;
import com.ralvalor.safeclient.TunVpnService;
import com.ralvalor.safeclient.VpnService;

public class IntentParam {


    public static final String FLAG_START_FROM_NOTIFICATION = "FLAG_START_FROM_NOTIFICATION";

    public static Intent stopTransVpn() {
        Intent intent = new Intent();
        intent.setClassName(MyApplication.packageName, "com.ralvalor.safeclient.VpnService");
        return intent;
    }

    public static Intent stopTransVpn(Context context) {
        return new Intent(context, VpnService.class);
    }

    public static Intent stopTunVpn() {
        Intent intent = new Intent();
        intent.setClassName(MyApplication.packageName, "com.ralvalor.safeclient.TunVpnService");
        return intent;
    }

    public static Intent stopTunVpn(Context context) {
        return new Intent(context, TunVpnService.class);
    }
}
