package com.ralvalor.providers.safetfprovider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.gateway.GatewayServer;
import com.ralvalor.host.Host;
import com.ralvalor.key.KeyWrapper;
import com.ralvalor.key.contentprovider.ContentProviderKey;
import com.ralvalor.safeclient.Function;
import com.ralvalor.safeclient.MyApplication;
import com.ralvalor.safeclient.config.SslClientConfig;
import com.ralvalor.safeclient.utils.AppSHAUtil;
import com.ralvalor.safeclient.StartVpnActivity;
import com.ralvalor.safeclient.VerifyTime;
import com.ralvalor.safeclient.wrapper.QuitWrapper;
import com.ralvalor.stub.SoftDevice;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;

/** The provider answers calls made through a ContentResolver as another app makes them. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    static final Uri URI = Uri.parse("content://com.ralvalor.providers.safetfprovider");
    static final byte[] PIN = "111111".getBytes();
    Host host;

    /**
     * Polls up to 50 times at 100 ms for the key module to leave INITIALIZING, so key calls made
     * after launch meet a finished init.
     */
    void launch() {
        host = new Host();
        host.launch();
        for (int i = 0; i < 50 && KeyWrapper.getInstance().getState() <= KeyWrapper.State.INITIALIZING; i++) host.waitFor(100);
    }

    /**
     * kv alternates key and value, so its length must be even or kv[i + 1] runs past the end.
     * Integers go in with putInt and Strings with putString. Anything else is cast to byte[], so
     * any other type throws ClassCastException. For example, call("sm1", "kid", 1, "iv", iv) puts
     * an int kid of 1 and a byte array iv.
     */
    Bundle call(String method, Object... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Integer) b.putInt((String) kv[i], (Integer) kv[i + 1]);
            else if (kv[i + 1] instanceof String) b.putString((String) kv[i], (String) kv[i + 1]);
            else b.putByteArray((String) kv[i], (byte[]) kv[i + 1]);
        }
        return host.app.getContentResolver().call(URI, method, null, b);
    }

    /**
     * The fid is two bytes, 0 then the low byte of fid, so cert(0x29) asks for file 00 29; a value
     * above 0xff loses its high bits in the cast. A nonzero "ret" fails the test before any
     * parsing.
     */
    X509Certificate cert(int fid) throws Exception {
        Bundle b = call("readCert", "fid", new byte[]{0, (byte) fid});
        assertEquals(0, b.getInt("ret"));
        return (X509Certificate) CertificateFactory.getInstance("X.509", SoftDevice.BC)
                .generateCertificate(new ByteArrayInputStream(b.getByteArray("result")));
    }

    @Test
    public void startsTheVpnAndExitsTheApp() {
        launch();
        // startSafeClient opens StartVpnActivity. FLAG_ACTIVITY_NEW_TASK is required because the
        // start comes from outside an activity.
        assertEquals(0, call("startSafeClient").getInt("ret"));
        Intent started = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(StartVpnActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The first pump lets the started activity come up before killSafeClient. The second lets
        // the exit run, after which no activity is on top and the quit flag is set.
        host.pump();
        assertEquals(0, call("killSafeClient").getInt("ret"));
        host.pump();
        assertNull(host.top());
        assertTrue(QuitWrapper.getHasBeenQuit(host.app));
    }

    @Test
    public void verifiesPins() {
        launch();
        // "pin" is sent as a String for the default role and as bytes with pinrole 1. Both forms
        // answer the tries left on a miss and 0 on a match.
        assertEquals(SoftDevice.MAX_TRIES - 1, call("verifyPIN", "pin", "000000").getInt("ret"));
        assertEquals(0, call("verifyPIN", "pin", "111111").getInt("ret"));
        assertEquals(SoftDevice.MAX_TRIES - 1, call("verifyPIN", "pinrole", 1, "pin", "1".getBytes()).getInt("ret"));
        assertEquals(0, call("verifyPIN", "pinrole", 1, "pin", PIN).getInt("ret"));
        // passwordEnter answers a boolean under "result" instead of a code under "ret".
        assertFalse(call("passwordEnter", "pin", "123").getBoolean("result"));
        assertTrue(call("passwordEnter", "pin", "111111").getBoolean("result"));
    }

    @Test
    public void signsAndUsesKeys() throws Exception {
        launch();
        // The PIN is verified first because the signing calls below refuse to run before it.
        assertEquals(0, call("verifyPIN", "pin", "111111").getInt("ret"));
        byte[] block = new byte[256];
        // Filling bytes 1 to 199 with 0xff and then setting byte 1 to 1 gives 00 01, then 198
        // bytes of 0xff, then zeros to byte 255. Byte 0 stays zero so the value is below the
        // 2048-bit modulus.
        Arrays.fill(block, 1, 200, (byte) 0xff);
        block[1] = 1;
        Bundle rsa = call("rsaPriKeyCalc", "bits", 2048, "datain", block, "inlen", 256);
        assertEquals(0, rsa.getInt("ret"));
        RSAPublicKey pub = (RSAPublicKey) cert(0x29).getPublicKey();
        assertEquals(new BigInteger(1, block), new BigInteger(1, rsa.getByteArray("result")).modPow(pub.getPublicExponent(), pub.getModulus()));
        // bits 0 with fid 00 2b picks the key by file and must match the bits-2048 output. The
        // default 2048-bit key is therefore the one whose certificate sits in 00 29.
        Bundle byFid = call("rsaPriKeyCalc", "bits", 0, "fid", new byte[]{0, 0x2b}, "datain", block, "inlen", 256);
        assertArrayEquals(rsa.getByteArray("result"), byFid.getByteArray("result"));
        // 00 2e, used below as the SM2 private key, gives ERR_KEY_NOT_EXIST for RSA, and the
        // answer carries no "result" array at all.
        Bundle wrongKey = call("rsaPriKeyCalc", "bits", 0, "fid", new byte[]{0, 0x2e}, "datain", block, "inlen", 256);
        assertEquals(SoftDevice.ERR_KEY_NOT_EXIST, wrongKey.getInt("ret"));
        assertNull(wrongKey.getByteArray("result"));

        byte[] msg = "message to sign".getBytes();
        Signature sm2 = Signature.getInstance("SM3withSM2", SoftDevice.BC);
        // Both forms sign the same 15-byte message. One passes the message with ishashed 0; the
        // other names public and private key fids 00 2d and 00 2e with datatype 0. Each signature
        // must verify against the certificate in 00 2c.
        for (Bundle sig : new Bundle[]{call("sm2Sign", "ishashed", 0, "datain", msg, "inlen", msg.length),
                call("sm2Sign", "pubfid", new byte[]{0, 0x2d}, "prifid", new byte[]{0, 0x2e}, "datatype", 0, "datain", msg, "inlen", msg.length)}) {
            assertEquals(0, sig.getInt("ret"));
            byte[] rs = sig.getByteArray("result");
            sm2.initVerify(cert(0x2c).getPublicKey());
            sm2.update(msg);
            // r is the first 32 bytes and s the last 32. The JCA verifier wants them as a DER
            // SEQUENCE of two INTEGERs.
            assertTrue(sm2.verify(new DERSequence(new ASN1Integer[]{new ASN1Integer(new BigInteger(1, Arrays.copyOf(rs, 32))),
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 32, 64)))}).getEncoded()));
        }
        // With ishashed 1 the same 15-byte input gets ERR_PARAM.
        assertEquals(SoftDevice.ERR_PARAM, call("sm2Sign", "ishashed", 1, "datain", msg, "inlen", msg.length).getInt("ret"));

        // plain is the 15 message bytes padded with 17 zeros to 32, which is two 16-byte blocks,
        // and iv is 16 bytes. flag 0 gives bytes different from plain and flag 1 turns them back,
        // both with key 1.
        byte[] plain = Arrays.copyOf(msg, 32), iv = new byte[16];
        byte[] enc = call("sm1", "datain", plain, "inlen", 32, "flag", 0, "kid", 1, "iv", iv).getByteArray("result");
        assertFalse(Arrays.equals(plain, enc));
        assertArrayEquals(plain, call("sm1", "datain", enc, "inlen", 32, "flag", 1, "kid", 1, "iv", iv).getByteArray("result"));
        // inlen 15 is not a whole number of 16-byte blocks and gets ERR_PARAM.
        assertEquals(SoftDevice.ERR_PARAM, call("sm1", "datain", plain, "inlen", 15, "flag", 0, "kid", 1, "iv", iv).getInt("ret"));

        Bundle id = call("getSM2ID");
        // The id array can be longer than the ID, so only "len" bytes are read.
        assertEquals("1234567812345678", new String(id.getByteArray("id"), 0, id.getInt("len")));
        Bundle param = call("getSM2Param");
        // The Bundle needs a class loader that knows XDJA_SM2_PARAM before getParcelable can
        // rebuild the object.
        param.setClassLoader(XDJA_SM2_PARAM.class.getClassLoader());
        XDJA_SM2_PARAM p = param.getParcelable("result");
        // Only the first 32 bytes of the p field are compared, as upper-case hex against the fixed
        // value.
        assertEquals("FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF", Hex.toHexString(p.p, 0, 32).toUpperCase());
    }

    @Test
    public void readsCardAndCertificates() throws Exception {
        // The expected file is a two-byte length, high byte 0 and low byte the text length,
        // followed by the GBK text. "警号 012345" is two two-byte characters, a space and six
        // digits, 11 bytes, so the file is 13 bytes with file[1] = 11.
        byte[] text = "警号 012345".getBytes("GBK");
        byte[] file = new byte[text.length + 2];
        file[1] = (byte) text.length;
        System.arraycopy(text, 0, file, 2, text.length);
        SoftDevice card = SoftDevice.of(KeyWrapper.XDJA_KEY_DRIVER_NAME);
        launch();
        // Before the text file exists, getPolicemanID answers a null Bundle.
        assertNull(call("getPolicemanID"));
        // The text is written under tfcard/policeman.txt on external storage with a trailing
        // newline, which the final answer leaves out.
        java.io.File given = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "tfcard/policeman.txt");
        given.getParentFile().mkdirs();
        java.nio.file.Files.write(given.toPath(), "警号 012345\n".getBytes("UTF-8"));
        assertEquals(card.sn, call("getSafeCardID").getString("result"));
        X509Certificate def = (X509Certificate) CertificateFactory.getInstance("X.509", SoftDevice.BC)
                .generateCertificate(new ByteArrayInputStream(call("readDefaultCert").getByteArray("result")));
        // The default certificate equals the one in 00 29. getDefaultCertSN is its serial number
        // in upper-case hex, with no leading zeros, as BigInteger.toString(16) gives it.
        assertEquals(cert(0x29), def);
        assertEquals(def.getSerialNumber().toString(16).toUpperCase(), call("getDefaultCertSN").getString("result"));
        assertTrue(cert(0x2c).getSubjectX500Principal().getName().contains("SM2"));
        // A fid with no file, such as 00 77, gives ERR_FILE_NOT_EXIST in "ret".
        assertEquals(SoftDevice.ERR_FILE_NOT_EXIST, call("readCert", "fid", new byte[]{0, 0x77}).getInt("ret"));
        // readFile from position 0 for file.length bytes must return the length-prefixed GBK form
        // of the text.
        assertArrayEquals(file, call("readFile", "fid", new byte[]{0, (byte) 0x9a}, "readpos", 0, "readlen", file.length).getByteArray("result"));
        assertEquals("警号 012345", call("getPolicemanID").getString("result"));
    }

    @Test
    public void answersStateAndInfo() {
        launch();
        // writeVerifyTime stores a time first so there is a value to read back. The provider
        // answers it as a long under "lastVerifyTime".
        VerifyTime.writeVerifyTime(host.app);
        assertEquals(VerifyTime.readLastVerifyTime(host.app), call("getLastVerifyTime").getLong("lastVerifyTime"));
        // With no tunnel up, the state is false, the monitor address answers res FAILED, and
        // GETCURSTATUS gives -1. Vendor info still answers OK with vendor "xdja".
        assertFalse(call("getVPNTunnelState").getBoolean("result"));
        JsonObject monitor = JsonParser.parseString(call("getMonitorServerAddress").getString("result")).getAsJsonObject();
        assertEquals("FAILED", monitor.getAsJsonObject("result").get("res").getAsString());
        JsonObject vendor = JsonParser.parseString(call("getVendorInfo").getString("result")).getAsJsonObject();
        assertEquals("OK", vendor.getAsJsonObject("result").get("res").getAsString());
        assertEquals("xdja", vendor.getAsJsonObject("result").getAsJsonObject("vendorinfo").get("vendor").getAsString());
        assertTrue(call("checkWeakPassWD").getBoolean("result"));
        assertEquals(-1, call("excuteCmd", "cmd", "GETCURSTATUS").getInt("ret"));
        // An unknown method name gets -98 in "ret".
        assertEquals(-98, call("noSuchMethod").getInt("ret"));
    }

    @Test
    public void connectedVpnGivesMonitorAddressAndRunsCommands() throws Exception {
        // Port 0 lets the GatewayServer take a free port, read back from gw.port. Its last
        // argument names the app's package with its signing hash. The finally block closes it even
        // when an assertion fails.
        String pkg = "com.ralvalor.safeclient";
        GatewayServer gw = new GatewayServer(0, Collections.emptyList(),
                "1 " + pkg + ":" + AppSHAUtil.getAppSHASign(RuntimeEnvironment.getApplication(), pkg) + ":self");
        try {
            launch();
            SslClientConfig cfg = MyApplication.myApplication.sslClientConfig;
            cfg.setGateWayPort(gw.port);
            // Each pass sets transport mode 0 or 1, logs in with the PIN, and waits up to 200
            // times 50 ms, 10 s, for the tunnel.
            for (int mode = 0; mode < 2; mode++) {
                cfg.transportMode = mode;
                host.type("et_pin", "111111");
                host.click("btn_start");
                for (int i = 0; i < 200 && !Function.isVPNConnected(); i++) host.waitFor(50);
                assertTrue(call("getVPNTunnelState").getBoolean("result"));
                JsonObject r = JsonParser.parseString(call("getMonitorServerAddress").getString("result"))
                        .getAsJsonObject().getAsJsonObject("result");
                assertEquals("OK", r.get("res").getAsString());
                // The reported tunnel mode is "101" for transport mode 0 and "100" for mode 1.
                assertEquals(mode == 0 ? "101" : "100", r.getAsJsonObject("serveraddress").get("tunelmode").getAsString());
                Bundle cmd = call("excuteCmd", "cmd", "GETSTATUS");
                assertEquals(0, cmd.getInt("ret"));
                assertTrue(cmd.getString("result").startsWith("OK 100"));
                host.click("btn_stop");
                // Waits for sslvpn to return to null so the next pass starts from a stopped
                // engine.
                for (int i = 0; i < 200 && MyApplication.myApplication.sslvpn != null; i++) host.waitFor(50);
            }
        } finally {
            gw.close();
        }
    }

    @Test
    public void noCardGivesCodesNotCrashes() {
        // The card is marked absent and the module reinitialised before launch, so the provider
        // starts with no key.
        SoftDevice.of(KeyWrapper.XDJA_KEY_DRIVER_NAME).present = false;
        Function.initKeyModule(true);
        launch();
        Bundle id = call("getSafeCardID");
        // getSafeCardID answers -97 with no "result", while the direct ContentProviderKey call
        // reports CALL_PROVIDER_FAILED.
        assertEquals(-97, id.getInt("ret"));
        assertNull(id.getString("result"));
        assertEquals(ContentProviderKey.StatusCode.CALL_PROVIDER_FAILED, ContentProviderKey.getInstance().getCardID(new byte[64], new int[1]));
        // getDefaultCertSN gives -1, getPolicemanID a null Bundle and passwordEnter false, each
        // without throwing.
        assertEquals(-1, call("getDefaultCertSN").getInt("ret"));
        assertNull(call("getPolicemanID"));
        assertFalse(call("passwordEnter", "pin", "111111").getBoolean("result"));
    }
}
