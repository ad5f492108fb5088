/* Stand-in for the Zhongfu Bluetooth-key SDK com.zf.msmart.SmartCTCAPI (SKF-style API): the members ZhongfuWrapper
 * calls, working on the shared software key SoftDevice.of("zhongfu"). One application and one container per device;
 * the container's sign certificate is the SM2 one, the other the RSA one. ECC signatures come as r, s (32 bytes each). */
package com.zf.msmart;

import com.ralvalor.stub.SoftDevice;

public class SmartCTCAPI {
    public static final String DEVICE = "zhongfu";
    public static final long OK = 0, FAIL = 0x0A000001L, BAD_HANDLE = 0x0A000005L, REMOVED = 0x0A000023L,
            PIN_INCORRECT = 0x0A000024L, PIN_LOCKED = 0x0A000025L, NOT_LOGGED_IN = 0x0A00002DL;
    static final long DEV = 0x100, APP = 0x200, CON = 0x300;

    public static class DEVICEINFO {
        public byte[] SerialNumber = new byte[32];
    }

    public static class ECCSIGNATUREBLOB {
        public byte[] r = new byte[32], s = new byte[32];
    }

    private static long code(int ret) {
        return ret == 0 ? OK : ret == SoftDevice.ERR_NO_KEY ? REMOVED : ret == SoftDevice.ERR_CONDITION ? NOT_LOGGED_IN : FAIL;
    }

    private static SoftDevice dev(long h, long want) {
        SoftDevice d = SoftDevice.of(DEVICE);
        return h == want && d.present ? d : null;
    }

    /**
     * The device name is ignored in this stub, which hands out the fixed handle DEV whenever the
     * shared key is present, while an SKF device connection opens only the device of that name.
     */
    public long SKF_ConnectDev(byte[] name, long[] hDev) {
        if (!SoftDevice.of(DEVICE).present) return REMOVED;
        hDev[0] = DEV;
        return OK;
    }

    public long SKF_DisConnectDev(long hDev) {
        return dev(hDev, DEV) == null ? BAD_HANDLE : OK;
    }

    /**
     * Any application name opens the one application in this stub, unlike an SKF device, which
     * fails for an application it does not hold.
     */
    public long SKF_OpenApplication(long hDev, byte[] app, long[] hApp) {
        if (dev(hDev, DEV) == null) return BAD_HANDLE;
        hApp[0] = APP;
        return OK;
    }

    /**
     * In the same way, any container name opens the one container here.
     */
    public long SKF_OpenContainer(long hApp, byte[] con, long[] hCon) {
        if (dev(hApp, APP) == null) return BAD_HANDLE;
        hCon[0] = CON;
        return OK;
    }

    public long SKF_GetDevInfo(long hDev, DEVICEINFO info) {
        SoftDevice d = dev(hDev, DEV);
        if (d == null) return BAD_HANDLE;
        info.SerialNumber = d.sn.getBytes();
        return OK;
    }

    public long SKF_VerifyPIN(long hApp, int pinType, byte[] pin, long[] retry) {
        SoftDevice d = dev(hApp, APP);
        if (d == null) return BAD_HANDLE;
        int ret = d.verifyPin(pinType, new String(pin));
        retry[0] = ret > 0 ? ret : 0;
        return ret == 0 ? OK : ret > 0 ? PIN_INCORRECT : ret == SoftDevice.ERR_KEY_LOCKED ? PIN_LOCKED : code(ret);
    }

    public long SKF_ExportCertificate(long hCon, boolean sign, byte[] cert, long[] len) {
        SoftDevice d = dev(hCon, CON);
        if (d == null) return BAD_HANDLE;
        int[] l = new int[1];
        int ret = d.readCert(sign ? SoftDevice.SIGN_CERT : SoftDevice.EXCH_CERT, cert, l);
        len[0] = l[0];
        return code(ret);
    }

    public long SKF_ImportCertificate(long hCon, boolean sign, byte[] cert, long len) {
        SoftDevice d = dev(hCon, CON);
        return d == null ? BAD_HANDLE : code(d.writeCert(sign ? SoftDevice.SIGN_CERT : SoftDevice.EXCH_CERT, cert, (int) len));
    }

    /** PKCS#1 v1.5 (type 1) signature of the given data (normally a DigestInfo) with the container's RSA key. */
    public long SKF_RSASignData(long hCon, byte[] in, long inLen, byte[] out, long[] outLen) {
        SoftDevice d = dev(hCon, CON);
        if (d == null) return BAD_HANDLE;
        int pri = d.priOf(false, SoftDevice.SIGN_PRI, SoftDevice.EXCH_PRI);
        if (pri < 0) return FAIL;
        int k = (((java.security.interfaces.RSAKey) d.key(pri).getPrivate()).getModulus().bitLength() + 7) / 8;
        if (inLen > k - 11) return FAIL;
        byte[] block = new byte[k];
        block[1] = 1;
        java.util.Arrays.fill(block, 2, k - (int) inLen - 1, (byte) 0xff);
        System.arraycopy(in, 0, block, k - (int) inLen, (int) inLen);
        int[] l = new int[1];
        int ret = d.rsaPrivate(pri, block, k, out, l);
        outLen[0] = l[0];
        return code(ret);
    }

    /** SM2 signature of a 32-byte digest (already hashed with Z) with the container's SM2 key. */
    public long SKF_ECCSignData(long hCon, byte[] in, long inLen, ECCSIGNATUREBLOB sig) {
        SoftDevice d = dev(hCon, CON);
        if (d == null) return BAD_HANDLE;
        byte[] rs = new byte[64];
        int ret = d.sm2Sign(d.priOf(true, SoftDevice.SIGN_PRI, SoftDevice.EXCH_PRI), 1, in, (int) inLen, rs, null);
        if (ret == 0) {
            System.arraycopy(rs, 0, sig.r, 0, 32);
            System.arraycopy(rs, 32, sig.s, 0, 32);
        }
        return code(ret);
    }
}
