/*
 * Drives the list, detail, revoke, thaw, renewal, delete and server-setting screens under
 * Robolectric, with a RaServer on loopback and SoftDevice devices. issueCert gives the TF card a
 * certificate by calling the server's HTTP API directly and writing the answer, so most tests
 * start from a card that already holds one. openList and detail then go through the launch dialog,
 * the permission request and the item tap. settle alternates main-looper time with real waits,
 * because the app runs some work on its own threads and some delayed on the main thread. Between
 * steps, ra.command toggles the server's automatic approval and sets certificate states.
 */
package com.ralvalor.safeclient.certcreation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.host.Host;
import com.ralvalor.safeclient.certcreation.activity.CertDetailInfoActivity;
import com.ralvalor.safeclient.certcreation.activity.CertViewActivity;
import com.ralvalor.safeclient.certcreation.activity.ConfigStep1Activity;
import com.ralvalor.safeclient.certcreation.activity.ConfigStep2Activity;
import com.ralvalor.safeclient.certcreation.activity.ReasonActivity;
import com.ralvalor.safeclient.certcreation.activity.UpdateCertActivity;
import com.ralvalor.safeclient.certcreation.bean.CertState;
import com.ralvalor.safeclient.certcreation.bean.ChipBean;
import com.ralvalor.safeclient.certcreation.databases.ServerSettingConfig;
import com.ralvalor.safeclient.certcreation.device.DeviceWrapper;
import com.ralvalor.safeclient.certcreation.device.PKCS10Utils;
import com.ralvalor.safeclient.certcreation.view.CertItemView;
import com.ralvalor.stub.RaServer;
import com.ralvalor.stub.SoftDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ocr.activity.ChooseBindWayActivity;

/** The certificate screens from the module's launcher entry, against the RA stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CertScreensTest {
    /**
     * Short name for the TF card type that every device call here uses.
     */
    private static final CryptoDevType TF = CryptoDevType.DEV_TYPE_SdCard;
    private RaServer ra;
    private Host host;
    private Activity list;

    @Before
    public void setUp() throws Exception {
        SoftDevice.resetAll();
        ra = new RaServer(0, false);
        host = new Host();
        // Only IP and port are set here; the other settings keep their stored values.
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
        // ms/100 rounds, each moving the main looper 100 ms and then waiting 50 ms of real time;
        // settle(300) runs three rounds, and values under 100 run none.
        for (int i = 0; i < ms / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            host.waitFor(50);
        }
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private View inDialog(String id) {
        // The view ID is resolved by name in the app's package, because the dialog's views are
        // looked up in the latest dialog instead of the activity.
        return dialog().findViewById(host.app.getResources().getIdentifier(id, "id", host.app.getPackageName()));
    }

    private void tapDialog(String id) {
        inDialog(id).performClick();
        settle(300);
    }

    private String all() {
        // Joining with "|" lets one contains check cover every visible text.
        return String.join("|", host.texts());
    }

    private String text(String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** Opens the list from the launcher entry and grants what it asks for, as a user does. */
    private void openList() {
        host.start(new Intent(Intent.ACTION_MAIN).setClass(host.app, CertViewActivity.class));
        // The launch dialog's confirm leads to the permission request; its cancel closes the list,
        // as the first test shows.
        tapDialog("dialog_confirm");
        list = host.top();
        // Grants exactly what the list asked for and reports it; new int[n] is all zeros, which is
        // PackageManager.PERMISSION_GRANTED.
        ShadowActivity.PermissionsRequest r = shadowOf(list).getLastRequestedPermission();
        shadowOf(host.app).grantPermissions(r.requestedPermissions);
        list.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[r.requestedPermissions.length]);
        // Device listing and certificate reads run in the background and need about 1.5 seconds.
        settle(1500);
    }

    private CertItemView tfItem() {
        // These tests treat the first item in the recycler view as the TF card's.
        return (CertItemView) ((ViewGroup) list.findViewById(R.id.recyclerview)).getChildAt(0);
    }

    /** The list, then a tap on the TF card's item. */
    private CertDetailInfoActivity detail() {
        openList();
        tfItem().performClick();
        settle(300);
        return (CertDetailInfoActivity) host.top();
    }

    /** A tap on a detail button and the PIN typed into the dialog it opens. */
    private void pin(String button, String pin) {
        host.click(button);
        ((TextView) inDialog("dialog_pin")).setText(pin);
        tapDialog("dialog_confirm");
    }

    private void pull() {
        // A down event followed by a 390-pixel downward move on the swipe layout starts a
        // pull-to-refresh.
        View swipe = host.view("swipe");
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 400, 0));
        settle(2000);
    }

    private String ra(String method, String card, String json) throws Exception {
        // Posts JSON to /cert/<method> with the card ID as a header and returns the body;
        // try-with-resources closes the response.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:" + ra.port() + "/cert/" + method)
                .header("cardID", card).post(RequestBody.create(MediaType.get("application/json"), json)).build()).execute()) {
            return r.body().string();
        }
    }

    /** The TF card gets a certificate from the RA (approved application, CSR made on the card); returns its serial. */
    private String issueCert() throws Exception {
        String card = DeviceWrapper.getInstance().getCardID(TF);
        AppConfig.getInstance().setPin(SoftDevice.PIN);
        // Automatic approval is on only for the application, so later requests such as a revoke
        // wait for approval unless a test turns it back on.
        ra.command("auto", "on");
        ra("applyAuthentication", card, "{\"idCardInfo\":{\"idNum\":\"110101199001011234\",\"name\":\"Test\"}}");
        ra.command("auto", "off");
        // The CSR is built from a key on the card, so the issued certificate matches that key.
        String p10 = PKCS10Utils.getInstance().getP10RequestBC(TF, "CN=Test,O=SoftRA,C=CN", true);
        // The reply's cert field is split on '#', and only the first part is kept.
        String cert = JsonParser.parseString(ra("applyCert", card, "{\"p10\":\"" + p10 + "\"}")).getAsJsonObject()
                .get("cert").getAsString().split("#")[0];
        // The same certificate fills both leading '#' parts of the written string; writeCert
        // returns 0 on success.
        assertEquals(0, DeviceWrapper.getInstance().writeCert(TF, cert + "#" + cert + "#SoftRA"));
        return DeviceWrapper.getInstance().readCertFromContainer(TF, 0).sn;
    }

    @Test
    public void listAsksPermissionsListsDevicesRefreshesAndExitsOnSecondBack() {
        host.start(new Intent(host.app, CertViewActivity.class));
        // Cancelling the launch dialog finishes the list, so nothing is left on top.
        tapDialog("dialog_cancel");
        assertTrue(host.top() == null);
        openList();
        // The list shows one item per device that DeviceWrapper reports.
        assertEquals(DeviceWrapper.getInstance().getDevInfo().size(), ((ViewGroup) host.view("recyclerview")).getChildCount());
        assertTrue(all().contains("TF卡证书") && all().contains("贴膜卡证书"));
        pull();
        assertFalse(((SwipeRefreshLayout) host.view("swipe")).isRefreshing());
        // Resetting the static click time makes the first back press show the toast, and the
        // second one finishes the list.
        CertViewActivity.lastClickTime = 0;
        list.onBackPressed();
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    @Test
    public void detailShowsTheCertificateAndTheExpiredNotice() throws Exception {
        String sn = issueCert();
        CertDetailInfoActivity d = detail();
        assertEquals(sn, text("sn_text"));
        assertTrue(all().contains("证书正常") && all().contains("CN=SoftRA Root CA"));
        ChipBean bean = (ChipBean) d.getIntent().getSerializableExtra("chipBean");
        // A notAfter date in the past makes a reopened detail show the expired dialog.
        bean.getCertDetailInfo().notAfter = "2020-01-01 00:00:00";
        host.start(new Intent(host.app, CertDetailInfoActivity.class).putExtra("chipBean", bean));
        assertTrue(dialog().isShowing() && all().contains("证书已过期，请更新"));
    }

    @Test
    public void revokeNeedsThePinAndAReasonAndShowsTheRaState() throws Exception {
        issueCert();
        detail();
        // A wrong PIN keeps the dialog open with the count of tries left.
        pin("revoked_btn", "000000");
        assertTrue(dialog().isShowing() && all().contains("PIN码错误，还可尝试5次"));
        tapDialog("dialog_cancel");
        pin("revoked_btn", SoftDevice.PIN);
        ReasonActivity reason = (ReasonActivity) host.top();
        host.click("submit");
        // An empty reason is refused with a toast before anything is sent.
        assertEquals("请输入注销原因", ShadowToast.getTextOfLatestToast());
        host.type("reason", "lost");
        host.click("submit");
        settle(1500);
        assertTrue(reason.isFinishing());
        assertTrue(all().contains("资料审核中，请稍候"));
        // With automatic approval off, the revoke waits, and the list item shows the
        // waiting-for-revoke state.
        assertEquals(CertState.WAITING_AGREE_REVOKE, tfItem().getChipBean().getState());
    }

    @Test
    public void delayUpdateWritesTheRenewedCertificate() throws Exception {
        String sn = issueCert();
        detail();
        pin("update_cert_btn", SoftDevice.PIN);
        UpdateCertActivity update = (UpdateCertActivity) host.top();
        host.click("delayRadio");
        host.click("update_submit_btn");
        assertEquals("请输入更新原因", ShadowToast.getTextOfLatestToast());
        host.type("update_reason_text", "renew");
        // Approval is switched on just before submitting, so the renewal is granted and written in
        // the same flow.
        ra.command("auto", "on");
        host.click("update_submit_btn");
        settle(2500);
        assertTrue(update.isFinishing());
        String renewed = DeviceWrapper.getInstance().readCertFromContainer(TF, 0).sn;
        // The card now holds a certificate with a new serial, and the detail shows it.
        assertNotEquals(sn, renewed);
        assertEquals(renewed, text("sn_text"));
    }

    @Test
    public void refreshShowsTheRevokedStateAndDeleteClearsTheCard() throws Exception {
        String sn = issueCert();
        // The detail opens with the server state for this serial at 0; it is changed to 1 before
        // the refresh, which must fetch it again.
        ra.command("state", sn, "0");
        detail();
        ra.command("state", sn, "1");
        host.click("refresh_cert_btn");
        settle(1000);
        assertTrue(all().contains("证书已注销"));
        // An empty PIN gives a toast and keeps the dialog, so the PIN can be typed into the same
        // dialog.
        pin("delete_cert_btn", "");
        assertEquals("请输入PIN码", ShadowToast.getTextOfLatestToast());
        ((TextView) inDialog("dialog_pin")).setText(SoftDevice.PIN);
        tapDialog("dialog_confirm");
        settle(1500);
        // Deleting returns to the list, whose TF item offers an application again.
        assertTrue(host.top() == list);
        assertTrue(all().contains("申请证书"));
    }

    /** The screen the detail opened for the revoke returns 1 with a reason: the detail's thaw request. */
    private void thaw() {
        Activity reason = host.top();
        // Result code 1 with a reason is what the detail takes as a thaw request.
        reason.setResult(1, new Intent().putExtra("reason", "found"));
        reason.finish();
        host.pump();
        settle(1000);
    }

    @Test
    public void thawAnsweredOneShowsTheCertificateAsNormal() throws Exception {
        issueCert();
        detail();
        // With approval on, the thaw succeeds and the detail returns to the normal state without
        // the thawing text.
        ra.command("auto", "on");
        pin("revoked_btn", SoftDevice.PIN);
        thaw();
        assertTrue(all().contains("证书正常") && !all().contains("正在解冻证书"));
    }

    @Test
    public void thawWithTheCardPulledOutShowsTheSignatureFailure() throws Exception {
        issueCert();
        detail();
        pin("revoked_btn", SoftDevice.PIN);
        // Marking the key device absent before the thaw makes its signing step fail.
        SoftDevice.of("xdja_key").present = false;
        thaw();
        assertTrue(all().contains("签名失败"));
    }

    @Test
    public void renewedCertificateNotWrittenAndReportUnsignedShowsTheWriteFailure() throws Exception {
        issueCert();
        detail();
        pin("update_cert_btn", SoftDevice.PIN);
        host.click("delayRadio");
        host.type("update_reason_text", "renew");
        ra.command("auto", "on");
        host.click("update_submit_btn");
        // Polls up to 50 times at 100 ms until the server holds two certificates, the original and
        // the renewal, then removes the card before the write.
        for (int i = 0; i < 50 && ra.certs.size() < 2; i++) {
            Thread.sleep(100); // the RA issues the renewed certificate; the card is pulled out before it is written
        }
        SoftDevice.of("xdja_key").present = false;
        settle(2500);
        assertTrue(all().contains("证书写入失败"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void listItemWithoutLocalCertificateShowsTheServerStateAsMissingFromTheCard() throws Exception {
        String sn = issueCert();
        // Emptying the container leaves the server's record as the only copy of the certificate.
        DeviceWrapper.getInstance().clearContainer(TF);
        // The double cast lets the test put a value under an empty key in the server's certificate
        // map.
        java.util.Map<String, Object> certs = (java.util.Map<String, Object>) (java.util.Map<String, ?>) ra.certs;
        certs.put("", certs.get(sn)); // the RA answers for the card's certificate when no serial is sent
        ra.command("state", sn, "1");
        openList();
        assertTrue(all().contains("证书查询失败") && all().contains("设备中无证书"));
    }

    @Test
    public void serverSettingsFromAboutAreCheckedStoredInStepTwoAndLeadBackToTheList() throws Exception {
        openList();
        host.click("title_right_btn");
        host.click("about_server_setting");
        assertTrue(host.top() instanceof ConfigStep1Activity);
        // Step one opens filled from the saved settings.
        assertEquals(String.valueOf(ra.port()), text("port"));
        assertEquals("127.0.0.1", text("nfc_ip_result"));
        // Each row is project name, IP, port, and the toast that refuses it.
        String[][] refused = {{"", "127.0.0.1", "80", "请输入项目名称"}, {"p", "300.1.1.1", "80", "服务器地址错误"},
                {"p", "127.0.0.1", "70000", "服务器端口错误"}};
        for (String[] in : refused) {
            host.type("project_name", in[0]);
            host.type("nfc_ip_result", in[1]);
            host.type("port", in[2]);
            host.click("next");
            assertEquals(in[3], ShadowToast.getTextOfLatestToast());
        }
        // A second server on another port lets the connection check pass; its port is the one
        // saved at the end.
        RaServer other = new RaServer(0, false);
        host.type("port", String.valueOf(other.port()));
        host.click("next");
        other.stop();
        assertTrue(host.top() instanceof ConfigStep2Activity);
        host.type("nfc_server_ip", "127.0.0.1");
        host.type("nfc_server_port", "70000");
        host.click("save");
        assertEquals("服务器端口错误", ShadowToast.getTextOfLatestToast());
        host.type("nfc_server_port", "9000");
        // Picking item 1 of live_company stores liveCompany 2, and item 3 of ocr_company gives the
        // procedure text checked at the end.
        host.pick("live_company", 1);
        host.pick("ocr_company", 3);
        host.click("save");
        assertTrue(host.top() == list);
        ServerSettingConfig c = AppConfig.getInstance().getServerSettingConfig();
        assertEquals(String.valueOf(other.port()), c.port);
        assertEquals(2, c.liveCompany);
        assertEquals("标准流程（无OCR）", c.getProcedure());
    }

    @Test
    public void serverSettingsWithStorageRefusedShowTheNoPermissionNotice() {
        host.start(new Intent(host.app, ConfigStep1Activity.class));
        Activity step1 = host.top();
        inDialog("dialog_confirm").performClick();
        ShadowActivity.PermissionsRequest r = shadowOf(step1).getLastRequestedPermission();
        // Denying storage leaves step one showing the no-permission dialog for storage.
        step1.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(dialog().isShowing());
        assertTrue(all().contains(host.app.getString(R.string.permission_content, "存储")));
    }

    @Test
    public void yishuNfcSendsTheFaceImageToThisAppOnly() {
        ServerSettingConfig c = AppConfig.getInstance().getServerSettingConfig();
        // With nfcCompany 1 the NFC option sends a broadcast instead of opening a read screen.
        c.nfcCompany = 1;
        c.save();
        host.start(ChooseBindWayActivity.buildIntent(host.app, 0, "face"));
        host.click("layout_nfc");
        // The broadcast carries the face image passed to the chooser and is limited to this app's
        // package.
        Intent sent = shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> "com.ralvalor.yishunfc".equals(i.getAction())).findFirst().get();
        assertEquals("face", sent.getStringExtra("faceImg"));
        assertEquals(host.app.getPackageName(), sent.getPackage());
    }
}
