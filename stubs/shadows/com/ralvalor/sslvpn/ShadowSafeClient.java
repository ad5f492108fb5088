// Stand-in for the native engine behind the older com.ralvalor.sslvpn.SafeClient API (libsafeclient, which can't
// be had): a Robolectric shadow over the same Engine stand-in as SSLVPN's, with the app's configuration.
package com.ralvalor.sslvpn;

import com.ralvalor.key.KeyWrapper;
import com.ralvalor.safeclient.MyApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SafeClient.class)
public class ShadowSafeClient {
    private final Engine engine = new Engine(null);

    /** serverUrl: "[scheme://]host:port". */
    @Implementation
    protected int start(String serverUrl) {
        String[] hp = serverUrl.replaceFirst("^.*://", "").split(":");
        engine.cfg = MyApplication.myApplication.sslClientConfig;
        engine.host = hp[0];
        engine.port = Integer.parseInt(hp[1].replaceAll("/.*", ""));
        String[] w = engine.connect().split(" ");
        return engine.stage == 100 ? 0 : Integer.parseInt(w[2]);
    }

    @Implementation
    protected int getStatus(SslvpnStatus status) {
        return engine.cfg == null ? -1 : engine.getStatus(status);
    }

    @Implementation
    protected int stop() {
        engine.close();
        return 0;
    }

    @Implementation
    protected int SafePin(byte[] buf, int pinIndex) {
        String pin = new String(buf).trim();
        int r = KeyWrapper.getInstance().verifyPIN(pin);
        if (r == 0) {
            engine.pin = pin;
        }
        return r;
    }
}
