/*
 * Robolectric tests of the certificate module. Before each test, the shared software device is
 * reset, an RaServer is started on a free port and written into ServerSettingConfig, the PIN and a
 * subscriber id are set, and the SdCard device's card ID is read. Tests then drive CertService
 * requests, PKCS10Utils, DeviceWrapper, and a RecyclerViewAdapter bound to one SdCard item. await
 * waits until that item's text shows the expected state string. Callback records the outcome of
 * each HTTP call, and the call counts as finished when dismissDialog runs.
 */
package com.ralvalor.safeclient.certcreation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.ralvalor.cryptodev.CryptoDevManager;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.safeclient.certcreation.adapter.RecyclerViewAdapter;
import com.ralvalor.safeclient.certcreation.bean.CertItemBean;
import com.ralvalor.safeclient.certcreation.bean.CertState;
import com.ralvalor.safeclient.certcreation.bean.ChipBean;
import com.ralvalor.safeclient.certcreation.bean.request.CertInfoUpdateRequest;
import com.ralvalor.safeclient.certcreation.bean.request.IDCard;
import com.ralvalor.safeclient.certcreation.bean.request.Info;
import com.ralvalor.safeclient.certcreation.bean.request.RevokedCertRequest;
import com.ralvalor.safeclient.certcreation.bean.request.UpdateInfo;
import com.ralvalor.safeclient.certcreation.bean.request.VerifyInfoSelfieRequest;
import com.ralvalor.safeclient.certcreation.bean.response.BaseErrorResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CommonResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CompareResult;
import com.ralvalor.safeclient.certcreation.bean.result.AuthResult;
import com.ralvalor.safeclient.certcreation.databases.ServerSettingConfig;
import com.ralvalor.safeclient.certcreation.device.DeviceWrapper;
import com.ralvalor.safeclient.certcreation.device.PKCS10Utils;
import com.ralvalor.safeclient.certcreation.event.QueryFinishEvent;
import com.ralvalor.safeclient.certcreation.service.CertService;
import com.ralvalor.safeclient.certcreation.util.OttoUtil;
import com.ralvalor.safeclient.certcreation.util.ShareperencesUtil;
import com.ralvalor.safeclient.certcreation.view.CertItemView;
import com.ralvalor.stub.RaServer;
import com.ralvalor.stub.SoftDevice;
import com.squareup.otto.Subscribe;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Call;

/** The cert module's core jobs against the RA stand-in and the shared software device. */
@RunWith(RobolectricTestRunner.class)
public class CertCoreTest {
    private static final CryptoDevType TF = CryptoDevType.DEV_TYPE_SdCard;
    private Application app;
    private RaServer ra;
    private ServerSettingConfig settings;
    private SoftDevice device;
    private RecyclerViewAdapter adapter;
    private CertItemView item;
    private String cardID;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // resetAll runs before SoftDevice.of, so the device used here is fetched after the reset.
        SoftDevice.resetAll();
        device = SoftDevice.of("xdja_key");
        ra = new RaServer(0, false);
        settings = AppConfig.getInstance().getServerSettingConfig();
        // The RA port goes in as a string. The last argument is read back by getCertNum: 1 here,
        // and 2 in the migration test.
        settings.insertData("127.0.0.1", "" + ra.port(), 2, 0, 0, "", "", 0, 0, 0, 1);
        settings.save();
        AppConfig.getInstance().setPin(SoftDevice.PIN);
        // The phone-state permission and the subscriber id are set before any code below reads
        // them, including getCardID.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460001234567890");
        cardID = DeviceWrapper.getInstance().getCardID(TF);
    }

    @After
    public void tearDown() {
        ra.stop();
        // Only tests that call showsItem create an adapter, so only they destroy one.
        if (adapter != null) adapter.destroy();
    }

    /**
     * Each of up to 1000 rounds runs 20 ms of main-looper time and sleeps 10 ms of real time. The
     * sleep lets background HTTP threads progress, and the idle runs the callbacks they post to
     * the main looper.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Walks the views depth first and joins every TextView's text with "|" after it. Views that
     * are neither TextView nor ViewGroup add nothing.
     */
    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Shows (or refreshes) the device list as CertViewActivity does and waits until the SdCard item shows the text. */
    private void showsItem(int res) throws InterruptedException {
        // The first call builds an activity and a vertical RecyclerView holding one SdCard bean,
        // and keeps its first child as item. Later calls refresh the adapter, so the same item is
        // bound again and queries state anew.
        if (adapter == null) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            adapter = new RecyclerViewAdapter(activity);
            RecyclerView list = new RecyclerView(activity, null);
            list.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
            list.setAdapter(adapter);
            CertItemBean bean = new CertItemBean();
            bean.setType(TF);
            List<CertItemBean> beans = new ArrayList<>();
            beans.add(bean);
            adapter.addAll(beans);
            item = (CertItemView) list.getChildAt(0);
        } else {
            adapter.refresh();
        }
        showsItemNow(res);
    }

    /**
     * The ID number is saved under the device's type before the request is sent. The method
     * returns once the callback's dismissDialog has run.
     */
    private void applyForIdentity(String name) throws InterruptedException {
        VerifyInfoSelfieRequest req = new VerifyInfoSelfieRequest();
        IDCard id = new IDCard();
        id.setName(name);
        id.setIdNum("110101199001011234");
        req.setIdCardInfo(id);
        ShareperencesUtil.saveIDCardNo(app, TF.getType(), id.getIdNum());
        Callback<CommonResponse> cb = new Callback<>();
        new CertService().applyAuthentication(req, cardID, cb);
        await(() -> cb.done);
    }

    @Test
    public void settingsAreReadFromTheDatabaseAndMigratedFromVersion4() throws Exception {
        // Example: cert_alg 0 reads as "0.0". After it is set to 1 and saved, it reads "1.0" and
        // PKCS10Utils hands out its RSA class.
        assertEquals("0.0", AppConfig.getInstance().getCaAlg());
        assertEquals(1, AppConfig.getInstance().getCertNum());
        settings.cert_alg = 1;
        settings.save();
        assertEquals("1.0", AppConfig.getInstance().getCaAlg());
        assertEquals("PKCS10ForRSAUtils", PKCS10Utils.getInstance().getClass().getSimpleName());
        assertEquals("127.0.0.1", AppConfig.getInstance().getServerSettingConfig().ip);

        // A database left at version 4, before certNum: opening it adds the column.
        app.deleteDatabase("certDataBase.db");
        // Creates the table without a certNum column and marks the database as version 4. The
        // FlowManager.init below reopens it, and the row inserted with certNum 2 must be read back
        // as 2.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("certDataBase.db"), null);
        old.execSQL("CREATE TABLE ServerSettingConfig(id INTEGER PRIMARY KEY AUTOINCREMENT, ip TEXT, port TEXT, liveCompany INTEGER,"
                + " ocrCompany INTEGER, nfcCompany INTEGER, nfcServerIP TEXT, nfcServerPort TEXT, isSupportCertContentUpdate INTEGER,"
                + " cert_alg INTEGER, cityName INTEGER)");
        old.setVersion(4);
        old.close();
        FlowManager.init(new FlowConfig.Builder(app).build()); // as MyApplication.onCreate does at a new start
        ServerSettingConfig row = new ServerSettingConfig();
        row.insertData("127.0.0.1", "1", 0, 0, 0, "", "", 0, 0, 0, 2);
        row.save();
        assertEquals(2, AppConfig.getInstance().getCertNum());
    }

    @Test
    public void listShowsEachDeviceAndItsCertificateState() throws Exception {
        assertTrue(DeviceWrapper.getInstance().getDevInfo().containsKey(TF.getType()));
        // The device's own self-signed certificate was not issued by the shipped root.
        showsItem(R.string.cert_not_in_system);
        // Without a certificate and without an application: apply.
        assertEquals(0, DeviceWrapper.verifyPin(TF, ""));
        // With the certificate removed, the item is expected to offer to apply. Stopping the RA
        // afterwards makes the state query fail.
        DeviceWrapper.getInstance().clearContainer(TF);
        showsItem(R.string.apply_cert);
        ra.stop();
        showsItem(R.string.cert_state_query_fail);
    }

    @Test
    public void approvedApplicationIssuesTheCertificateOntoTheDevice() throws Exception {
        DeviceWrapper.getInstance().clearContainer(TF);
        applyForIdentity("Alice");
        showsItem(R.string.wait_verify);
        // The RA approves the application by card ID. The rebound item must then show the normal
        // state and the holder's name, and the certificate on the device must verify against the
        // root.
        ra.command("approve", cardID);
        showsItem(R.string.normal_state);
        assertTrue(text(item).contains("Alice"));
        assertTrue(DeviceWrapper.getInstance().verifyCertByRoot(TF, 0));
        String sn = DeviceWrapper.getInstance().readCertFromContainer(TF, 0).sn;
        // Strings are compared, so a failure reports "missing" instead of a bare false.
        assertEquals("3", ra.certs.containsKey(sn) ? "3" : "missing");
        // The list, bound again, asks the RA for the state of the certificate now on the device.
        ra.command("state", sn, "5");
        showsItem(R.string.be_frozen);
    }

    @Test
    public void rsaApplicationIsAcceptedByTheRa() throws Exception {
        settings.cert_alg = 1;
        settings.save();
        DeviceWrapper.getInstance().clearContainer(TF);
        // With autoApprove set, the application is issued without an approve command.
        ra.autoApprove = true;
        applyForIdentity("Bob");
        showsItem(R.string.normal_state);
        assertTrue(DeviceWrapper.getInstance().verifyCertByRoot(TF, 0));
    }

    @Test
    public void sm2RequestHasAStandardDerSignature() throws Exception {
        String p10 = PKCS10Utils.getInstance().getP10RequestBC(TF, "CN=Frank,O=SoftRA,C=CN", true);
        // The Base64 P10 is parsed and its signature checked against its own public key with
        // BouncyCastle, so the SM2 signature must be in standard DER form.
        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.decode(p10));
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder()
                .setProvider(new BouncyCastleProvider()).build(csr.getSubjectPublicKeyInfo())));
    }

    @Test
    public void sm2RequestWithNoKeyOnTheDeviceReturnsEmpty() throws Exception {
        DeviceWrapper.getInstance().clearContainer(TF);
        // With the container cleared there is no key, and an empty string is expected instead of
        // an exception.
        assertEquals("", PKCS10Utils.getInstance().getP10RequestBC(TF, "CN=Gina,O=SoftRA,C=CN", false));
    }

    @Test
    public void twoPartCertificateIsWrittenAsTheSigningCertificate() throws Exception {
        byte[] buf = new byte[2048];
        int[] len = new int[1];
        // Fills buf with the certificate bytes the device holds under that two-byte id and sets
        // len[0] to their count. They are then Base64-encoded and written back with a "#SoftRA"
        // suffix after the container is cleared.
        DeviceWrapper.getInstance().readCertBytes(TF, new byte[]{0x00, 0x2C}, buf, len);
        String sn = DeviceWrapper.getInstance().readCertFromContainer(TF, 0).sn;
        DeviceWrapper.getInstance().clearContainer(TF);
        String cert = new String(Base64.encode(java.util.Arrays.copyOf(buf, len[0])));
        assertEquals(0, DeviceWrapper.getInstance().writeCert(TF, cert + "#SoftRA"));
        // The written certificate must land in slot 0 with the same SN as before.
        assertEquals(sn, DeviceWrapper.getInstance().readCertFromContainer(TF, 0).sn);
    }

    @Test
    public void rsaRenewalIsSignedWithTheCertificatesKey() throws Exception {
        settings.cert_alg = 1;
        settings.save();
        DeviceWrapper.getInstance().clearContainer(TF);
        ra.autoApprove = true;
        applyForIdentity("Hank");
        showsItem(R.string.normal_state);
        // As UpdateCertActivity builds a delay request: a P10 of the key on the device, then the signature.
        UpdateInfo info = new UpdateInfo();
        info.setSn(DeviceWrapper.getInstance().readCertFromContainer(TF, 0).sn);
        info.setTime(System.currentTimeMillis());
        info.setType("1");
        info.setReason("later");
        // The P10 uses the subject CN of the certificate now on the device. The signature is made
        // over info.toString(), the same text the request carries, and the RA must answer "1".
        info.setP10(PKCS10Utils.getInstance().getP10RequestBC(TF, DeviceWrapper.getInstance().readCertFromContainer(TF, 0).subjectCn, false));
        CertInfoUpdateRequest req = new CertInfoUpdateRequest();
        req.setSign(DeviceWrapper.getInstance().signData(TF, info.toString()));
        req.setInfo(info);
        Callback<CommonResponse> cb = new Callback<>();
        new CertService().updateOrDelayCert(req, cardID, cb);
        await(() -> cb.done);
        assertNull(cb.error);
        assertEquals("1", cb.response.getResult());
    }

    @Test
    public void rejectedApplicationShowsTheReason() throws Exception {
        DeviceWrapper.getInstance().clearContainer(TF);
        applyForIdentity("Carol");
        ra.command("reject", cardID, "photo unclear");
        showsItem(R.string.register_fail_reapply);
        assertTrue(text(item).contains("photo unclear"));
    }

    @Test
    public void failedWriteIsReportedToTheRa() throws Exception {
        settings.certNum = 2; // two certificates expected, the RA issues one: the device refuses it
        settings.save();
        DeviceWrapper.getInstance().clearContainer(TF);
        ra.autoApprove = true;
        applyForIdentity("Dave");
        // The device refuses the write, so the item shows the write failure, and exactly one
        // failure report must reach the RA.
        showsItem(R.string.write_authentiation_fail);
        assertEquals(1, ra.writeFailures.size());
    }

    @Test
    public void signedRevokeIsVerifiedByTheRaAndWrongPinIsRefused() throws Exception {
        DeviceWrapper.getInstance().clearContainer(TF);
        ra.autoApprove = true;
        applyForIdentity("Erin");
        showsItem(R.string.normal_state);
        String sn = DeviceWrapper.getInstance().readCertFromContainer(TF, 0).sn;

        assertEquals(0, DeviceWrapper.verifyPin(TF, SoftDevice.PIN));
        // A wrong PIN gives an error code whose text mentions PIN. With the stored PIN wrong,
        // signData returns text starting with "errorCode". The right PIN is set back before the
        // revoke request is signed.
        int wrong = DeviceWrapper.verifyPin(TF, "000000");
        assertTrue(CryptoDevManager.getInstance().getErrorText(wrong).contains("PIN"));
        AppConfig.getInstance().setPin("000000");
        assertTrue(DeviceWrapper.getInstance().signData(TF, "x").startsWith("errorCode"));
        AppConfig.getInstance().setPin(SoftDevice.PIN);

        // autoApprove is off for the revoke; the item shown at the end is expected in revoke_ing.
        ra.autoApprove = false;
        Info info = new Info();
        info.setSn(sn);
        info.setReason("lost");
        info.setTime(System.currentTimeMillis());
        RevokedCertRequest req = new RevokedCertRequest();
        req.setInfo(info);
        req.setSign(DeviceWrapper.getInstance().signData(TF, info.toString()));
        Callback<CommonResponse> cb = new Callback<>();
        new CertService().revokedCert(req, cardID, cb);
        await(() -> cb.done);
        // A valid signature gets result "0" through onSuccessfulResponse.
        assertEquals("0", cb.response.getResult());

        info.setReason("tampered"); // the signature no longer covers the text
        Callback<CommonResponse> bad = new Callback<>();
        new CertService().revokedCert(req, cardID, bad);
        await(() -> bad.done);
        // The changed text fails the RA's check; the error arrives through onFailResponse with
        // code "1004".
        assertEquals("1004", bad.error.getErrCode());
        showsItem(R.string.revoke_ing);
    }

    /**
     * Counts QueryFinishEvent deliveries; it is registered only while the adapter refreshes.
     */
    public static class Subscriber {
        int finished;

        @Subscribe
        public void onFinished(QueryFinishEvent e) { finished++; }
    }

    @Test
    public void busCarriesTheModuleEventsOnTheOneBus() throws Exception {
        showsItem(R.string.cert_not_in_system);
        ChipBean rejected = new ChipBean();
        rejected.setType(TF.getType());
        rejected.setState(CertState.REJECT_REVOKE);
        // Reuses the item's current certificate details, so only the state changes when the item
        // is bound again.
        rejected.setCertDetailInfo(item.getChipBean().getCertDetailInfo());
        // A ChipBean posted on com.ralvalor.BusProvider's main provider must reach the adapter,
        // and an AuthResult with result "2" sent through OttoUtil must too.
        com.ralvalor.BusProvider.getMainProvider().post(rejected);
        showsItemNow(R.string.revoke_reject);

        CompareResult result = new CompareResult();
        result.setSuccess(true);
        result.setResult("2");
        result.setMessage("name mismatch");
        OttoUtil.postAuthResult(new AuthResult(TF, result));
        showsItemNow(R.string.register_fail_reapply);

        Subscriber s = new Subscriber();
        // The subscriber is registered through one bus holder and unregistered through the other;
        // the single QueryFinishEvent from refresh shows both reach the same bus.
        com.ralvalor.safeclient.architecture.BusProvider.mainBus.register(s);
        adapter.refresh();
        assertEquals(1, s.finished);
        com.ralvalor.BusProvider.unRegister(s);
    }

    /**
     * Waits for the text without building or refreshing the list, so it only sees updates that
     * arrive by events.
     */
    private void showsItemNow(int res) throws InterruptedException {
        String want = app.getString(res);
        await(() -> text(item).contains(want));
    }

    /**
     * The exception callbacks throw AssertionError. onSuccessfulResponse also checks that it runs
     * on the main looper. done is volatile so a write made on another thread is seen by await's
     * loop.
     */
    static class Callback<T> implements HttpResponseCallBack<T> {
        volatile boolean done;
        T response;
        BaseErrorResponse error;

        public void onOtherException(Exception e) { throw new AssertionError(e); }

        public void onIoExceptionFailure(Call call, IOException e) { throw new AssertionError(e); }

        public void onSuccessfulResponse(Call call, T response) {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            this.response = response;
        }

        public void onFailResponse(Call call, BaseErrorResponse error) { this.error = error; }

        /**
         * await ends on this call, so both response and error must be set before it runs.
         */
        public void dismissDialog() { done = true; }
    }
}
