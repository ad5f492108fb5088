/*
 * Tests the connection-settings screen through Host. Values typed into ConnectSetActivity are
 * saved by the title bar's right button into config.xml, ClientVer.xml and conf.properties, and
 * read back into MyApplication after a restart. Invalid values must show their own toast, keep the
 * screen open, and change neither config.xml nor the gateway held in memory. A flag in
 * conf.properties hides the certificate-type row. The files are read as UTF-8 text and checked by
 * substring or whole-content equality.
 */
package com.ralvalor.safeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvalor.host.Host;
import com.ralvalor.safeclient.activity.ConnectSetActivity;
import com.ralvalor.safeclient.activity.SafeVerifyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Returns the whole file as one string. It is used for substring checks and for comparing the
     * file before and after a refused save.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void settingsSavedAndReadAtNextStart() throws Exception {
        Host host = new Host();
        host.launch();
        host.click("btn_setting");
        assertTrue(host.top() instanceof ConnectSetActivity);
        host.type("et_gw_ip1", "10.0.0.5");
        host.type("et_gw_port", "5443");
        host.type("et_upgrade_port", "9090");
        host.type("et_retry_count", "5");
        // pick selects a spinner position. Transport mode 1 and cert type 0 are later expected
        // both as the stored integers and as the restored spinner positions.
        host.pick("transport_mode_spinner", 1);
        host.pick("cert_type_spinner", 0);
        host.click("titlebar_rightbtn");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof SafeVerifyActivity);
        File files = host.app.getFilesDir();
        assertTrue(read(new File(files, "config.xml")).contains("<GATEWAYIP>10.0.0.5</GATEWAYIP>"));
        assertTrue(read(new File(files, "ClientVer.xml")).contains("<ServerPort>9090</ServerPort>"));
        assertTrue(read(new File(files, "conf.properties")).contains("certType=0"));

        // restart returns a new Host, so later clicks and view lookups go through it. The values
        // below are read from MyApplication.myApplication after the restart, so they reflect what
        // the files held at start.
        host = host.restart();
        MyApplication app = MyApplication.myApplication;
        assertEquals(5443, app.sslClientConfig.gateWayPort);
        assertEquals(1, app.sslClientConfig.transportMode);
        assertEquals(5, app.sslClientConfig.retryConnectCount);
        // The upgrade port is kept as the string "9090", while the gateway port is compared as the
        // int 5443.
        assertEquals("9090", app.upgradeConfig.serverPort);
        assertEquals(0, app.propertiesConfig.getmCertType());
        host.click("btn_setting");
        assertEquals("10.0.0.5", ((TextView) host.view("et_gw_ip1")).getText().toString());
        assertEquals(0, ((Spinner) host.view("cert_type_spinner")).getSelectedItemPosition());
        assertEquals(1, ((Spinner) host.view("transport_mode_spinner")).getSelectedItemPosition());
    }

    @Test
    public void badSettingsGiveTheirMessageAndSaveNothing() throws Exception {
        Host host = new Host();
        host.launch();
        File config = new File(host.app.getFilesDir(), "config.xml");
        String before = read(config);
        // Each row holds a field id, a bad value and the toast expected for it. The eleven-digit
        // values do not fit in an int: the two ports expect their range message, while the timeout
        // and the retry count expect their "is empty" message.
        String[][] cases = {{"et_gw_ip1", "300.1.1.1", "Gateway address 1 is not a valid IP"},
                {"et_gw_ip2", "1.2.3", "Gateway address 2 is not a valid IP"},
                {"et_gw_port", "0", "Gateway port must be 1 to 65535"},
                {"et_upgrade_port", "65536", "Upgrade server port must be 1 to 65535"},
                {"et_upgrade_ip", "", "Upgrade server address is empty"},
                {"et_connect_timeout", "", "Connect timeout is empty"},
                {"et_gw_port", "99999999999", "Gateway port must be 1 to 65535"},
                {"et_upgrade_port", "99999999999", "Upgrade server port must be 1 to 65535"},
                {"et_connect_timeout", "99999999999", "Connect timeout is empty"},
                {"et_retry_count", "99999999999", "Retry count is empty"}};
        // Built into a String so each pass compares the gateway's content, not the object returned
        // by getGateWayIp.
        String gateway = new String(MyApplication.myApplication.sslClientConfig.getGateWayIp());
        for (String[] c : cases) {
            host.click("btn_setting");
            // A valid new address is typed first, so a save that went through anyway would change
            // config.xml and the gateway and be caught below. For the et_gw_ip1 case the bad value
            // is typed over it.
            host.type("et_gw_ip1", "10.0.0.9");
            host.type(c[0], c[1]);
            host.click("titlebar_rightbtn");
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertTrue(host.top() instanceof ConnectSetActivity);
            assertEquals(before, read(config));
            assertEquals(gateway, new String(MyApplication.myApplication.sslClientConfig.getGateWayIp()));
            // The left button leaves without saving, so the next pass opens the settings screen
            // again from the main screen.
            host.click("titlebar_leftbtn");
        }
    }

    @Test
    public void rowsHiddenByPropertiesConfig() throws Exception {
        Host host = new Host();
        host.launch();
        File conf = new File(host.app.getFilesDir(), "conf.properties");
        // Switches showCertTypeSet from 1 to 0 in the stored file. The restart makes the app read
        // it. ll_trans_mode staying VISIBLE shows that only the certificate-type row is affected.
        Files.write(conf.toPath(), read(conf).replace("showCertTypeSet=1", "showCertTypeSet=0").getBytes("UTF-8"));
        host = host.restart();
        host.click("btn_setting");
        assertEquals(View.GONE, host.view("certtype_linearlayout").getVisibility());
        assertEquals(View.VISIBLE, host.view("ll_trans_mode").getVisibility());
    }
}
