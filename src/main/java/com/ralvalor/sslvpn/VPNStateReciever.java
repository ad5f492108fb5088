/*
 * Static entry point that passes the success flag, stage and error code to
 * Compatibility.onVPNStateChanged; the message bytes are not used.
 */
package com.ralvalor.sslvpn;

import com.ralvalor.safeclient.utils.Compatibility;

public class VPNStateReciever {
    private static final String THIS_FILE = "VPNStateReciecver";

    public static void onVPNStateChangedNative(int success, int stage, int errCode, byte[] errMsg) {
        Compatibility.onVPNStateChanged(success, stage, errCode);
    }
}
