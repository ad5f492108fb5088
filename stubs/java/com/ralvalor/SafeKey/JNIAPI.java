/*
 * Stand-in (stubs/java) for com.ralvalor.SafeKey.JNIAPI, the XDJA SafeKey SDK's JNI face of the TF security card
 * (libsafekey). Only the members the app calls, on the shared software key SoftDevice.of("xdja_key"): real PIN checks,
 * SHA-1, raw RSA and file reads. SM1 (an unpublished cipher) is played by SM4 (ECB, or CBC with an iv) under a card key
 * per key id; flag 0 encrypts, else decrypts. A handle is valid from OpenDev (or SolvaBex.OpenSTFCard) to its close.
 */
package com.ralvalor.SafeKey;

import com.ralvalor.stub.SoftDevice;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class JNIAPI {
    public static final String CARD = "xdja_key";
    public static final int NO_HANDLE = -1;
    private static final Set<Integer> OPEN = new HashSet<>();
    private static int last = 0;

    /** Opens the TF card: handle[0] = a new non-zero handle, or XKR_NO_KEY when no card is in. */
    public static synchronized int open(int[] handle) {
        if (!SoftDevice.of(CARD).present) return SoftDevice.ERR_NO_KEY;
        OPEN.add(handle[0] = ++last);
        return 0;
    }

    public static synchronized int close(int handle) {
        return OPEN.remove(handle) ? 0 : NO_HANDLE;
    }

    /** The card behind an open handle, else null. */
    public static synchronized SoftDevice card(int handle) {
        return OPEN.contains(handle) ? SoftDevice.of(CARD) : null;
    }

    public int OpenDev(int[] handle) {
        return open(handle);
    }

    public int CloseDev(int handle) {
        return close(handle);
    }

    public int GetVersion(byte[] version, int[] len) {
        byte[] v = "SoftDevice JNIAPI 1.0".getBytes();
        System.arraycopy(v, 0, version, 0, len[0] = v.length);
        return 0;
    }

    public int VerifyPIN(int handle, int role, byte[] pin, int len) {
        SoftDevice d = card(handle);
        return d == null ? NO_HANDLE : d.verifyPin(role, new String(pin, 0, len));
    }

    public int ReadFile(int handle, byte[] fid, int pos, int len, byte[] out) {
        SoftDevice d = card(handle);
        return d == null ? NO_HANDLE : d.readFile(SoftDevice.fid(fid), pos, len, out);
    }

    public int SHA1(int handle, byte[] in, int inLen, byte[] out) {
        if (card(handle) == null) return NO_HANDLE;
        System.arraycopy(SoftDevice.sha1(in, inLen), 0, out, 0, 20);
        return 0;
    }

    public int RSAPriKeyCalc(int handle, byte[] prifid, byte[] in, int inLen, byte[] out, int[] outLen) {
        SoftDevice d = card(handle);
        return d == null ? NO_HANDLE : d.rsaPrivate(SoftDevice.fid(prifid), in, inLen, out, outLen);
    }

    public int SM1(int handle, byte[] in, int inLen, int flag, byte[] out, byte kid, byte[] iv) {
        SoftDevice d = card(handle);
        if (d == null) return NO_HANDLE;
        if (!d.present) return SoftDevice.ERR_NO_KEY;
        if (!d.loggedIn()) return SoftDevice.ERR_CONDITION;
        if ((iv != null && iv.length < 16) || in == null || inLen <= 0 || inLen % 16 != 0 || in.length < inLen || out.length < inLen) return SoftDevice.ERR_PARAM;
        KeyParameter key = new KeyParameter(Arrays.copyOf(SoftDevice.sm3(d.key(SoftDevice.SIGN_PRI).getPrivate().getEncoded(),
                new byte[]{kid}), 16));
        BufferedBlockCipher c = iv == null ? new BufferedBlockCipher(new SM4Engine())
                : new BufferedBlockCipher(new CBCBlockCipher(new SM4Engine()));
        c.init(flag == 0, iv == null ? key : new ParametersWithIV(key, iv, 0, 16));
        c.processBytes(in, 0, inLen, out, 0);
        return 0;
    }
}
