package com.ralvalor.safeclient.certcreation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.telephony.TelephonyManager;

import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.host.Host;
import com.ralvalor.safeclient.certcreation.device.DeviceWrapper;
import com.ralvalor.safeclient.certcreation.activity.CertViewActivity;
import com.ralvalor.safeclient.certcreation.databases.ServerSettingConfig;
import com.ralvalor.stub.RaServer;
import com.ralvalor.stub.SoftDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/** The certificate application routes, from the list's apply button to a certificate on the device, against the RA stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CertFlowTest {
    private static final String PHONE = "13800138000";
    private RaServer ra;
    private Host host;

    @Before
    public void setUp() throws Exception {
        SoftDevice.resetAll();
        ra = new RaServer(0, true);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        host = new Host();
        FlowManager.init(new FlowConfig.Builder(host.app).build());
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
    }

    @After
    public void tearDown() {
        ra.stop();
    }

    private void open(int live, int ocr, int nfc) {
        ServerSettingConfig c = AppConfig.getInstance().getServerSettingConfig();
        c.insertData("127.0.0.1", "" + ra.port(), live, ocr, nfc, "", "", 0, 0, 1, 1);
        c.save();
        DeviceWrapper.verifyPin(CryptoDevType.DEV_TYPE_SdCard, SoftDevice.PIN);
        DeviceWrapper.getInstance().clearContainer(CryptoDevType.DEV_TYPE_SdCard);
        host.start(new Intent(host.app, CertViewActivity.class));
        long t = System.currentTimeMillis();
        host.waitFor(1000);
        System.out.println((System.currentTimeMillis() - t) + " " + host.texts());
        android.view.View b = host.view("apply_cert_btn");
        System.out.println("btn " + b + " clickable " + b.isClickable() + " hasL " + b.hasOnClickListeners());
        host.click("apply_cert_btn");
        System.out.println("perm " + shadowOf(host.top()).getLastRequestedPermission() + " next " + shadowOf(host.app).peekNextStartedActivity());
        host.waitFor(500);
    }

    @Test
    public void explore() throws Exception {
        AppConfig.getInstance().setPin(SoftDevice.PIN);
        open(2, 0, 0);
        System.out.println(host.top() + " " + host.texts());
        host.type("et_phone", PHONE);
        host.click("request_sms_code");
        host.waitFor(1000);
        System.out.println(host.top() + " " + host.texts() + ra.smsCodes);
        host.type("et_sms_code", ra.smsCodes.get(PHONE).split("@")[0]);
        host.type("et_name", "张三");
        host.type("et_id", "110101199003071234");
        host.click("btn_submit");
        host.waitFor(1000);
        System.out.println(host.top() + " " + host.texts());
        host.click("bt_startdect");
        System.out.println(host.top() + " " + host.texts());
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = 1;
        ShadowCamera.addCameraInfo(0, front);
        java.io.File photo = new java.io.File(host.app.getFilesDir(), "face.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        host.photo = photo;
        System.out.println("cam " + cn.cloudwalk.libproject.util.CameraUtil.isHasCamera(1) + " " + Camera.getNumberOfCameras());
        host.view("bt_startdect").performClick();
        System.out.println("req " + shadowOf(host.top()).getLastRequestedPermission().requestCode + " fr " + shadowOf(host.top()).peekNextStartedActivityForResult());
        host.pump();
        System.out.println("after " + shadowOf(host.top()).getLastRequestedPermission() + " fr " + shadowOf(host.top()).peekNextStartedActivityForResult() + " " + shadowOf(host.app).peekNextStartedActivity());
        System.out.println(host.top() + " " + host.texts());
        host.click("confirm");
        host.waitFor(300);
        System.out.println(host.top() + " " + host.texts());
        host.click("bt_startdect");
        host.click("confirm");
        host.waitFor(3000);
        System.out.println(host.top() + " " + host.texts());
        System.out.println(ra.certs + " " + ra.applications);
    }
}