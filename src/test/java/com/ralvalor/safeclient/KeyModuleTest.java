/*
 * Exercises KeyWrapper on the key the app starts with, and on other key devices through
 * restartWith, which swaps conf.properties switches and reinitialises. await spins the main looper
 * and the clock until the module reaches a given state. This lets broadcasts for TF mounts, ejects
 * and SIM changes move it between READY, INITIALIZING and NO_KEY. SM2 signatures are checked with
 * BouncyCastle's SM2Signer on the raw 64-byte r and s form. RSA output is checked by raising it to
 * the certificate's public exponent.
 */
package com.ralvalor.safeclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.key.KeyChangedListener;
import com.ralvalor.key.KeyDevInfo;
import com.ralvalor.key.KeyErrno;
import com.ralvalor.key.KeyWrapper;
import com.ralvalor.key.covercard.CoverCardWrapper;
import com.ralvalor.safeclient.config.PropertiesConfig;
import com.ralvalor.safeclient.ottoobj.StopVpnEvent;
import com.ralvalor.safeclient.utils.OttoUtil;
import com.ralvalor.safeclient.wrapper.QuitWrapper;
import com.ralvalor.stub.SoftDevice;
import com.solvabex.SolvaBexError;
import com.squareup.otto.Subscribe;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The key module as the app starts it (conf.properties: the XDJA key), and the other key devices through reinit. */
@RunWith(RobolectricTestRunner.class)
public class KeyModuleTest {
    static final String PIN = SoftDevice.PIN;
    final MyApplication app = MyApplication.myApplication;
    final KeyWrapper kw = KeyWrapper.getInstance();
    /**
     * Filled by the state listener in the TF mount test, in the order states arrive.
     */
    final List<Integer> states = new ArrayList<>();

    /**
     * Each of up to 200 rounds idles the main looper so posted work runs, then sleeps 50 ms, about
     * 10 s in all. Comparing comments rather than ints makes a failure show the states as their
     * comments.
     */
    void await(int state) throws InterruptedException {
        for (int i = 0; i < 200 && kw.getState() != state; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(KeyWrapper.State.getComment(state), KeyWrapper.State.getComment(kw.getState()));
    }

    /** The app's own reinit (as after a SIM or TF change) with other switches in conf.properties. */
    void restartWith(String props) throws Exception {
        // Waits for READY first so the reinit does not start while the previous init is running.
        // The 100 ms sleep gives the new init a start before the caller's own await.
        await(KeyWrapper.State.READY);
        app.propertiesConfig = new PropertiesConfig(new ByteArrayInputStream(props.getBytes()));
        kw.sysDestroy();
        Function.initKeyModule(true);
        Thread.sleep(100);
    }

    static PublicKey cert(byte[] der, int len) throws Exception {
        return CertificateFactory.getInstance("X.509", SoftDevice.BC)
                .generateCertificate(new ByteArrayInputStream(der, 0, len)).getPublicKey();
    }

    /**
     * PlainDSAEncoding takes the 64-byte r then s directly, with no DER wrapping. The signer
     * hashes with SM3 and the SM2 ID over SoftDevice's curve, generator and order.
     */
    static boolean sm2Verifies(PublicKey pub, byte[] msg, byte[] rs) {
        SM2Signer v = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
        ECDomainParameters dp = new ECDomainParameters(SoftDevice.SM2.getCurve(), SoftDevice.SM2.getG(), SoftDevice.SM2.getN());
        v.init(false, new ParametersWithID(new ECPublicKeyParameters(((BCECPublicKey) pub).getQ(), dp), SoftDevice.SM2_ID));
        v.update(msg, 0, msg.length);
        return v.verifySignature(rs);
    }

    /** Signs data through KeyWrapper.SM2Sign (message form) and checks the signature against the given cert key. */
    void assertSm2Sign(PublicKey pub) {
        byte[] msg = "data to sign".getBytes(), sig = new byte[64];
        int[] len = new int[1];
        assertEquals(0, kw.SM2Sign(0, msg, msg.length, sig, len));
        // The output length must be the full 64 bytes: 32 for r and 32 for s.
        assertEquals(64, len[0]);
        assertTrue(sm2Verifies(pub, msg, sig));
    }

    @Test
    public void appStartReachesReadyOnTheXdjaKey() throws Exception {
        await(KeyWrapper.State.READY);
        // The XDJA TF key is named as current, and it accepts the PIN.
        assertEquals(app.getString(R.string.xdja_tf), KeyWrapper.currentKeyTypeComment);
        assertEquals(0, kw.verifyPIN(PIN));
    }

    @Test
    public void noDeviceGivesNoKeyAndOperationsAnswerNoValidKey() throws Exception {
        await(KeyWrapper.State.READY);
        // With the XDJA device marked absent, the reinit ends in NO_KEY. Operations then answer
        // NO_VALID_KEY, which maps to XKR_NO_KEY, and no key index is selected, so currentIndex is
        // -1.
        SoftDevice.of(KeyWrapper.XDJA_KEY_DRIVER_NAME).present = false;
        restartWith("hasXdjaKey=1");
        await(KeyWrapper.State.NO_KEY);
        int ret = kw.verifyPIN(PIN);
        assertEquals(KeyWrapper.StatusCode.NO_VALID_KEY, ret);
        assertEquals(SolvaBexError.XKR_NO_KEY, KeyErrno.errParseToXdja(ret));
        assertEquals(-1, KeyWrapper.currentIndex);
    }

    @Test
    public void keyOperationsOnTheCurrentKey() throws Exception {
        await(KeyWrapper.State.READY);
        SoftDevice dev = SoftDevice.of(KeyWrapper.XDJA_KEY_DRIVER_NAME);
        int wrong = kw.verifyPIN("000000");
        // A miss returns MAX_TRIES - 1 tries left, and the comment for that number is the app's
        // xkr_pwd5 text.
        assertEquals(SoftDevice.MAX_TRIES - 1, wrong);
        assertEquals(app.getString(R.string.xkr_pwd5), KeyWrapper.StatusCode.getComment(wrong));
        byte[] sig = new byte[64], buf = new byte[2048];
        int[] len = new int[1];
        assertEquals(SoftDevice.ERR_CONDITION, kw.SM2Sign(0, buf, 10, sig, len)); // no PIN verified yet
        assertEquals(0, kw.verifyPIN(PIN));

        assertEquals(0, kw.getSN(buf, len));
        assertEquals(dev.sn, new String(buf, 0, len[0]));
        // config.xml names the RSA certificate 0029 as the sign certificate
        assertEquals(0, kw.readSignCert(buf, len));
        RSAPublicKey rsa = (RSAPublicKey) cert(buf, len[0]);
        byte[] block = new byte[256], out = new byte[256];
        // Byte 0 stays zero so the block is below the modulus; byte 1 is 1 and bytes 2 to 199 are
        // 0xff. The output raised to the certificate's exponent mod n must give the block back.
        block[1] = 1;
        Arrays.fill(block, 2, 200, (byte) 0xff);
        assertEquals(0, kw.RSAPrikeyCalc(2048, block, 256, out, len));
        assertEquals(new BigInteger(1, block), new BigInteger(1, out).modPow(rsa.getPublicExponent(), rsa.getModulus()));

        // File 00 2c holds the SM2 certificate whose key checks the SM2 signature.
        byte[] fid = {0, 0x2c};
        byte[] c = new byte[2048];
        assertEquals(0, kw.xdjaKeyReadCert(fid, c, len));
        PublicKey sm2 = cert(c, len[0]);
        assertSm2Sign(sm2);
        XDJA_SM2_PARAM p = new XDJA_SM2_PARAM();
        assertEquals(0, kw.getSM2Param(p));
        assertArrayEquals(SoftDevice.u32(SoftDevice.SM2.getN()), p.n);
        assertEquals(0, kw.getSM2ID(buf, len));
        assertEquals("1234567812345678", new String(buf, 0, len[0]));

        // The xdja calls take file ids directly. They verify the PIN for role 17, sign a 32-byte
        // value with type 1 using keys 00 2d and 00 2e, and run RSA with key 00 2b, which returns
        // 256 bytes.
        assertEquals(0, kw.xdjaKeyVerifyPIN(PIN, 17));
        byte[] e = new byte[32];
        assertEquals(0, kw.xdjaSM2Sign(new byte[]{0, 0x2d}, new byte[]{0, 0x2e}, 1, e, 32, sig, len));
        assertEquals(0, kw.xdjaRSAPrikeyCalc(new byte[]{0, 0x2b}, block, 256, out, len));
        assertEquals(256, len[0]);
        byte[] head = new byte[16];
        // Reading 16 bytes from position 0 of 00 2c must match the start of the whole certificate.
        // File 00 9a is not on this card and gives XKR_FILE_NOT_EXIST.
        assertEquals(0, kw.xdjaKeyReadFile(fid, 0, 16, head));
        assertArrayEquals(Arrays.copyOf(c, 16), head);
        assertEquals(SolvaBexError.XKR_FILE_NOT_EXIST, kw.xdjaKeyReadFile(new byte[]{0, (byte) 0x9a}, 0, 2, head));
    }

    @Test
    public void tfCardMountReinitialisesAndEjectRemovesTheKey() throws Exception {
        await(KeyWrapper.State.READY);
        // The listeners are added only after READY, so they record the mount's states alone.
        kw.addKeyModuleStateListener(states::add);
        List<String> removed = new ArrayList<>();
        kw.registerKeyListener(new KeyChangedListener() {
            public void onKeyAdded(int type, String cardId) {
            }

            public void onKeyRemoved(int type, String cardId) {
                removed.add(type + ":" + cardId);
            }
        });
        // The mount must cause exactly one reinit, seen as INITIALIZING then READY.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard1")));
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        await(KeyWrapper.State.READY);
        assertEquals(Arrays.asList(KeyWrapper.State.INITIALIZING, KeyWrapper.State.READY), states);

        // Marking the device absent before the eject makes the key go away. That gives one removal
        // for KEY_TYPE_TF with an empty card id, after which verifyPIN gives ERR_NO_KEY.
        SoftDevice.of(KeyWrapper.XDJA_KEY_DRIVER_NAME).present = false;
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/sdcard1")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(KeyWrapper.KEY_TYPE_TF + ":"), removed);
        assertEquals(SoftDevice.ERR_NO_KEY, kw.verifyPIN(PIN));
    }

    @Test
    public void tfCardMountDuringInitThenAReinitWithoutKeyEndsInNoKey() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        ShadowEnvironment.setExternalStorageRemovable(app.getExternalFilesDir(null), true); // the TF card
        restartWith("hasXdjaKey=1\nkeyFlags=4"); // the cover card waits for the SIM
        shadowOf(Looper.getMainLooper()).idle();
        // With the SIM absent, the init waits and the module stays INITIALIZING.
        assertEquals(KeyWrapper.State.INITIALIZING, kw.getState());
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard1")));
        // Tasks run one at a time instead of through idle, so the loop stops as soon as the cover
        // card state reaches NULL.
        while (CoverCardWrapper.getInstance().getState() != CoverCardWrapper.CardState.NULL) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // the mount, up to the reinit it posts
        }
        // Polls up to 100 times 50 ms, 5 s, for READY.
        for (int i = 0; i < 100 && kw.getState() != KeyWrapper.State.READY; i++) {
            Thread.sleep(50); // the init under way ends on the TF card
        }
        assertEquals(KeyWrapper.State.READY, kw.getState());
        // With both devices gone, the SIM turning ready must set off a reinit that finds no key
        // and ends in NO_KEY.
        SoftDevice.of(KeyWrapper.XDJA_KEY_DRIVER_NAME).present = false;
        SoftDevice.of(KeyWrapper.COVER_KEY_DRIVER_NAME).present = false;
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        await(KeyWrapper.State.NO_KEY);
    }

    /**
     * Counts StopVpnEvent posts once registered on the Otto bus.
     */
    public static class VpnStops {
        int stops;

        @Subscribe
        public void on(StopVpnEvent e) {
            stops++;
        }
    }

    @Test
    public void coverCardWorksAndSimLossExitsTheApp() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM is ready before the reinit, so the cover card can open at once.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        restartWith("keyFlags=4");
        await(KeyWrapper.State.READY);
        assertEquals(app.getString(R.string.xdja_coverkey), KeyWrapper.currentKeyTypeComment);
        assertEquals(0, kw.verifyPIN(PIN));
        // The signature must verify against the sign key of the cover_card device.
        assertSm2Sign(SoftDevice.of("cover_card").key(SoftDevice.SIGN_PUB).getPublic());

        // Installs the companion package com.ralvalor.safeclient.tun before the SIM goes.
        PackageInfo tun = new PackageInfo();
        tun.packageName = "com.ralvalor.safeclient.tun";
        shadowOf(app.getPackageManager()).installPackage(tun);
        VpnStops vpn = new VpnStops();
        OttoUtil.register(vpn);
        // Losing the SIM sends EXIT_TUN_CLIENT with reason "sim out", shows a dialog and posts one
        // StopVpnEvent.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent exit = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.ralvalor.safeclient.EXIT_TUN_CLIENT".equals(i.getAction())).findFirst().get();
        assertEquals("sim out", exit.getStringExtra("reason"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, vpn.stops);
        // The quit comes later, so the test sleeps 2.5 s before checking it. The cover card then
        // answers NOT_STARTED.
        Thread.sleep(2500);
        assertTrue(QuitWrapper.getHasBeenQuit(app));
        assertEquals(CoverCardWrapper.StatusCode.NOT_STARTED, kw.verifyPIN(PIN));
    }

    @Test
    public void coverCardOpensWhenTheSimBecomesReady() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With the SIM absent, the cover card init waits. The SIM_STATE_CHANGED broadcast with the
        // SIM ready must carry it to READY, and the serial read is the cover card's.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        restartWith("keyFlags=4");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(KeyWrapper.State.INITIALIZING, kw.getState());
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
        await(KeyWrapper.State.READY);
        byte[] sn = new byte[64];
        int[] len = new int[1];
        assertEquals(0, kw.getSN(sn, len));
        assertEquals(SoftDevice.of("cover_card").sn, new String(sn, 0, len[0]));
    }

    /**
     * MAC address, application and container names for the zhongfu key.
     */
    static final String ZHONGFU = "zhongfuMac=00:15:83:0C:BF:EB\nzhongfuApp=APP\nzhongfuContainer=CON\n";

    @Test
    public void bluetoothKeyConfiguredWithZhongfuCfg() throws Exception {
        // With keyFlags=162 and the zhongfu, longmai and koal settings, three devices are counted.
        restartWith("keyFlags=162\n" + ZHONGFU + "longmaiApp=A\nlongmaiContainer=C\nkoalApp=A\nkoalContainer=C");
        await(KeyWrapper.State.READY);
        assertEquals(3, kw.getDevCount());
        KeyDevInfo info = new KeyDevInfo();
        // getDevInfo on currentIndex must report the device in use as the Bluetooth type.
        assertEquals(0, kw.getDevInfo(KeyWrapper.currentIndex, info));
        assertEquals(KeyWrapper.KEY_TYPE_BLUETOOTH, info.getType());
        // A wrong PIN returns the zhongfu PIN_INCORRECT code. The cast to long makes assertEquals
        // compare both as long.
        assertEquals(com.zf.msmart.SmartCTCAPI.PIN_INCORRECT, (long) kw.verifyPIN("000000"));
        assertEquals(0, kw.verifyPIN(PIN));
        assertSm2Sign(SoftDevice.of("zhongfu").key(SoftDevice.SIGN_PUB).getPublic());
        byte[] sn = new byte[64];
        int[] len = new int[1];
        assertEquals(0, kw.getSN(sn, len));
        assertEquals(SoftDevice.of("zhongfu").sn, new String(sn, 0, len[0]));
    }

    @Test
    public void bluetoothKeyWithoutMacIsNoKey() throws Exception {
        // keyFlags=2 with no zhongfu MAC configured ends in NO_KEY.
        restartWith("keyFlags=2");
        await(KeyWrapper.State.NO_KEY);
    }
}
