/*
 * Static helpers shared across the app. The VPN flags persist in the private preferences file
 * SafeClientState, one key per transport mode, and several methods choose between VpnService and
 * TunVpnService by testing sslClientConfig.transportMode against MODE_TRANS. exitApp sets the quit
 * flag that makes startVpnActivity refuse to run, then finishes every tracked activity and kills
 * the process. The wake lock lives in one static field guarded by the synchronized get and release
 * methods. initKeyModule turns the properties config into a bit set of key drivers, configures
 * each enabled driver, then starts device detection.
 */
package com.ralvalor.safeclient;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.ralvalor.key.KeyWrapper;
import com.ralvalor.key.covercard.CoverCardWrapper;
import com.ralvalor.key.koal.KoalCfg;
import com.ralvalor.key.longmai.LongmaiCfg;
import com.ralvalor.key.xdjakey.XdjaKeyCfg;
import com.ralvalor.key.zhongfu.ZhongfuCfg;
import com.ralvalor.safeclient.card.Cert;
import com.ralvalor.safeclient.card.Container;
import com.ralvalor.safeclient.card.Role;
import com.ralvalor.safeclient.config.PropertiesConfig;
import com.ralvalor.safeclient.config.SslClientConfig;
import com.ralvalor.safeclient.utils.ByteUtil;
import com.ralvalor.safeclient.wrapper.CardWrapper;
import com.ralvalor.safeclient.wrapper.ConfigWrapper;
import com.ralvalor.safeclient.ottoobj.ExitAppEvent;
import com.ralvalor.safeclient.ottoobj.StopTunEvent;
import com.ralvalor.safeclient.ottoobj.StopVpnEvent;
import com.ralvalor.safeclient.utils.Log;
import com.ralvalor.safeclient.utils.NetworkUtil;
import com.ralvalor.safeclient.utils.OttoUtil;
import com.ralvalor.safeclient.wrapper.QuitWrapper;
import com.ralvalor.sslvpn.CONSTANT;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * App-wide helpers: VPN state flags, files, wake lock, start/stop/exit.
 */
public class Function {
    private static final String TAG = "Function";
    private static final String STATE_FILE = "SafeClientState";
    private static PowerManager.WakeLock wakeLock = null;

    /**
     * True when the service of the current mode reports a passed safe verification, read from that
     * service's static flag rather than from the saved preferences.
     */
    public static boolean isVPNConnected() {
        return MyApplication.myApplication.sslClientConfig.transportMode == ConfigWrapper.MODE_TRANS
                ? VpnService.safeVerifySuccess : TunVpnService.safeVerifySuccess;
    }

    /**
     * commit writes synchronously, so a getState right after sees the new value; a key never
     * written reads as false.
     */
    private static void putState(Context context, String key, boolean value) {
        context.getSharedPreferences(STATE_FILE, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    private static boolean getState(Context context, String key) {
        return context.getSharedPreferences(STATE_FILE, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static void setSafeVpnState(Context context, boolean state) {
        putState(context, "safeVpnState", state);
    }

    public static boolean getSafeVpnState(Context context) {
        return getState(context, "safeVpnState");
    }

    public static void setSafeTunVpnState(Context context, boolean state) {
        putState(context, "safeTunVpnState", state);
    }

    public static boolean getSafeTunVpnState(Context context) {
        return getState(context, "safeTunVpnState");
    }

    public static void stopVPN(Context context) {
        if (MyApplication.myApplication.sslClientConfig.transportMode == ConfigWrapper.MODE_TRANS) {
            OttoUtil.post(new StopVpnEvent());
        } else {
            OttoUtil.post(new StopTunEvent());
        }
    }

    /**
     * The quit flag is set before anything else, so a startVpnActivity call during shutdown
     * returns at once. The loop runs over a copy so activities may leave activityList while they
     * finish; killProcess then ends the process and nothing after it runs.
     */
    public static void exitApp(Context context) {
        QuitWrapper.setHasBeenQuit(context);
        OttoUtil.post(new ExitAppEvent());
        MyApplication app = MyApplication.myApplication;
        if (app.activityList != null) {
            for (Activity activity : new ArrayList<Activity>(app.activityList)) {
                activity.finish();
            }
            app.activityList.clear();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * NEW_TASK is needed because the context may be a service or the application rather than an
     * activity.
     */
    public static void startVpnActivity(Context context) {
        if (QuitWrapper.getHasBeenQuit(context)) {
            return;
        }
        Intent intent = new Intent(context, StartVpnActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static ArrayList<String> findSdcardPrivatePath(String tfPackage) {
        ArrayList<String> list = new ArrayList<String>();
        File[] dirs = MyApplication.myApplication.getExternalFilesDirs(null);
        for (File dir : dirs) {
            // getExternalFilesDirs can hold null for a volume that is not mounted, hence the
            // check; only removable volumes such as an SD card are kept.
            if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                list.add(dir.getAbsolutePath());
            }
        }
        return list;
    }

    /**
     * Reads two ASCII hex characters per output byte, stopping at outLen bytes or when fewer than
     * two characters remain. Example: hex "1aff" with outLen 2 gives out {0x1a, 0xff}, the second
     * stored as byte -1. A non-hex character makes parseInt throw NumberFormatException.
     */
    public static int Hex_Decode(byte[] hex, byte[] out, int outLen) {
        for (int i = 0; i < outLen && 2 * i + 1 < hex.length; i++) {
            out[i] = (byte) Integer.parseInt(new String(hex, 2 * i, 2), 16);
        }
        return outLen;
    }

    public static void writePrivateFile(Context context, String name, String text) {
        // The file is replaced, not appended to; an I/O failure is only logged, so the caller is
        // not told.
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "write " + name + " failed: " + e.getMessage());
        }
    }

    public static void copyAssets(Context context, String destPath, String assetName) {
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(destPath)) {
            byte[] buf = new byte[8192];
            // read returns -1 at the end of the asset, which ends the loop; each pass writes only
            // the n bytes actually read.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "copy " + assetName + " failed: " + e.getMessage());
        }
    }

    public static void moveFile(Context context, String assetName) {
        copyAssets(context, new File(context.getFilesDir(), assetName).getAbsolutePath(), assetName);
    }

    /**
     * Only the first call creates and acquires the partial wake lock, which keeps the CPU running
     * with no timeout until releaseWakeLock; later calls do nothing while it is held.
     */
    public static synchronized void getWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) MyApplication.myApplication.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
        }
    }

    public static synchronized void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            // Clearing the field lets the next getWakeLock create and acquire a new lock.
            wakeLock = null;
        }
    }

    public static boolean checkHitomservice(Context context) {
        return true;
    }

    public static int generateRole(byte[] certId) {
        return Role.gen(certId).getType();
    }

    public static boolean isServiceWork(Context context, String serviceName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches the full class name against at most 100 running services.
        List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(100);
        for (ActivityManager.RunningServiceInfo info : list) {
            if (info.service.getClassName().equals(serviceName)) {
                return true;
            }
        }
        return false;
    }

    public static void stopOtherSafeClient(Context context) {
        context.sendBroadcast(new Intent(CONSTANT.STOP_VIDEO_CLIENT_ACTION));
    }

    public static long getSDTotalSize(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            return 0;
        }
        StatFs stat = new StatFs(dir.getPath());
        // Bytes of the volume holding the app's external files folder, computed as block size
        // times block count; 0 when that folder is unavailable.
        return stat.getBlockSizeLong() * stat.getBlockCountLong();
    }

    public static boolean isSDTotalSizeBigThan4G(long size) {
        // The L suffix keeps the product in long, because 4 * 1024 * 1024 * 1024 in int arithmetic
        // overflows to 0. The limit is 4294967296 bytes, and a size equal to it returns false.
        return size > 4L * 1024 * 1024 * 1024;
    }

    public static String getIP() {
        return NetworkUtil.getIP(MyApplication.myApplication);
    }

    public static String getProvidersName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns one of three fixed names chosen by the prefix of the subscriber ID, or null when
        // there is no ID or no prefix matches.
        String imsi = tm.getSubscriberId();
        if (imsi == null) {
            return null;
        }
        if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
            return "中国移动";
        } else if (imsi.startsWith("46001")) {
            return "中国联通";
        } else if (imsi.startsWith("46003")) {
            return "中国电信";
        }
        return null;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void runOnMainThread(Runnable runnable) {
        // Always queues the runnable on the application's handler instead of running it inline,
        // even when called on that handler's thread.
        MyApplication.myApplication.getHandler().post(runnable);
    }

    public static boolean isPackageExist_v2(Context context, String packageName) {
        try {
            // NameNotFoundException, thrown when the package cannot be found, becomes false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasXdjaChip() {
        return false;
    }

    /**
     * Starts the key module (reinit false: only if not started yet) with the key drivers that conf.properties enables,
     * each configured first; the outcome arrives through the KeyModuleStateListeners.
     */
    public static void initKeyModule(boolean reinit) {
        MyApplication app = MyApplication.myApplication;
        KeyWrapper kw = KeyWrapper.getInstance();
        // Without reinit, any state other than NULL means the module was started before, so
        // nothing is configured again.
        if (!reinit && kw.getState() != KeyWrapper.State.NULL) {
            return;
        }
        PropertiesConfig pc = app.propertiesConfig;
        // The two properties flags add their bits to those from getKeyFlags. Example: hasXdjaKey()
        // 1, hasProviderKey() 0 and getKeyFlags() ZHONGFU_KEY give XDJA_KEY | ZHONGFU_KEY, so both
        // of those drivers are configured below.
        int flag = (pc.hasXdjaKey() == 1 ? KeyWrapper.XDJA_KEY : 0) | (pc.hasProviderKey() == 1 ? KeyWrapper.CONTENT_PROVIDER_KEY : 0)
                | pc.getKeyFlags();
        Log.d(TAG, "initKeyModule " + reinit + " flag " + flag);
        if ((flag & KeyWrapper.XDJA_KEY) != 0) {
            SslClientConfig c = app.sslClientConfig;
            XdjaKeyCfg cfg = new XdjaKeyCfg();
            cfg.setRole(c.getRole());
            cfg.setSignCertId(c.certId);
            cfg.setSignPubkeyId(c.pubkeyId);
            cfg.setSignPrikeyId(c.prikeyId);
            // Looks for the container whose sign or exchange certificate has the configured certId
            // and takes the other certificate of that pair as the exchange keys. If several
            // containers match, the last one checked wins.
            for (Container con : new Container[] {CardWrapper.CONTAINER0, CardWrapper.CONTAINER4, CardWrapper.CONTAINER6}) {
                Cert other = ByteUtil.equals(c.certId, con.getSignCert().getCertId()) ? con.getExchangeCert()
                        : ByteUtil.equals(c.certId, con.getExchangeCert().getCertId()) ? con.getSignCert() : null;
                if (other != null) {
                    cfg.setExchCertId(other.getCertId());
                    cfg.setExchPubkeyId(other.getPubKey());
                    cfg.setExchPrikeyId(other.getPriKey());
                }
            }
            cfg.setDevPath(app.getDevPath());
            kw.configXdjaKey(cfg);
        }
        if ((flag & KeyWrapper.ZHONGFU_KEY) != 0) {
            ZhongfuCfg cfg = new ZhongfuCfg();
            cfg.setDevMac(pc.getString("zhongfuMac"));
            cfg.setAppName(pc.getString("zhongfuApp"));
            cfg.setContainerName(pc.getString("zhongfuContainer"));
            kw.configZhongfuKey(cfg);
        }
        if ((flag & KeyWrapper.LONGMAI_KEY) != 0) {
            LongmaiCfg cfg = new LongmaiCfg();
            cfg.setAppName(pc.getString("longmaiApp"));
            cfg.setContainerName(pc.getString("longmaiContainer"));
            kw.configLongmaiKey(cfg);
        }
        if ((flag & KeyWrapper.KOAL_KEY) != 0) {
            KoalCfg cfg = new KoalCfg();
            cfg.setAppName(pc.getString("koalApp"));
            cfg.setContainerName(pc.getString("koalContainer"));
            kw.configKoalKey(cfg);
        }
        if ((flag & KeyWrapper.COVER_KEY) != 0) {
            CoverCardWrapper.getInstance().init();
        }
        // Every enabled driver is configured before this call, which starts detection with the
        // bits in flag and the current key selector.
        kw.initDeviceAuto(flag, kw.getKeySelector());
    }
}
