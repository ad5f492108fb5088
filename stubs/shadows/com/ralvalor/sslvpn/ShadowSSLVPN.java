// Stand-in for the native VPN engine behind com.ralvalor.sslvpn.SSLVPN (libsslvpn and friends, which
// can't be had): a Robolectric shadow giving its native methods Java bodies.
package com.ralvalor.sslvpn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SSLVPN.class)
public class ShadowSSLVPN {
    private static int handles = 0;
    public static int language = -1;

    @Implementation
    protected int init() {
        return ++handles;
    }

    @Implementation
    protected static int setLanguage(int lan) {
        language = lan;
        return 0;
    }

    @Implementation
    protected static void initVPN(String pkg, String dir, int keyType, int bindAllIp, int disablePublicNetwork) {
    }
}
