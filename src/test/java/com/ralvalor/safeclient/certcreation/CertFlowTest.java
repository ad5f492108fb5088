/*
 * Runs the certificate application screens end to end under Robolectric through Host, with a
 * RaServer on loopback as the RA and SoftDevice as the crypto device. setUp resets the devices,
 * starts the server, initialises DBFlow and grants permissions; the helpers list, apply, code and
 * phone then reach the phone screen. From there each test follows one identity route, such as
 * selfie and ID photo, face check with an OCR or NFC read, hand entry or a direct ID result
 * screen. Most routes end in issued(), which checks the list and the certificate on the TF card.
 * config must run before face, because face reads the OCR and NFC choices back from the saved
 * settings when list rewrites them.
 */
package com.ralvalor.safeclient.certcreation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.ralvalor.a3rdplugin.demo.event.IDCardHeadResult;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.host.Host;
import com.ralvalor.safeclient.certcreation.activity.BasicInfoActivity;
import com.ralvalor.safeclient.certcreation.activity.CertViewActivity;
import com.ralvalor.safeclient.certcreation.activity.IDResultActivity;
import com.ralvalor.safeclient.certcreation.activity.PhoneInputActivity;
import com.ralvalor.safeclient.certcreation.activity.SelfieActivity;
import com.ralvalor.safeclient.certcreation.bean.response.CompareResult;
import com.ralvalor.safeclient.certcreation.cache.ImageCache;
import com.ralvalor.safeclient.certcreation.databases.ServerSettingConfig;
import com.ralvalor.safeclient.certcreation.device.DeviceWrapper;
import com.ralvalor.stub.RaServer;
import com.ralvalor.stub.SoftDevice;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import ocr.OcrResultManager;
import ocr.activity.AnrongOCRIDActivity;
import ocr.activity.AuthenticationActivity;
import ocr.activity.AuthenticationFailActivity;
import ocr.activity.ChooseBindWayActivity;
import ocr.activity.OcrActivity;
import ocr.activity.XDJAOCRIDCardActivity;
import ocr.activity.XDJANFCActivity;

/** The certificate application routes, from the list's apply button to a certificate on the device, against the RA stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CertFlowTest {
    /**
     * PHONE has 11 digits and ID has 18 characters; the refusal tests type shorter inputs against
     * these lengths.
     */
    private static final String PHONE = "13800138000", ID = "110101199003071234";
    private RaServer ra;
    private Host host;
    private File photo;

    @Before
    public void setUp() throws Exception {
        // SoftDevice keeps device state statically (the other test flips
        // SoftDevice.of(...).present), so it is reset before each test to stop certificates or PIN
        // tries leaking between tests.
        SoftDevice.resetAll();
        // Port 0 lets the server take a free port, which list reads back through ra.port() into
        // the settings.
        ra = new RaServer(0, true);
        host = new Host();
        // DBFlow has to be initialised on the host application before ServerSettingConfig can
        // insert or save rows.
        FlowManager.init(new FlowConfig.Builder(host.app).build());
        // Granting camera, storage and phone-state permissions up front keeps the screens from
        // stopping at a permission request.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        // The shadow TelephonyManager has no subscriber ID until one is set here.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
        photo = new File(host.app.getFilesDir(), "face.jpg");
        // A real 64x48 JPEG; tests point host.photo at it whenever a capture should yield an
        // actual picture.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // With the soft device's PIN already stored, apply skips the PIN dialog;
        // phoneChecksPinNumberAndCode clears it to bring the dialog up.
        AppConfig.getInstance().setPin(SoftDevice.PIN);
        // Deletes a selfie left by an earlier test, so a capture without a picture really leaves
        // none.
        new File(ImageCache.PATH_SELFIE).delete();
    }

    @After
    public void tearDown() {
        // Stopping the server frees its port and threads before the next test starts a new one.
        ra.stop();
    }

    /** The list with an empty TF card. */
    private void list(int live, int ocr, int nfc) {
        // insertData rewrites the whole settings row: loopback IP, the server's port as a string,
        // and the live, OCR and NFC choices, while the other arguments stay fixed for every route.
        ServerSettingConfig c = AppConfig.getInstance().getServerSettingConfig();
        c.insertData("127.0.0.1", "" + ra.port(), live, ocr, nfc, "", "", 0, 0, 1, 1);
        c.save();
        // The PIN is verified before the container is cleared, so the list opens on an empty TF
        // card and shows the apply button.
        DeviceWrapper.verifyPin(CryptoDevType.DEV_TYPE_SdCard, SoftDevice.PIN);
        DeviceWrapper.getInstance().clearContainer(CryptoDevType.DEV_TYPE_SdCard);
        host.start(new Intent(host.app, CertViewActivity.class));
        // Gives the list's background device loading time to finish before the next click.
        host.waitFor(300);
    }

    private void apply() {
        host.click("apply_cert_btn");
        host.waitFor(300);
    }

    private void code(String phone) {
        host.type("et_phone", phone);
        host.click("request_sms_code");
        host.waitFor(300);
    }

    /** Phone, SMS code (and for liveCompany 2 name and ID number), submitted. */
    private void phone(int live, int ocr, int nfc) {
        list(live, ocr, nfc);
        apply();
        code(PHONE);
        // The server records the code it sent for each phone number; the part before the first '@'
        // is what a user would type.
        host.type("et_sms_code", ra.smsCodes.get(PHONE).split("@")[0]);
        // Only with liveCompany 2 does this helper fill in the name and 18-character ID, matching
        // the extra fields that route's phone screen checks.
        if (live == 2) {
            host.type("et_name", "张三");
            host.type("et_id", ID);
        }
        host.click("btn_submit");
        host.waitFor(300);
    }

    private void shows(String text) {
        // The assertion message carries every visible text, so a failure shows what the screen
        // held instead.
        String t = host.texts().toString();
        assertTrue(t, t.contains(text));
    }

    private void put(String path, String text) throws Exception {
        // Paths are relative to external storage; the OCR and NFC reads pick these property files
        // up as their result, which is why tests write them before the click that should succeed.
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void issued() {
        // The wait covers the certificate request, the CSR and the write to the card before the
        // list is checked.
        host.waitFor(1500);
        assertTrue(host.top() instanceof CertViewActivity);
        shows("持有者      张三");
        // Container 0 on the TF card must hold a certificate that verifies against the root.
        assertTrue(DeviceWrapper.getInstance().verifyCertByRoot(CryptoDevType.DEV_TYPE_SdCard, 0));
    }

    /** The ID result screen shows the card read, which goes on to the authentication and the issued certificate. */
    private void scanned(Class<?> screen) {
        // Compares the exact class, so a subclass or another result screen fails.
        assertEquals(screen, host.top().getClass());
        shows(ID);
        // The first next leaves the ID result for the authentication screen; the second submits
        // and leads to issuance.
        host.click("btn_next");
        assertTrue(host.top() instanceof AuthenticationActivity);
        host.click("btn_next");
        issued();
    }

    /** Face check: a capture without a picture is refused, a picture goes on to the choice of the ID-card reading. */
    private void face() throws Exception {
        // Live choice 0 gives the face-check route; the OCR and NFC arguments are read back from
        // what config saved, since list overwrites the whole row.
        phone(0, AppConfig.getInstance().getOcrCompany(), AppConfig.getInstance().getNfcCompany());
        // A text file instead of an image, so face detection finds no face and the live_no_face
        // message appears.
        host.photo = new File(host.app.getFilesDir(), "not-a-picture");
        Files.write(host.photo.toPath(), "text".getBytes());
        host.click("bt_startdect");
        shows(host.app.getString(R.string.live_no_face));
        // With the JPEG as the capture, the check passes and the bind-way chooser opens.
        host.photo = photo;
        host.click("bt_startdect");
        assertTrue(host.top() instanceof ChooseBindWayActivity);
    }

    private void config(int ocr, int nfc) {
        ServerSettingConfig c = AppConfig.getInstance().getServerSettingConfig();
        c.ocrCompany = ocr;
        c.nfcCompany = nfc;
        c.save();
    }

    @Test
    public void phoneChecksPinNumberAndCode() {
        list(2, 0, 0);
        // An empty stored PIN makes apply ask for it in a dialog before the phone screen.
        AppConfig.getInstance().setPin("");
        apply();
        assertTrue(host.top() instanceof PhoneInputActivity);
        Dialog pin = ShadowDialog.getLatestDialog();
        assertTrue(pin.isShowing());
        ((TextView) pin.findViewById(R.id.dialog_pin)).setText(SoftDevice.PIN);
        pin.findViewById(R.id.dialog_confirm).performClick();
        assertEquals(SoftDevice.PIN, AppConfig.getInstance().getPin());
        // Seven digits fail the length check locally, so no code request reaches the server and
        // smsCodes stays empty.
        code("1380013");
        shows(host.app.getString(R.string.err_length));
        assertTrue(ra.smsCodes.isEmpty());
        code(PHONE);
        // After a valid number the send button counts down in seconds.
        shows("秒");
        // A code the server never sent gives verify_code_unmatch.
        host.type("et_sms_code", "000000");
        host.click("btn_submit");
        host.waitFor(300);
        shows(host.app.getString(R.string.verify_code_unmatch));
        host.type("et_sms_code", ra.smsCodes.get(PHONE).split("@")[0]);
        host.type("et_name", "张三");
        // A 10-character ID is refused with error_id_size; the full 18-character ID then leads to
        // the selfie screen.
        host.type("et_id", "1101011990");
        host.click("btn_submit");
        host.waitFor(300);
        shows(host.app.getString(R.string.error_id_size));
        host.type("et_id", ID);
        host.click("btn_submit");
        host.waitFor(300);
        assertTrue(host.top() instanceof SelfieActivity);
        // A successful submit stores the phone number in shared preferences.
        assertEquals(PHONE, com.ralvalor.safeclient.certcreation.util.ShareperencesUtil.getPhoneNum(host.app));
    }

    @Test
    public void phoneWrongPinClosesTheDialogItReplaces() {
        list(2, 0, 0);
        AppConfig.getInstance().setPin("");
        apply();
        Dialog first = ShadowDialog.getLatestDialog();
        ((TextView) first.findViewById(R.id.dialog_pin)).setText("000000");
        first.findViewById(R.id.dialog_confirm).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());
        assertTrue(again.isShowing());
        // Cancel closes the replacement dialog as well.
        again.findViewById(R.id.dialog_cancel).performClick();
        assertFalse(again.isShowing());
    }

    @Test
    public void phoneSubmitsAgainAfterBackInGuangdong() {
        list(2, 0, 0);
        ServerSettingConfig c = AppConfig.getInstance().getServerSettingConfig();
        c.cityName = 0; // 广东: no length watcher on the phone field
        c.save();
        apply();
        code(PHONE);
        host.type("et_sms_code", ra.smsCodes.get(PHONE).split("@")[0]);
        host.type("et_name", "张三");
        host.type("et_id", ID);
        // The photo is set before submit so the selfie screen that follows can capture a real
        // picture.
        host.photo = photo;
        host.click("btn_submit");
        host.waitFor(300);
        assertTrue(host.top() instanceof SelfieActivity);
        // Going back from the selfie screen returns to the phone screen with the code already
        // verified.
        host.top().onBackPressed();
        host.pump();
        assertTrue(host.top() instanceof PhoneInputActivity);
        // The second submit is made without requesting a new SMS code and still reaches the selfie
        // screen.
        host.type("et_phone", PHONE);
        host.click("btn_submit");
        host.waitFor(300);
        assertTrue(host.top() instanceof SelfieActivity);
    }

    @Test
    public void selfieAndIdPhotoIssueTheCertificate() {
        phone(2, 0, 0);
        // The camera app saves no selfie: the RA refuses the application, apply again goes back to the list.
        host.click("bt_startdect");
        // Confirming a capture with no saved selfie; the later wait shows where this leads.
        host.click("confirm");
        host.waitFor(300);
        host.photo = photo;
        host.click("bt_startdect");
        host.click("confirm");
        // The application round trip needs the longer wait before the failure screen is on top.
        host.waitFor(1000);
        assertTrue(host.top() instanceof AuthenticationFailActivity);
        // The failure screen's retry button reads apply_again and returns to the list.
        assertEquals(host.app.getString(R.string.apply_again), ((TextView) host.view("retry")).getText().toString());
        host.click("retry");
        assertTrue(host.top() instanceof CertViewActivity);
        apply();
        code(PHONE);
        host.type("et_sms_code", ra.smsCodes.get(PHONE).split("@")[0]);
        host.type("et_name", "张三");
        host.type("et_id", ID);
        host.click("btn_submit");
        host.waitFor(300);
        // In the second round the selfie is confirmed on the photo_confirm screen, then the same
        // JPEG is used again as the ID photo under the id_card_img title.
        host.click("bt_startdect");
        assertEquals(host.app.getString(R.string.photo_confirm), ((TextView) host.view("title_text")).getText().toString());
        host.click("confirm");
        host.waitFor(300);
        assertEquals(host.app.getString(R.string.id_card_img), ((TextView) host.view("title_text")).getText().toString());
        host.click("bt_startdect");
        host.click("confirm");
        issued();
    }

    @Test
    public void faceCheckThenOcrIssuesTheCertificate() throws Exception {
        config(2, 2);
        // A one-element array lets the callback store the compare result where the test can read
        // it.
        CompareResult[] seen = new CompareResult[1];
        // Registers a callback for the result reported after the OCR route; it is checked at the
        // end of the test.
        new OcrResultManager().afterOcr(r -> seen[0] = r);
        face();
        // With nfcCompany 2 the chooser hides the NFC option.
        assertEquals(View.GONE, host.view("layout_nfc").getVisibility());
        // The Anrong OCR app is missing: the install dialog, no scan.
        host.click("layout_ocr");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Makes the external OCR app look installed, so the next click starts a scan instead of
        // the install dialog.
        host.install("com.anrongtec.ocr", "1.8");
        // Two property files for the two sides of the card, which the scan returns.
        put("a3rdplugin/anrong_1.properties", "xm=张三\nxb=男\ncsrq=19900307\nmz=汉\ncsdz=北京\nsfzh=" + ID);
        put("a3rdplugin/anrong_2.properties", "department=北京市公安局\nvalidDate=2010.01.01-2030.01.01");
        host.click("layout_ocr");
        // The scan and the result screen need about 2.5 seconds.
        host.waitFor(2500);
        scanned(AnrongOCRIDActivity.class);
        // The callback received a compare result of "1" once the route had finished.
        assertEquals("1", seen[0].getResult());
    }

    @Test
    public void faceCheckThenBaiduOcrIssuesTheCertificate() throws Exception {
        // With ocrCompany 4 the OCR runs on the camera picture; the first capture is still the
        // face JPEG, so nothing is recognised.
        config(4, 2);
        face();
        // The SDK camera takes the face picture, no card: nothing is recognized, the chooser stays.
        host.click("layout_ocr");
        assertTrue(host.top() instanceof ChooseBindWayActivity);
        // The card picture holds key=value text instead of an image, and the recognition reads the
        // card fields from it.
        host.photo = new File(host.app.getFilesDir(), "card.jpg");
        Files.write(host.photo.toPath(), ("name=张三\ngender=男\nidNumber=" + ID + "\nissueAuthority=北京市公安局\nexpiryDate=20300101")
                .getBytes(StandardCharsets.UTF_8));
        host.click("layout_ocr");
        scanned(XDJAOCRIDCardActivity.class);
    }

    @Test
    public void faceCheckThenYuncongOcrIssuesTheCertificate() throws Exception {
        config(1, 2);
        face();
        host.click("layout_ocr");
        // With no result files yet the read reports nfc_no_card and the chooser stays on top.
        shows(host.app.getString(R.string.nfc_no_card));
        assertTrue(host.top() instanceof ChooseBindWayActivity);
        // Front and back files in another folder than the earlier OCR route, read on the next
        // click.
        put("cloudwalk/idcard_front.properties", "name=张三\nsex=男\nidNum=" + ID);
        put("cloudwalk/idcard_back.properties", "issueOffice=北京市公安局\nvalidDate=2010.01.01-2030.01.01");
        host.click("layout_ocr");
        scanned(OcrActivity.class);
    }

    @Test
    public void faceCheckThenNfcIssuesTheCertificate() throws Exception {
        // With ocrCompany 3 and nfcCompany 0 the chooser offers the NFC read screen.
        config(3, 0);
        face();
        host.click("layout_nfc");
        assertTrue(host.top() instanceof XDJANFCActivity);
        host.click("btn_read");
        // The first read finds no file and reports nfc_no_card without leaving the screen.
        shows(host.app.getString(R.string.nfc_no_card));
        put("nfc/idcard.properties", "name=张三\nsex=1\nidNum=" + ID + "\nissueOffice=北京市公安局\nvalidDate=2010.01.01-2030.01.01");
        host.click("btn_read");
        assertTrue(host.top() instanceof AuthenticationActivity);
        host.click("btn_next");
        issued();
    }

    @Test
    public void faceCheckThenHandEntryIssuesTheCertificate() throws Exception {
        config(3, 0);
        face();
        host.click("layout_manual_input");
        assertTrue(host.top() instanceof BasicInfoActivity);
        host.type("et_name", "张三");
        // 14 characters are refused with error_id_size before any request.
        host.type("et_id", "11010119900307");
        host.click("btn_next");
        shows(host.app.getString(R.string.error_id_size));
        host.type("et_id", ID);
        // Two next clicks: hand entry to the authentication screen, then the submit that issues
        // the certificate.
        host.click("btn_next");
        host.click("btn_next");
        issued();
    }

    @Test
    public void idResultScreenSubmitsTheCardRead() {
        list(2, 0, 0);
        apply();
        // Closing the phone screen leaves the list below the result screen started next, so the
        // list is on top afterwards.
        host.top().finish();
        host.start(new Intent(host.app, IDResultActivity.class)
                .putExtra("result", new IDCardHeadResult("张三", "男", "19900307", "汉", "北京", ID)));
        shows(ID);
        host.click("btn_next");
        issued();
    }

    @Test
    public void idResultScreenReportsAnAnswerItCannotRead() throws Exception {
        list(2, 0, 0);
        apply();
        host.top().finish();
        host.start(new Intent(host.app, IDResultActivity.class)
                .putExtra("result", new IDCardHeadResult("张三", "男", "19900307", "汉", "北京", ID)));
        // A server that answers with a page, not the RA's JSON.
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Any path answers 200 with an HTML page, which the app cannot read as the RA's reply.
        page.createContext("/", ex -> {
            byte[] b = "<html>login</html>".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        page.start();
        ServerSettingConfig c = AppConfig.getInstance().getServerSettingConfig();
        // Only the port changes; the IP stays loopback, so the next request reaches this HTML
        // server.
        c.port = "" + page.getAddress().getPort();
        c.save();
        // The page server is stopped in finally, so a failing click does not leave it bound.
        try {
            host.click("btn_next");
            host.waitFor(1000);
        } finally {
            page.stop(0);
        }
        // The unreadable answer sends the user back to the list with a network notice and a prompt
        // to apply again.
        assertTrue(host.top() instanceof CertViewActivity);
        shows(host.app.getString(R.string.net_disconnected_text));
        shows(host.app.getString(R.string.register_fail_reapply));
    }
}
