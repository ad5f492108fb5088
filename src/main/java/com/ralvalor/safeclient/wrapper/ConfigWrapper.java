/*
 * Interprets the transport mode held in the application's SSL client config: 0 is trans mode and 1
 * is tunnel mode, so any other value makes both checks false.
 */
package com.ralvalor.safeclient.wrapper;

import com.ralvalor.safeclient.MyApplication;

public class ConfigWrapper {
    public static final int MODE_TRANS = 0;
    public static final int MODE_TUNNEL = 1;

    public static boolean isTransMode() {
        return MyApplication.myApplication.sslClientConfig.getTransportMode() == MODE_TRANS;
    }

    public static boolean isTunMode() {
        return MyApplication.myApplication.sslClientConfig.getTransportMode() == MODE_TUNNEL;
    }

    public static void test() {
    }
}
