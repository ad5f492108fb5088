/*
 * Stand-in (stubs/java): ONE shared software key device that replaces the physical crypto keys (XDJA TF card / chip,
 * SIM cover card, Zhongfu Bluetooth key, chip manager, cert-module SDK devices). Every device face (KeyWrapper natives
 * shadow, SolvaBex/JNIAPI, TMCAPI, SmartCTCAPI, cryptodev) works on it. State is process-wide, one device per type name.
 * At first use a device makes, with BouncyCastle, an SM2 key pair + self-signed certificate in container 0's sign slot
 * (cert 002C, pub 002D, pri 002E) and an RSA-2048 pair + certificate in its exchange slot (0029/002A/002B), as in
 * CardWrapper. PIN checks, SM2 signing (64-byte r||s) and raw RSA are real. Codes follow the XDJA XKR_* table.
 * The officer file 009A, which the card's issuer writes, is given as <external storage>/tfcard/policeman.txt (UTF-8).
 */
package com.ralvalor.stub;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class SoftDevice {
    public static final int OK = 0, ERR_OUTBUF = -8, ERR_PARAM = -9, ERR_KEY_LOCKED = -16, ERR_FILE_NOT_EXIST = -20,
            ERR_FILE_EXIST = -23, ERR_KEY_NOT_EXIST = -32, ERR_CONDITION = -40, ERR_NO_KEY = -97;
    public static final String PIN = "111111";
    public static final int MAX_TRIES = 6;
    public static final byte[] SM2_ID = "1234567812345678".getBytes();
    public static final int SIGN_CERT = 0x2c, SIGN_PUB = 0x2d, SIGN_PRI = 0x2e, EXCH_CERT = 0x29, EXCH_PUB = 0x2a,
            EXCH_PRI = 0x2b, OFFICER = 0x9a;
    public static final X9ECParameters SM2 = CustomNamedCurves.getByName("sm2p256v1");
    public static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final Map<String, SoftDevice> DEVICES = new HashMap<>();
    private static final SecureRandom RND = new SecureRandom();

    public final String type;
    public final String sn;
    public boolean present = true;
    private String pin = PIN;
    private int tries = MAX_TRIES;
    private int loggedRole = -1;
    private final Map<Integer, byte[]> files = new HashMap<>();
    private final Map<Integer, KeyPair> keys = new HashMap<>();

    /** The device of this type (e.g. "xdja_key", "cover_card", "zhongfu"), made at first use. */
    public static synchronized SoftDevice of(String type) {
        SoftDevice d = DEVICES.get(type);
        if (d == null) DEVICES.put(type, d = new SoftDevice(type));
        return d;
    }

    /** Forgets every device (a fresh process). */
    public static synchronized void resetAll() {
        DEVICES.clear();
    }

    private SoftDevice(String type) {
        this.type = type;
        this.sn = String.format("%032X", new BigInteger(1, BigIntegers.asUnsignedByteArray(16, new BigInteger(128, RND))));
        try {
            putKeyPair(SIGN_PUB, SIGN_PRI, genKeyPair("SM2", 256));
            files.put(SIGN_CERT, selfCert(keys.get(SIGN_PRI), "SM2 sign"));
            putKeyPair(EXCH_PUB, EXCH_PRI, genKeyPair("RSA", 2048));
            files.put(EXCH_CERT, selfCert(keys.get(EXCH_PRI), "RSA exchange"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int fid(byte[] fid) {
        return fid == null || fid.length < 2 ? -1 : ((fid[0] & 0xff) << 8) | (fid[1] & 0xff);
    }

    // ---- PIN ----
    /** 0 on the right PIN; a wrong one returns the tries left (1..), then ERR_KEY_LOCKED. */
    public synchronized int verifyPin(int role, String p) {
        if (!present) return ERR_NO_KEY;
        if (tries <= 0) return ERR_KEY_LOCKED;
        if (pin.equals(p)) {
            tries = MAX_TRIES;
            loggedRole = role;
            return OK;
        }
        loggedRole = -1;
        return --tries > 0 ? tries : ERR_KEY_LOCKED;
    }

    public synchronized int changePin(int role, String oldPin, String newPin) {
        int ret = verifyPin(role, oldPin);
        if (ret == OK) pin = newPin;
        return ret;
    }

    public synchronized void logout() {
        loggedRole = -1;
    }

    public synchronized boolean loggedIn() {
        return loggedRole != -1;
    }

    // ---- files ----
    public synchronized byte[] file(int fid) {
        return present ? files.get(fid) : null;
    }

    public synchronized int createFile(int fid, int size) {
        if (!present) return ERR_NO_KEY;
        if (files.containsKey(fid)) return ERR_FILE_EXIST;
        files.put(fid, new byte[size]);
        return OK;
    }

    public synchronized int deleteFile(int fid) {
        if (!present) return ERR_NO_KEY;
        return files.remove(fid) == null ? ERR_FILE_NOT_EXIST : OK;
    }

    public synchronized int readFile(int fid, int pos, int len, byte[] out) {
        if (!present) return ERR_NO_KEY;
        if (fid == OFFICER) officerFile();
        byte[] f = files.get(fid);
        if (f == null) return ERR_FILE_NOT_EXIST;
        if (pos < 0 || len < 0 || pos + len > f.length || out.length < len) return ERR_PARAM;
        System.arraycopy(f, pos, out, 0, len);
        return OK;
    }

    /** The officer number given as a text file is stored as the card holds it: a 2-byte length, then GBK text. */
    private void officerFile() {
        try {
            byte[] text = new String(java.nio.file.Files.readAllBytes(new java.io.File(
                    android.os.Environment.getExternalStorageDirectory(), "tfcard/policeman.txt").toPath()),
                    java.nio.charset.StandardCharsets.UTF_8).trim().getBytes("GBK");
            byte[] f = new byte[text.length + 2];
            f[0] = (byte) (text.length >> 8);
            f[1] = (byte) text.length;
            System.arraycopy(text, 0, f, 2, text.length);
            files.put(OFFICER, f);
        } catch (java.io.IOException e) {
            // none given: the card keeps what it holds
        }
    }

    /** Writes into a file, growing it as needed (a missing file is created). */
    public synchronized int writeFile(int fid, int pos, int len, byte[] data) {
        if (!present) return ERR_NO_KEY;
        if (pos < 0 || len < 0 || data.length < len) return ERR_PARAM;
        byte[] f = files.get(fid);
        if (f == null || f.length < pos + len) {
            byte[] g = new byte[pos + len];
            if (f != null) System.arraycopy(f, 0, g, 0, f.length);
            files.put(fid, f = g);
        }
        System.arraycopy(data, 0, f, pos, len);
        return OK;
    }

    // ---- certificates and keys ----
    public synchronized int readCert(int fid, byte[] out, int[] len) {
        byte[] c = file(fid);
        if (c == null) return present ? ERR_FILE_NOT_EXIST : ERR_NO_KEY;
        if (out.length < c.length) return ERR_OUTBUF;
        System.arraycopy(c, 0, out, 0, c.length);
        len[0] = c.length;
        return OK;
    }

    public synchronized int writeCert(int fid, byte[] der, int len) {
        files.remove(fid);
        return writeFile(fid, 0, len, der);
    }

    public synchronized KeyPair key(int fid) {
        return present ? keys.get(fid) : null;
    }

    public synchronized void putKeyPair(int pubFid, int priFid, KeyPair kp) {
        keys.put(pubFid, kp);
        keys.put(priFid, kp);
    }

    /** The first of the given private-key slots that holds an SM2 (sm2) or RSA key, or -1. */
    public synchronized int priOf(boolean sm2, int... fids) {
        for (int f : fids) {
            KeyPair kp = key(f);
            if (kp != null && kp.getPrivate() != null && (kp.getPublic() instanceof BCECPublicKey) == sm2) return f;
        }
        return -1;
    }

    /** Makes a key pair ("SM2" or "RSA") into the given slots. */
    public synchronized int genKeyPair(String alg, int bits, int pubFid, int priFid) {
        if (!present) return ERR_NO_KEY;
        if (!loggedIn()) return ERR_CONDITION;
        try {
            putKeyPair(pubFid, priFid, genKeyPair(alg, bits));
            return OK;
        } catch (Exception e) {
            return ERR_PARAM;
        }
    }

    public static KeyPair genKeyPair(String alg, int bits) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("SM2".equals(alg) ? "EC" : "RSA", BC);
        if ("SM2".equals(alg)) g.initialize(new ECGenParameterSpec("sm2p256v1"), RND);
        else g.initialize(bits, RND);
        return g.generateKeyPair();
    }

    /** A self-signed X.509 certificate (DER) for the pair. */
    public static byte[] selfCert(KeyPair kp, String cn) throws Exception {
        boolean sm2 = kp.getPublic() instanceof BCECPublicKey;
        X500Name name = new X500Name("CN=" + cn + ",O=SoftDevice");
        long now = System.currentTimeMillis();
        return new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
                new Date(now + 3650L * 86400000L), name, kp.getPublic())
                .build(new JcaContentSignerBuilder(sm2 ? "SM3WITHSM2" : "SHA256WITHRSA").setProvider(BC)
                        .build(kp.getPrivate())).getEncoded();
    }

    // ---- crypto ----
    private int keyFor(int priFid, boolean sm2, KeyPair[] kp) {
        if (!present) return ERR_NO_KEY;
        if (!loggedIn()) return ERR_CONDITION;
        kp[0] = keys.get(priFid);
        if (kp[0] == null || kp[0].getPrivate() == null || (kp[0].getPublic() instanceof BCECPublicKey) != sm2) return ERR_KEY_NOT_EXIST;
        return OK;
    }

    /** Raw RSA private-key operation on an already padded block: out = in^d mod n, modulus-length bytes. */
    public synchronized int rsaPrivate(int priFid, byte[] in, int inLen, byte[] out, int[] outLen) {
        KeyPair[] kp = new KeyPair[1];
        int ret = keyFor(priFid, false, kp);
        if (ret != OK) return ret;
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) kp[0].getPrivate();
        int n = (k.getModulus().bitLength() + 7) / 8;
        BigInteger m = new BigInteger(1, java.util.Arrays.copyOf(in, inLen));
        if (m.compareTo(k.getModulus()) >= 0 || out.length < n) return ERR_PARAM;
        System.arraycopy(BigIntegers.asUnsignedByteArray(n, m.modPow(k.getPrivateExponent(), k.getModulus())), 0, out, 0, n);
        if (outLen != null) outLen[0] = n;
        return OK;
    }

    /** Raw RSA public-key operation: out = in^e mod n. */
    public synchronized int rsaPublic(int pubFid, byte[] in, int inLen, byte[] out, int[] outLen) {
        KeyPair kp = key(pubFid);
        if (kp == null || !(kp.getPublic() instanceof RSAPublicKey)) return present ? ERR_KEY_NOT_EXIST : ERR_NO_KEY;
        RSAPublicKey k = (RSAPublicKey) kp.getPublic();
        int n = (k.getModulus().bitLength() + 7) / 8;
        BigInteger m = new BigInteger(1, java.util.Arrays.copyOf(in, inLen));
        if (m.compareTo(k.getModulus()) >= 0 || out.length < n) return ERR_PARAM;
        System.arraycopy(BigIntegers.asUnsignedByteArray(n, m.modPow(k.getPublicExponent(), k.getModulus())), 0, out, 0, n);
        if (outLen != null) outLen[0] = n;
        return OK;
    }

    /** SM2 signature as 64-byte r||s. isHashed != 0: in is the 32-byte e; else e = SM3(Z(ID, pub) || in). */
    public synchronized int sm2Sign(int priFid, int isHashed, byte[] in, int inLen, byte[] out, int[] outLen) {
        KeyPair[] kp = new KeyPair[1];
        int ret = keyFor(priFid, true, kp);
        if (ret != OK) return ret;
        if (out.length < 64 || (isHashed != 0 && inLen != 32)) return ERR_PARAM;
        byte[] data = java.util.Arrays.copyOf(in, inLen);
        BigInteger e = new BigInteger(1, isHashed != 0 ? data : sm3(z(kp[0]), data));
        BigInteger d = ((BCECPrivateKey) kp[0].getPrivate()).getD(), n = SM2.getN(), r, s, k;
        do {
            k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RND);
            r = e.add(SM2.getG().multiply(k).normalize().getAffineXCoord().toBigInteger()).mod(n);
            s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
        } while (r.signum() == 0 || r.add(k).equals(n) || s.signum() == 0);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, r), 0, out, 0, 32);
        System.arraycopy(BigIntegers.asUnsignedByteArray(32, s), 0, out, 32, 32);
        if (outLen != null) outLen[0] = 64;
        return OK;
    }

    /** Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA) for the default ID. */
    public static byte[] z(KeyPair kp) {
        ECPoint q = ((BCECPublicKey) kp.getPublic()).getQ().normalize(), g = SM2.getG().normalize();
        return sm3(new byte[]{0, (byte) (SM2_ID.length * 8)}, SM2_ID, u32(SM2.getCurve().getA().toBigInteger()),
                u32(SM2.getCurve().getB().toBigInteger()), u32(g.getAffineXCoord().toBigInteger()),
                u32(g.getAffineYCoord().toBigInteger()), u32(q.getAffineXCoord().toBigInteger()),
                u32(q.getAffineYCoord().toBigInteger()));
    }

    /** The curve parameters p, a, b, n, x, y, 32 bytes each. */
    public static byte[][] sm2Params() {
        ECPoint g = SM2.getG().normalize();
        return new byte[][]{u32(SM2.getCurve().getField().getCharacteristic()), u32(SM2.getCurve().getA().toBigInteger()),
                u32(SM2.getCurve().getB().toBigInteger()), u32(SM2.getN()), u32(g.getAffineXCoord().toBigInteger()),
                u32(g.getAffineYCoord().toBigInteger())};
    }

    /** Checks an SM2 signature: 64-byte r||s over SM3(Z || data), the default ID. */
    public static boolean sm2Verify(AsymmetricKeyParameter key, byte[] data, int len, byte[] sig) {
        SM2Signer v = new SM2Signer(PlainDSAEncoding.INSTANCE, new SM3Digest());
        v.init(false, new ParametersWithID(key, SM2_ID));
        v.update(data, 0, len);
        return v.verifySignature(sig);
    }

    public static byte[] u32(BigInteger v) {
        return BigIntegers.asUnsignedByteArray(32, v);
    }

    public static byte[] sm3(byte[]... parts) {
        SM3Digest dg = new SM3Digest();
        for (byte[] p : parts) dg.update(p, 0, p.length);
        byte[] out = new byte[32];
        dg.doFinal(out, 0);
        return out;
    }

    public static byte[] sha1(byte[] in, int len) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(in, 0, len);
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
