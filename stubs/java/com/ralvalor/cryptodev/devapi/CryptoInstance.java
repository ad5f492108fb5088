// Stand-in for the crypto device SDK (com.ralvalor.cryptodev, not served): a face of the shared SoftDevice, only the members the cert module calls.
package com.ralvalor.cryptodev.devapi;

import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.multichip.param.CertBean;
import com.ralvalor.stub.SoftDevice;

import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

/** Container k's files are 0x28+7k (container), +1..+3 exchange cert/pub/pri, +4..+6 sign cert/pub/pri. */
public class CryptoInstance {
    private final SoftDevice dev;

    public CryptoInstance(SoftDevice dev) { this.dev = dev; }

    private static int base(int container) { return 0x28 + 7 * container; }

    public int open() { return dev.present ? 0 : SoftDevice.ERR_NO_KEY; }

    public int close() { return 0; }

    public String getCardId() { return dev.present ? dev.sn : null; }

    /** The SDK's PIN codes: 2000 + tries left for a wrong PIN, 2020 for a locked one. */
    private int pin(int role, String pin) {
        int ret = dev.verifyPin(role, pin);
        return ret > 0 ? 2000 + ret : ret == SoftDevice.ERR_KEY_LOCKED ? 2020 : ret;
    }

    public int verifyPIN(String pin, int role) { return pin(role, pin); }

    public int createContainer(int role, String pin, int containerId, String name) { return pin(role, pin); }

    public int clearContainer(int role, String pin, int containerId) {
        int ret = pin(role, pin);
        for (int f = base(containerId) + 1; ret == 0 && f <= base(containerId) + 6; f++) {
            dev.deleteFile(f);
            dev.putKeyPair(f, f, null);
        }
        return ret;
    }

    public int genSignSM2KeyPair(int containerId) {
        return dev.genKeyPair("SM2", 256, base(containerId) + 5, base(containerId) + 6);
    }

    public int genSignRSAKeyPair(int containerId, int bits) {
        return dev.genKeyPair("RSA", bits, base(containerId) + 5, base(containerId) + 6);
    }

    public int readSM2Pubkey(byte[] fid, SM2Pubkey out) {
        KeyPair kp = dev.key(SoftDevice.fid(fid));
        if (kp == null || !(kp.getPublic() instanceof BCECPublicKey)) return SoftDevice.ERR_KEY_NOT_EXIST;
        org.bouncycastle.math.ec.ECPoint q = ((BCECPublicKey) kp.getPublic()).getQ().normalize();
        out.setX(SoftDevice.u32(q.getAffineXCoord().toBigInteger()));
        out.setY(SoftDevice.u32(q.getAffineYCoord().toBigInteger()));
        return 0;
    }

    public int readRSAPubKey(byte[] fid, RSAPubkey out) {
        KeyPair kp = dev.key(SoftDevice.fid(fid));
        if (kp == null || !(kp.getPublic() instanceof RSAPublicKey)) return SoftDevice.ERR_KEY_NOT_EXIST;
        RSAPublicKey k = (RSAPublicKey) kp.getPublic();
        out.m = BigIntegers.asUnsignedByteArray((k.getModulus().bitLength() + 7) / 8, k.getModulus());
        out.e = BigIntegers.asUnsignedByteArray(k.getPublicExponent());
        return 0;
    }

    /** SM2 signature (64-byte r||s) over SM3(Z || data) with the default ID. */
    public int SM2Sign(byte[] pubFid, byte[] priFid, int alg, byte[] data, int dataLen, byte[] sig, int[] sigLen) {
        return dev.sm2Sign(SoftDevice.fid(priFid), 0, data, dataLen, sig, sigLen);
    }

    public int SM2SignVerify(byte[] pubFid, int alg, SM2Pubkey pub, byte[] data, int dataLen, byte[] sig) {
        ECDomainParameters d = new ECDomainParameters(SoftDevice.SM2.getCurve(), SoftDevice.SM2.getG(), SoftDevice.SM2.getN());
        ECPublicKeyParameters key = new ECPublicKeyParameters(SoftDevice.SM2.getCurve().createPoint(
                new BigInteger(1, pub.getX()), new BigInteger(1, pub.getY())), d);
        return SoftDevice.sm2Verify(key, data, dataLen, Arrays.copyOf(sig, 64)) ? 0 : SoftDevice.ERR_PARAM;
    }

    /** RSA PKCS#1 v1.5 signature of SHA-1(data), made with the device's raw private-key operation. */
    public int RSASign(int bits, byte[] priFid, int alg, byte[] data, int dataLen, byte[] sig, int[] sigLen) {
        byte[] t = Arrays.concatenate(Hex.decode("3021300906052b0e03021a05000414"), SoftDevice.sha1(data, dataLen));
        byte[] em = new byte[bits / 8];
        java.util.Arrays.fill(em, 2, em.length - t.length - 1, (byte) 0xff);
        em[1] = 1;
        System.arraycopy(t, 0, em, em.length - t.length, t.length);
        return dev.rsaPrivate(SoftDevice.fid(priFid), em, em.length, sig, sigLen);
    }

    /** Writes the certificate(s) into the bean's container: sign (or single) cert, then the exchange cert. */
    public int importCert(CertBean bean) {
        int ret = bean.signCert == null ? SoftDevice.ERR_PARAM : pin(bean.role, bean.pin);
        if (ret == 0) ret = dev.writeCert(base(bean.containerNo) + 4, bean.signCert, bean.signCert.length);
        if (ret == 0 && bean.encCert != null) ret = dev.writeCert(base(bean.containerNo) + 1, bean.encCert, bean.encCert.length);
        return ret;
    }

    public int writeCert(byte[] fid, byte[] cert, int len) { return dev.writeCert(SoftDevice.fid(fid), cert, len); }

    public int readCert(byte[] fid, byte[] buf, int[] len) { return dev.readCert(SoftDevice.fid(fid), buf, len); }

    public int createFile(XDJA_FILE file) { return dev.createFile(SoftDevice.fid(file.id), file.room); }

    public int writeFile(byte[] fid, int offset, int len, byte[] data) {
        return dev.writeFile(SoftDevice.fid(fid), offset, Math.min(len, data.length), data);
    }

    public int deleteFile(byte[] fid) { return dev.deleteFile(SoftDevice.fid(fid)); }
}
