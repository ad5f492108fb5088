package com.ralvalor.safeclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.ralvalor.host.Host;
import com.ralvalor.safeclient.activity.SafeVerifyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherOpensMainScreenWithShippedConfig() {
        Host host = new Host();
        assertTrue(host.launch() instanceof SafeVerifyActivity);
        assertTrue(host.view("et_pin") instanceof EditText);
        assertEquals("Start", ((android.widget.Button) host.view("btn_start")).getText().toString());
        // The list must use the very adapter held in the static SafeVerifyActivity.myAdapter,
        // compared by identity.
        assertTrue(((ListView) host.view("lv_stage")).getAdapter() == SafeVerifyActivity.myAdapter);
        MyApplication app = MyApplication.myApplication;
        assertEquals(4433, app.sslClientConfig.gateWayPort);
        assertArrayEquals(new byte[] {0x00, 0x29}, app.sslClientConfig.certId);
        assertEquals("127.0.0.1", app.upgradeConfig.serverIp);
        assertEquals(1, app.propertiesConfig.getmShowTransportModeSet());
    }
}
