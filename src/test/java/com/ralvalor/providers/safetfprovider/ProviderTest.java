package com.ralvalor.providers.safetfprovider;

import static org.junit.Assert.*;

import android.net.Uri;
import android.os.Bundle;

import com.ralvalor.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    static final Uri URI = Uri.parse("content://com.ralvalor.providers.safetfprovider");
    final Host host = new Host();

    Bundle call(String method, Bundle extras) {
        return host.app.getContentResolver().call(URI, method, null, extras);
    }

    @Test
    public void explore() {
        host.launch();
        System.out.println(call("getVendorInfo", null).getString("result"));
        System.out.println(call("nope", null).getInt("ret"));
        Bundle b = new Bundle(); b.putString("pin", "111111");
        System.out.println(call("passwordEnter", b));
        System.out.println(call("getDefaultCertSN", null));
        System.out.println(call("getPolicemanID", null));
        System.out.println(call("getSafeCardID", null));
        System.out.println(call("getMonitorServerAddress", null));
    }
}
