/* Stand-in for the cover-card SDK com.ralvalor.tmc.TMCAPI (SIM "cover card" secure element over OMAPI): the members
 * CoverCardWrapper calls, working on the shared software key SoftDevice.of("cover_card"). The SE service "opens" with a
 * callback posted to the main looper; with the card absent the OTI type is "Not Support". */
package com.ralvalor.tmc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralvalor.SafeKey.XDJA_DEVINFO;
import com.ralvalor.SafeKey.XDJA_FILE;
import com.ralvalor.SafeKey.XDJA_RSA_PUBKEY;
import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.SafeKey.XDJA_SM2_PUBKEY;
import com.ralvalor.stub.SoftDevice;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.util.BigIntegers;

import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;

import static com.ralvalor.stub.SoftDevice.fid;

public class TMCAPI {
    public static final String DEVICE = "cover_card";
    static final int NOT_OPEN = -1, NOT_SUPPORT = -98;

    public interface TMCAPICallBack {
        void isSupported(boolean supported);
    }

    private boolean open;

    private SoftDevice dev() {
        return open ? SoftDevice.of(DEVICE) : null;
    }

    public int OpenSEService(Context ctx, final TMCAPICallBack cb) {
        open = SoftDevice.of(DEVICE).present;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                cb.isSupported(open);
            }
        });
        return 0;
    }

    public int CloseSEService() {
        open = false;
        return 0;
    }

    public void SetLogFlag(boolean on) {
    }

    public String GetOtiType() {
        return open && SoftDevice.of(DEVICE).present ? "SIMKEY" : "Not Support";
    }

    public int GetDevInfo(XDJA_DEVINFO info) {
        SoftDevice d = dev();
        if (d == null) return NOT_OPEN;
        if (!d.present) return SoftDevice.ERR_NO_KEY;
        System.arraycopy(d.sn.getBytes(), 0, info.cardid, 0, 32);
        return 0;
    }

    public int GenRandom(int len, byte[] out) {
        if (dev() == null) return NOT_OPEN;
        byte[] r = new byte[len];
        new SecureRandom().nextBytes(r);
        System.arraycopy(r, 0, out, 0, len);
        return 0;
    }

    public int VerifyPIN(int role, byte[] pin, int len) {
        return dev() == null ? NOT_OPEN : dev().verifyPin(role, new String(pin, 0, len));
    }

    public int ChangePIN(int role, byte[] oldPin, int oldLen, byte[] newPin, int newLen) {
        return dev() == null ? NOT_OPEN : dev().changePin(role, new String(oldPin, 0, oldLen), new String(newPin, 0, newLen));
    }

    public int CreateFile(XDJA_FILE f) {
        return dev() == null ? NOT_OPEN : dev().createFile(fid(f.id), f.room);
    }

    public int WriteFile(byte[] fid, int pos, int len, byte[] data) {
        return dev() == null ? NOT_OPEN : dev().writeFile(fid(fid), pos, len, data);
    }

    public int ReadFile(byte[] fid, int pos, int len, byte[] out) {
        return dev() == null ? NOT_OPEN : dev().readFile(fid(fid), pos, len, out);
    }

    public int ReadCert(byte[] fid, byte[] cert, int[] len) {
        return dev() == null ? NOT_OPEN : dev().readCert(fid(fid), cert, len);
    }

    public int WriteCert(byte[] fid, byte[] cert, int len) {
        return dev() == null ? NOT_OPEN : dev().writeCert(fid(fid), cert, len);
    }

    public int GenRSAKeyPair(int bits, byte[] pubfid, byte[] prifid) {
        return dev() == null ? NOT_OPEN : dev().genKeyPair("RSA", bits, fid(pubfid), fid(prifid));
    }

    public int GenSM2KeyPair(byte[] pubfid, byte[] prifid) {
        return dev() == null ? NOT_OPEN : dev().genKeyPair("SM2", 256, fid(pubfid), fid(prifid));
    }

    public int ReadRsaPubKey(byte[] fid, XDJA_RSA_PUBKEY pk) {
        KeyPair kp = dev() == null ? null : dev().key(fid(fid));
        if (kp == null || !(kp.getPublic() instanceof RSAPublicKey)) return dev() == null ? NOT_OPEN : SoftDevice.ERR_KEY_NOT_EXIST;
        RSAPublicKey k = (RSAPublicKey) kp.getPublic();
        pk.bits = k.getModulus().bitLength();
        pk.m = BigIntegers.asUnsignedByteArray(k.getModulus());
        pk.e = BigIntegers.asUnsignedByteArray(4, k.getPublicExponent());
        return 0;
    }

    public int ReadSm2PubKey(byte[] fid, XDJA_SM2_PUBKEY pk) {
        KeyPair kp = dev() == null ? null : dev().key(fid(fid));
        if (kp == null || !(kp.getPublic() instanceof BCECPublicKey)) return dev() == null ? NOT_OPEN : SoftDevice.ERR_KEY_NOT_EXIST;
        org.bouncycastle.math.ec.ECPoint q = ((BCECPublicKey) kp.getPublic()).getQ().normalize();
        pk.x = SoftDevice.u32(q.getAffineXCoord().toBigInteger());
        pk.y = SoftDevice.u32(q.getAffineYCoord().toBigInteger());
        return 0;
    }

    public int RSAPriKeyCalc(byte[] fid, int bits, byte[] in, int inLen, byte[] out, int[] outLen) {
        return dev() == null ? NOT_OPEN : dev().rsaPrivate(fid(fid), in, inLen, out, outLen);
    }

    public int RSAPubKeyCalc(byte[] fid, int bits, byte[] in, int inLen, byte[] out, int[] outLen) {
        return dev() == null ? NOT_OPEN : dev().rsaPublic(fid(fid), in, inLen, out, outLen);
    }

    /** needHash 1: in is the message (signed with Z of the default ID); 0: in is the 32-byte digest. */
    public int SM2Sign(byte[] pubfid, byte[] prifid, int needHash, byte[] in, int inLen, byte[] sig, int[] sigLen) {
        return dev() == null ? NOT_OPEN : dev().sm2Sign(fid(prifid), needHash == 0 ? 1 : 0, in, inLen, sig, sigLen);
    }

    public int GetSM2Param(XDJA_SM2_PARAM p) {
        if (dev() == null) return NOT_OPEN;
        byte[][] v = SoftDevice.sm2Params();
        byte[][] f = {p.p, p.a, p.b, p.n, p.x, p.y};
        for (int i = 0; i < 6; i++) System.arraycopy(v[i], 0, f[i], 0, 32);
        return 0;
    }

    public int GetSM2Id(byte[] id, int[] len) {
        if (dev() == null) return NOT_OPEN;
        System.arraycopy(SoftDevice.SM2_ID, 0, id, 0, SoftDevice.SM2_ID.length);
        len[0] = SoftDevice.SM2_ID.length;
        return 0;
    }

    // Not offered by this stand-in (no caller in the app's jobs): the card answers "not supported".
    public int WriteRsaPubKey(byte[] fid, XDJA_RSA_PUBKEY pk) { return NOT_SUPPORT; }
    public int WriteSm2PubKey(byte[] fid, XDJA_SM2_PUBKEY pk) { return NOT_SUPPORT; }
    public int RSASign(byte[] fid, int bits, int type, byte[] in, int inLen, byte[] sig, int[] sigLen) { return NOT_SUPPORT; }
    public int RSASignVerify(byte[] fid, int bits, int type, byte[] in, int inLen, byte[] sig, int sigLen) { return NOT_SUPPORT; }
    public int SetSM2Param(XDJA_SM2_PARAM p) { return NOT_SUPPORT; }
    public int SetSM2Id(byte[] id, int len) { return NOT_SUPPORT; }
    public int SM2Encrypt(byte[] fid, byte[] in, int inLen, byte[] out, int[] outLen) { return NOT_SUPPORT; }
    public int SM2Decrypt(byte[] fid, byte[] in, int inLen, byte[] out, int[] outLen) { return NOT_SUPPORT; }
    public int SM2SignVerify(byte[] pubfid, int type, byte[] in, int inLen, byte[] sig, int sigLen) { return NOT_SUPPORT; }
}
