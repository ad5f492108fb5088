/*
 * Checks that KeyWrapper calls in this build return the card's own results, and that losing the
 * card gives error codes rather than success. startWith launches the host and waits for the first
 * init. It then swaps in the given properties and reinitialises, so each test runs on a key module
 * built from its own switches. Results are checked with BouncyCastle: the RSA output against the
 * sign certificate's public key, and the SM2 signature against the card's sign key.
 */
package com.ralvalor.key.contentprovider;

import static org.junit.Assert.*;

import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.host.AppBuild;
import com.ralvalor.host.Host;
import com.ralvalor.key.KeyWrapper;
import com.ralvalor.safeclient.Function;
import com.ralvalor.safeclient.MyApplication;
import com.ralvalor.safeclient.R;
import com.ralvalor.safeclient.config.PropertiesConfig;
import com.ralvalor.stub.SoftDevice;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** The companion build com.ralvalor.safeclient.tun (hasProviderKey=1): its key is the main app's, through the provider. */
@RunWith(AppBuild.Tun.class)
public class ProviderKeyTest {
    final KeyWrapper kw = KeyWrapper.getInstance();
    final SoftDevice card = SoftDevice.of(KeyWrapper.XDJA_KEY_DRIVER_NAME);
    Host host;

    /**
     * Both waits poll up to 50 times at 100 ms, about 5 s, and stop once the state is past
     * INITIALIZING. The listener is added before sysDestroy, so the state it records comes from
     * the reinit and not from the first start.
     */
    void startWith(String props) throws Exception {
        host = new Host();
        host.launch();
        for (int i = 0; i < 50 && kw.getState() <= KeyWrapper.State.INITIALIZING; i++) host.waitFor(100);
        MyApplication.myApplication.propertiesConfig = new PropertiesConfig(new ByteArrayInputStream(props.getBytes()));
        AtomicInteger state = new AtomicInteger();
        kw.addKeyModuleStateListener(state::set);
        kw.sysDestroy();
        Function.initKeyModule(true);
        for (int i = 0; i < 50 && state.get() <= KeyWrapper.State.INITIALIZING; i++) host.waitFor(100);
    }

    @Test
    public void keyOperationsAnswerFromTheProvider() throws Exception {
        startWith("hasProviderKey=1");
        assertEquals("com.ralvalor.safeclient.tun", host.app.getPackageName());
        assertEquals(KeyWrapper.State.READY, kw.getState());
        // The current key type is reported with the app's forward_client text.
        assertEquals(host.app.getString(R.string.forward_client), KeyWrapper.currentKeyTypeComment);
        // A wrong PIN returns the tries left, MAX_TRIES - 1 after one miss, and the right PIN
        // returns 0.
        assertEquals(SoftDevice.MAX_TRIES - 1, kw.verifyPIN("000000"));
        assertEquals(0, kw.verifyPIN(SoftDevice.PIN));
        byte[] buf = new byte[2048];
        int[] len = new int[1];
        assertEquals(0, kw.getSN(buf, len));
        assertEquals(card.sn, new String(buf, 0, len[0]));
        assertEquals(0, kw.readSignCert(buf, len));
        RSAPublicKey rsa = (RSAPublicKey) CertificateFactory.getInstance("X.509", SoftDevice.BC)
                .generateCertificate(new ByteArrayInputStream(buf, 0, len[0])).getPublicKey();
        // The 256 bytes form a 2048-bit block. Byte 0 stays zero so the value is below the
        // modulus, byte 1 is 1, and bytes 2 to 199 are 0xff. Raising the private-key output to the
        // public exponent mod n must give the block back.
        byte[] block = new byte[256], out = new byte[256];
        block[1] = 1;
        Arrays.fill(block, 2, 200, (byte) 0xff);
        assertEquals(0, kw.RSAPrikeyCalc(2048, block, 256, out, len));
        assertEquals(new BigInteger(1, block), new BigInteger(1, out).modPow(rsa.getPublicExponent(), rsa.getModulus()));
        byte[] msg = "data to sign".getBytes(), rs = new byte[64];
        assertEquals(0, kw.SM2Sign(0, msg, msg.length, rs, len));
        Signature sm2 = Signature.getInstance("SM3withSM2", SoftDevice.BC);
        sm2.initVerify(card.key(SoftDevice.SIGN_PUB).getPublic());
        sm2.update(msg);
        // The 64-byte result is r then s, 32 bytes each. The JCA SM3withSM2 verifier takes them
        // DER-encoded as a SEQUENCE of two INTEGERs.
        assertTrue(sm2.verify(new DERSequence(new ASN1Integer[]{new ASN1Integer(new BigInteger(1, Arrays.copyOf(rs, 32))),
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 32, 64)))}).getEncoded()));
        XDJA_SM2_PARAM p = new XDJA_SM2_PARAM();
        assertEquals(0, kw.getSM2Param(p));
        // Only the n field of the returned parameters is compared, as the 32-byte unsigned form of
        // the curve order.
        assertArrayEquals(SoftDevice.u32(SoftDevice.SM2.getN()), p.n);
        assertEquals(0, kw.getSM2ID(buf, len));
        assertEquals("1234567812345678", new String(buf, 0, len[0]));
    }

    @Test
    public void cardGoneFromTheMainAppGivesErrorsNotSuccess() throws Exception {
        startWith("hasProviderKey=1");
        // The card is marked absent after the module is READY, so it disappears from the main
        // app's side.
        card.present = false;
        byte[] buf = new byte[2048];
        int[] len = {-1};
        // getSN fails at the provider call itself, while readSignCert and verifyPIN pass back the
        // card's ERR_NO_KEY. None of the three writes len, which keeps its -1.
        assertEquals(ContentProviderKey.StatusCode.CALL_PROVIDER_FAILED, kw.getSN(buf, len));
        assertEquals(SoftDevice.ERR_NO_KEY, kw.readSignCert(buf, len));
        assertEquals(SoftDevice.ERR_NO_KEY, kw.verifyPIN(SoftDevice.PIN));
        assertEquals(-1, len[0]);
    }
}
