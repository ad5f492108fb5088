/*
 * Stand-in (Robolectric shadow, test scope) for the native key manager behind com.ralvalor.key.KeyWrapper (libkey_mgr,
 * key_jni and the per-device driver libraries). It plays the drivers: sysInit enumerates one device per enabled key
 * flag that is there, and the key operations go to that device. XDJA, Longmai, Sanwei and Koal keys are the shared
 * software keys SoftDevice.of(driver); the cover card, Zhongfu and provider drivers call the app's own Java faces
 * (CoverCardWrapper, ZhongfuWrapper, ContentProviderKey), as the native drivers do through JNI. While a provider-driver
 * call is in flight, key calls come from the app serving it (another process, with its own key manager on its TF card).
 */
package com.ralvalor.stub;

import com.ralvalor.SafeKey.XDJA_SM2_PARAM;
import com.ralvalor.key.KeyDevInfo;
import com.ralvalor.key.KeyWrapper;
import com.ralvalor.key.contentprovider.ContentProviderKey;
import com.ralvalor.key.covercard.CoverCardWrapper;
import com.ralvalor.key.koal.KoalCfg;
import com.ralvalor.key.longmai.LongmaiCfg;
import com.ralvalor.key.xdjakey.XdjaKeyCfg;
import com.ralvalor.key.zhongfu.ZhongfuCfg;
import com.ralvalor.key.zhongfu.ZhongfuWrapper;
import com.ralvalor.safeclient.event.EventManager;
import com.solvabex.SolvaBexError;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ralvalor.key.KeyWrapper.*;

@Implements(value = KeyWrapper.class, isInAndroidSdk = false)
public class ShadowKeyWrapper {
    public static final String ZHONGFU_DRIVER = "zhongfu_key";
    static final int NO_HANDLE = SolvaBexError.XKR_NO_HANDLE, NOT_SUPPORT = SolvaBexError.XKR_NOT_SUPPORT;
    static final int[] FLAGS = {XDJA_KEY, ZHONGFU_KEY, COVER_KEY, CHIP_MANAGER_KEY, CONTENT_PROVIDER_KEY, LONGMAI_KEY,
            SANWEI_KEY, KOAL_KEY};
    static final String[] DRIVERS = {XDJA_KEY_DRIVER_NAME, ZHONGFU_DRIVER, COVER_KEY_DRIVER_NAME, CHIP_MANAGER_DRIVER_NAME,
            PROVIDER_DRIVER_NAME, LONGMAI_DRIVER_NAME, SANWEI_DRIVER_NAME, KOAL_DRIVER_NAME};
    static final int[] TYPES = {KEY_TYPE_TF, KEY_TYPE_BLUETOOTH, KEY_TYPE_SIM, KEY_TYPE_CHIP, KEY_TYPE_SOFT, KEY_TYPE_TF,
            KEY_TYPE_USBKEY, KEY_TYPE_USBKEY};

    private static volatile XdjaKeyCfg xdja;
    private static volatile ZhongfuCfg zhongfu;
    private static volatile List<KeyDevInfo> devices = new ArrayList<>();
    private static volatile int current = -1;
    private static final java.util.concurrent.atomic.AtomicInteger serving = new java.util.concurrent.atomic.AtomicInteger();

    private static int viaProvider(java.util.function.IntSupplier call) {
        serving.incrementAndGet();
        try {
            return call.getAsInt();
        } finally {
            serving.decrementAndGet();
        }
    }

    /** A fresh process for every test: as restart(), and new software keys. */
    public static void reset() {
        restart();
        SoftDevice.resetAll();
    }

    /** The app's next process: no configuration, no devices found, new key singletons; the key devices keep what they hold. */
    public static void restart() {
        xdja = null;
        zhongfu = null;
        devices = new ArrayList<>();
        current = -1;
        KeyWrapper kw = ReflectionHelpers.getStaticField(KeyWrapper.class, "instance");
        if (kw != null) ((android.os.HandlerThread) ReflectionHelpers.getField(kw, "handlerThread")).quit();
        ReflectionHelpers.setStaticField(KeyWrapper.class, "instance", null);
        ReflectionHelpers.setStaticField(KeyWrapper.class, "currentIndex", -1);
        ReflectionHelpers.setStaticField(CoverCardWrapper.class, "coverCardWrapper", null);
        ReflectionHelpers.setStaticField(CoverCardWrapper.class, "coverCard", null);
        ReflectionHelpers.setStaticField(ContentProviderKey.class, "instance", null);
        ReflectionHelpers.setStaticField(ZhongfuWrapper.class, "instance", null);
        for (String f : new String[]{"simListeners", "sdCardListeners"})
            ((List<?>) ReflectionHelpers.getField(EventManager.getInstance(), f)).clear();
    }

    @Implementation
    protected int configXdjaKey(XdjaKeyCfg cfg) {
        xdja = cfg;
        return 0;
    }

    @Implementation
    protected int configZhongfuKey(ZhongfuCfg cfg) {
        zhongfu = cfg;
        return 0;
    }

    @Implementation
    protected int configLongmaiKey(LongmaiCfg cfg) {
        return cfg == null ? SolvaBexError.XKR_INVALID_PARA : 0;
    }

    @Implementation
    protected int configKoalKey(KoalCfg cfg) {
        return cfg == null ? SolvaBexError.XKR_INVALID_PARA : 0;
    }

    /** Finds, for each flag bit, the device that is there. */
    @Implementation
    protected int sysInit(int keyFlag) {
        List<KeyDevInfo> found = new ArrayList<>();
        current = -1;
        for (int i = 0; i < FLAGS.length; i++) {
            if ((keyFlag & FLAGS[i]) == 0 || !present(DRIVERS[i])) continue;
            KeyDevInfo info = new KeyDevInfo();
            info.driver = DRIVERS[i];
            info.type = TYPES[i];
            info.name = DRIVERS[i];
            found.add(info);
        }
        devices = found;
        return 0;
    }

    private static boolean present(String driver) {
        switch (driver) {
            case COVER_KEY_DRIVER_NAME:
                return CoverCardWrapper.getInstance().checkDevice();
            case PROVIDER_DRIVER_NAME:
                return ContentProviderKey.getInstance().checkProvider();
            case ZHONGFU_DRIVER:
                return zhongfu != null && zhongfu.getDevMac() != null
                        && ZhongfuWrapper.getInstance().connect(zhongfu.getDevMac(), new long[1]) == 0;
            case CHIP_MANAGER_DRIVER_NAME:
                return false; // the chip-manager app is not on this device
            default:
                return SoftDevice.of(driver).present;
        }
    }

    /** Looks again at the current device; when it is gone, tells the key listeners (hot-plug). */
    @Implementation
    protected int refreshDevice() {
        List<KeyDevInfo> list = devices;
        int cur = current;
        if (cur >= 0 && cur < list.size() && !present(list.get(cur).driver)) {
            KeyWrapper.getInstance().notifyKeyRemoved(list.get(cur).type, list.get(cur).cardId);
        }
        return 0;
    }

    @Implementation
    protected int sysDestroy() {
        devices = new ArrayList<>();
        current = -1;
        return 0;
    }

    @Implementation
    protected int getDevCount() {
        return devices.size();
    }

    @Implementation
    protected int getDevInfo(int index, KeyDevInfo out) {
        List<KeyDevInfo> list = devices;
        if (index < 0 || index >= list.size()) return NO_HANDLE;
        KeyDevInfo d = list.get(index);
        out.driver = d.driver;
        out.type = d.type;
        out.name = d.name;
        out.cardId = d.cardId;
        return 0;
    }

    @Implementation
    protected int setCurrentDevIndex(int index) {
        if (index < 0 || index >= devices.size()) return NO_HANDLE;
        current = index;
        return 0;
    }

    @Implementation
    protected int getCurrentDevIndex() {
        return current;
    }

    @Implementation
    protected int getKeyInstance(int index, long[] handle) {
        if (index < 0 || index >= devices.size()) return NO_HANDLE;
        handle[0] = index + 1;
        return 0;
    }

    @Implementation
    protected int keyOpen(long handle) {
        return driver(handle) == null ? NO_HANDLE : 0;
    }

    @Implementation
    protected int keyClose(long handle) {
        return 0;
    }

    // ---- the device behind a handle ----
    private static String driver(long handle) {
        if (serving.get() > 0) return XDJA_KEY_DRIVER_NAME;
        List<KeyDevInfo> list = devices;
        return handle >= 1 && handle <= list.size() && handle == current + 1 ? list.get((int) handle - 1).driver : null;
    }

    private static int role() {
        return xdja == null || xdja.getRole() == 0 ? 1 : xdja.getRole();
    }

    private static int fid(byte[] cfgId, int dflt) {
        int f = cfgId == null ? 0 : SoftDevice.fid(cfgId);
        return f <= 0 ? dflt : f;
    }

    private static int signCert() {
        return fid(xdja == null ? null : xdja.getSignCertId(), SoftDevice.SIGN_CERT);
    }

    private static byte[] fid2(int f) {
        return new byte[]{(byte) (f >> 8), (byte) f};
    }

    /** The configured sign private key, else the exchange one, that holds a key of the wanted kind. */
    private static int pri(SoftDevice d, boolean sm2) {
        return d.priOf(sm2, fid(xdja == null ? null : xdja.getSignPrikeyId(), SoftDevice.SIGN_PRI),
                fid(xdja == null ? null : xdja.getExchPrikeyId(), SoftDevice.EXCH_PRI));
    }

    private static int pubOf(int pri) {
        return pri == fid(xdja == null ? null : xdja.getExchPrikeyId(), SoftDevice.EXCH_PRI)
                ? fid(xdja == null ? null : xdja.getExchPubkeyId(), SoftDevice.EXCH_PUB)
                : fid(xdja == null ? null : xdja.getSignPubkeyId(), SoftDevice.SIGN_PUB);
    }

    private static long[] zfHandle(int level) {
        long[] h = new long[1];
        ZhongfuWrapper z = ZhongfuWrapper.getInstance();
        String mac = zhongfu.getDevMac(), app = zhongfu.getAppName(), con = zhongfu.getContainerName();
        long ret = level == 0 ? z.connect(mac, h) : level == 1 ? z.openApp(mac, app, h) : z.openContainer(mac, app, con, h);
        return ret == 0 ? h : null;
    }

    @Implementation
    protected int keyVerifyPin(long handle, String pin) {
        String drv = driver(handle);
        if (drv == null) return NO_HANDLE;
        switch (drv) {
            case COVER_KEY_DRIVER_NAME:
                return CoverCardWrapper.getInstance().verifyPIN(role(), pin.getBytes(), pin.length());
            case PROVIDER_DRIVER_NAME:
                return viaProvider(() -> ContentProviderKey.getInstance().verifyPIN(role(), pin.getBytes()));
            case ZHONGFU_DRIVER:
                long[] app = zfHandle(1);
                return app == null ? NO_HANDLE : (int) ZhongfuWrapper.getInstance().verifyPIN(app[0], pin);
            default:
                return SoftDevice.of(drv).verifyPin(role(), pin);
        }
    }

    @Implementation
    protected int keyReadSignCert(long handle, byte[] cert, int[] length) {
        String drv = driver(handle);
        if (drv == null) return NO_HANDLE;
        switch (drv) {
            case COVER_KEY_DRIVER_NAME:
                return CoverCardWrapper.getInstance().readCert(fid2(signCert()), cert, length);
            case PROVIDER_DRIVER_NAME:
                return viaProvider(() -> ContentProviderKey.getInstance().readSignCert(cert, length));
            case ZHONGFU_DRIVER:
                long[] con = zfHandle(2), len = new long[1];
                if (con == null) return NO_HANDLE;
                int ret = (int) ZhongfuWrapper.getInstance().readCert(con[0], true, cert, len);
                length[0] = (int) len[0];
                return ret;
            default:
                return SoftDevice.of(drv).readCert(signCert(), cert, length);
        }
    }

    @Implementation
    protected int keyGetSN(long handle, byte[] sn, int[] length) {
        String drv = driver(handle);
        if (drv == null) return NO_HANDLE;
        switch (drv) {
            case COVER_KEY_DRIVER_NAME:
                return CoverCardWrapper.getInstance().getCardID(sn, length);
            case PROVIDER_DRIVER_NAME:
                return viaProvider(() -> ContentProviderKey.getInstance().getCardID(sn, length));
            case ZHONGFU_DRIVER:
                long[] dev = zfHandle(0);
                String id = dev == null ? null : ZhongfuWrapper.getInstance().getCardId(dev[0]);
                if (id == null) return NO_HANDLE;
                return copy(id.getBytes(), sn, length);
            default:
                SoftDevice d = SoftDevice.of(drv);
                return d.present ? copy(d.sn.getBytes(), sn, length) : SoftDevice.ERR_NO_KEY;
        }
    }

    private static int copy(byte[] src, byte[] out, int[] len) {
        if (out.length < src.length) return SolvaBexError.XKR_OUTBUF_SIZE;
        System.arraycopy(src, 0, out, 0, src.length);
        len[0] = src.length;
        return 0;
    }

    @Implementation
    protected int keyRSAPrikeyCalc(long handle, int bits, byte[] in, int inLen, byte[] out, int[] outLen) {
        String drv = driver(handle);
        if (drv == null) return NO_HANDLE;
        switch (drv) {
            case COVER_KEY_DRIVER_NAME:
                return CoverCardWrapper.getInstance().RSAPrikeyCalc(fid2(pri(SoftDevice.of(TMC), false)), bits, in, inLen, out, outLen);
            case PROVIDER_DRIVER_NAME:
                return viaProvider(() -> ContentProviderKey.getInstance().RSAPrikeyCalc(bits, in, inLen, out, outLen));
            case ZHONGFU_DRIVER:
                return NOT_SUPPORT; // an SKF key only signs, it has no raw private-key operation
            default:
                SoftDevice d = SoftDevice.of(drv);
                return d.rsaPrivate(pri(d, false), in, inLen, out, outLen);
        }
    }

    static final String TMC = com.ralvalor.tmc.TMCAPI.DEVICE;

    @Implementation
    protected int keySM2Sign(long handle, int isHashed, byte[] in, int inLen, byte[] out, int[] outLen) {
        String drv = driver(handle);
        if (drv == null) return NO_HANDLE;
        switch (drv) {
            case COVER_KEY_DRIVER_NAME:
                int p = pri(SoftDevice.of(TMC), true);
                return CoverCardWrapper.getInstance().SM2Sign(fid2(pubOf(p)), fid2(p), isHashed, in, inLen, out, outLen);
            case PROVIDER_DRIVER_NAME:
                return viaProvider(() -> ContentProviderKey.getInstance().SM2Sign(isHashed, in, inLen, out, outLen));
            case ZHONGFU_DRIVER:
                long[] con = zfHandle(2), len = new long[1];
                if (con == null) return NO_HANDLE;
                byte[] e = Arrays.copyOf(in, inLen);
                if (isHashed == 0) {
                    byte[] cert = new byte[4096];
                    int ret = (int) ZhongfuWrapper.getInstance().readCert(con[0], true, cert, len);
                    if (ret != 0) return ret;
                    try {
                        e = SoftDevice.sm3(SoftDevice.z(new KeyPair(CertificateFactory.getInstance("X.509", SoftDevice.BC)
                                .generateCertificate(new ByteArrayInputStream(cert, 0, (int) len[0])).getPublicKey(), null)), e);
                    } catch (Exception ex) {
                        return SolvaBexError.XKR_BAD_CERT;
                    }
                }
                int ret = (int) ZhongfuWrapper.getInstance().sm2Sign(con[0], e, e.length, out, len);
                outLen[0] = (int) len[0];
                return ret;
            default:
                SoftDevice d = SoftDevice.of(drv);
                return d.sm2Sign(pri(d, true), isHashed, in, inLen, out, outLen);
        }
    }

    @Implementation
    protected int keyGetSM2Param(long handle, XDJA_SM2_PARAM p) {
        String drv = driver(handle);
        if (drv == null) return NO_HANDLE;
        if (COVER_KEY_DRIVER_NAME.equals(drv)) return CoverCardWrapper.getInstance().getSM2Param(p);
        if (PROVIDER_DRIVER_NAME.equals(drv)) return viaProvider(() -> ContentProviderKey.getInstance().getSM2Param(p));
        byte[][] v = SoftDevice.sm2Params();
        byte[][] f = {p.p, p.a, p.b, p.n, p.x, p.y};
        for (int i = 0; i < 6; i++) System.arraycopy(v[i], 0, f[i], 0, 32);
        return 0;
    }

    @Implementation
    protected int keyGetSM2Id(long handle, byte[] id, int[] length) {
        String drv = driver(handle);
        if (drv == null) return NO_HANDLE;
        if (COVER_KEY_DRIVER_NAME.equals(drv)) return CoverCardWrapper.getInstance().getSM2ID(id, length);
        if (PROVIDER_DRIVER_NAME.equals(drv)) return viaProvider(() -> ContentProviderKey.getInstance().getSM2ID(id, length));
        return copy(SoftDevice.SM2_ID, id, length);
    }

    @Implementation
    protected String keyGetError(int error) {
        return SolvaBexError.getErrorInfo(RuntimeEnvironment.getApplication(), error);
    }

    // ---- XDJA file-id variants: the XDJA key and the cover card (an XDJA card) take them ----
    @Implementation
    protected int xdjaKeyReadCert(long handle, byte[] fid, byte[] cert, int[] length) {
        String drv = driver(handle);
        if (drv == null) return NO_HANDLE;
        if (COVER_KEY_DRIVER_NAME.equals(drv)) return CoverCardWrapper.getInstance().readCert(fid, cert, length);
        return XDJA_KEY_DRIVER_NAME.equals(drv) ? SoftDevice.of(drv).readCert(SoftDevice.fid(fid), cert, length) : NOT_SUPPORT;
    }

    @Implementation
    protected int xdjaKeyVerifyPin(long handle, String pin, int role) {
        String drv = driver(handle);
        if (drv == null) return NO_HANDLE;
        if (COVER_KEY_DRIVER_NAME.equals(drv)) return CoverCardWrapper.getInstance().verifyPIN(role, pin.getBytes(), pin.length());
        return XDJA_KEY_DRIVER_NAME.equals(drv) ? SoftDevice.of(drv).verifyPin(role, pin) : NOT_SUPPORT;
    }

    @Implementation
    protected int xdjaKeyRSAPrikeyCalc(long handle, byte[] prifid, byte[] in, int inLen, byte[] out, int[] outLen) {
        String drv = driver(handle);
        if (drv == null) return NO_HANDLE;
        if (COVER_KEY_DRIVER_NAME.equals(drv))
            return CoverCardWrapper.getInstance().RSAPrikeyCalc(prifid, inLen * 8, in, inLen, out, outLen);
        return XDJA_KEY_DRIVER_NAME.equals(drv)
                ? SoftDevice.of(drv).rsaPrivate(SoftDevice.fid(prifid), in, inLen, out, outLen) : NOT_SUPPORT;
    }

    @Implementation
    protected int xdjaKeySM2Sign(long handle, byte[] pubFid, byte[] priFid, int isHashed, byte[] in, int inLen,
                                 byte[] out, int[] outLen) {
        String drv = driver(handle);
        if (drv == null) return NO_HANDLE;
        if (COVER_KEY_DRIVER_NAME.equals(drv))
            return CoverCardWrapper.getInstance().SM2Sign(pubFid, priFid, isHashed, in, inLen, out, outLen);
        return XDJA_KEY_DRIVER_NAME.equals(drv)
                ? SoftDevice.of(drv).sm2Sign(SoftDevice.fid(priFid), isHashed, in, inLen, out, outLen) : NOT_SUPPORT;
    }

    @Implementation
    protected int xdjaKeyReadFile(long handle, byte[] fid, int pos, int len, byte[] out) {
        String drv = driver(handle);
        if (drv == null) return NO_HANDLE;
        if (COVER_KEY_DRIVER_NAME.equals(drv)) return CoverCardWrapper.getInstance().readFile(fid, pos, len, out);
        return XDJA_KEY_DRIVER_NAME.equals(drv) ? SoftDevice.of(drv).readFile(SoftDevice.fid(fid), pos, len, out) : NOT_SUPPORT;
    }
}
