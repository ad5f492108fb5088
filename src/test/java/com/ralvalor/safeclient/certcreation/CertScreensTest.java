package com.ralvalor.safeclient.certcreation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.host.Host;
import com.ralvalor.safeclient.certcreation.activity.CertViewActivity;
import com.ralvalor.safeclient.certcreation.bean.response.CompareResult;
import com.ralvalor.safeclient.certcreation.bean.result.AuthResult;
import com.ralvalor.safeclient.certcreation.databases.ServerSettingConfig;
import com.ralvalor.safeclient.certcreation.device.DeviceWrapper;
import com.ralvalor.safeclient.certcreation.util.OttoUtil;
import com.ralvalor.stub.RaServer;
import com.ralvalor.stub.SoftDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** The certificate screens from the module's launcher entry, against the RA stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CertScreensTest {
    private RaServer ra;
    private Host host;

    @Before
    public void setUp() throws Exception {
        SoftDevice.resetAll();
        ra = new RaServer(0, false);
        host = new Host();
        FlowManager.init(new FlowConfig.Builder(host.app).build());
        ServerSettingConfig c = AppConfig.getInstance().getServerSettingConfig();
        c.ip = "127.0.0.1";
        c.port = String.valueOf(ra.port());
        c.save();
    }

    @After
    public void tearDown() {
        ra.stop();
    }

    /** Lets the app's threads and its delayed main-thread work run for about ms milliseconds. */
    private void settle(int ms) {
        for (int i = 0; i < ms / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host.waitFor(50);
        }
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private void tapDialog(String id) {
        dialog().findViewById(host.app.getResources().getIdentifier(id, "id", host.app.getPackageName())).performClick();
        settle(300);
    }

    private String all() {
        return String.join("|", host.texts());
    }

    /** Opens the list from the launcher entry and grants what it asks for, as a user does. */
    private Activity openList() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, CertViewActivity.class);
        host.start(launcher);
        tapDialog("dialog_confirm");
        Activity list = host.top();
        ShadowActivity.PermissionsRequest r = shadowOf(list).getLastRequestedPermission();
        shadowOf(host.app).grantPermissions(r.requestedPermissions);
        list.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[r.requestedPermissions.length]);
        settle(1500);
        return list;
    }

    /** An identity application approved at the RA, then the approval reaching the TF card's list item. */
    private void issueCert() throws Exception {
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
        AppConfig.getInstance().setPin(SoftDevice.PIN);
        String card = DeviceWrapper.getInstance().getCardID(CryptoDevType.DEV_TYPE_SdCard);
        ra.autoApprove = true;
        String json = "{\"idCardInfo\":{\"idNum\":\"110101199001011234\",\"name\":\"Test\"}}";
        new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + ra.port() + "/cert/applyAuthentication")
                .header("cardID", card).post(RequestBody.create(MediaType.get("application/json"), json)).build()).execute().close();
        CompareResult approved = new CompareResult();
        approved.setSuccess(true);
        approved.setResult("1");
        approved.setMessage("CN=Test,OU=110101199001011234,O=SoftRA,C=CN");
        ra.autoApprove = false;
        OttoUtil.postAuthResult(new AuthResult(CryptoDevType.DEV_TYPE_SdCard, approved));
        settle(3000);
    }

    @Test
    public void explore() throws Exception {
        openList();
        issueCert();
        System.out.println(all());
        settle(4000);
        System.out.println(all());
        ((ViewGroup) host.view("recyclerview")).getChildAt(0).performClick();
        settle(500);
        System.out.println(host.top() + " " + all());
    }
}
