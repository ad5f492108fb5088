/*
 * Wraps a native SSL VPN engine whose libraries load when the class is first used; the constructor
 * gets a handle from init() and each instance call passes that handle on, until release() sets it
 * to 0. Private helpers build the Android tunnel through TunVpnService's static object: addAddress
 * closes any open interface and starts a fresh builder, addRoute and addDnsServer add to the
 * current builder, and configTun establishes it. Other members pick a gateway IP from the local
 * IPv4 address or the carrier name, and start or stop either the VPN service or the tun service
 * depending on the transport mode. They also forward state bytes to whichever service is active
 * and keep an app access-control list. State is shared through the static fields of TunVpnService
 * and MyApplication.myApplication.
 */
package com.ralvalor.sslvpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.ralvalor.safeclient.Function;
import com.ralvalor.safeclient.GuardianHelper;
import com.ralvalor.safeclient.MyApplication;
import com.ralvalor.safeclient.R;
import com.ralvalor.safeclient.TunVpnService;
import com.ralvalor.safeclient.activity.SafeVerifyActivity;
import com.ralvalor.safeclient.config.SslClientConfig;
import com.ralvalor.safeclient.utils.Compatibility;
import com.ralvalor.safeclient.utils.Log;
import com.ralvalor.safeclient.utils.SharedPreferencesUtil;
import com.ralvalor.safeclient.wrapper.ConfigWrapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Locale;

public class SSLVPN {
    /**
     * Handle returned by native init(), passed as the first argument to every instance native
     * call; release() resets it to 0, so any later call passes 0.
     */
    private int hHandle = 0;
    private static final String TAG = "sslvpn";
    /**
     * Set by getWakeLock; releaseWakeLock only releases the lock when one was created.
     */
    PowerManager pm = null;
    PowerManager.WakeLock mWakeLock = null;
    /**
     * Values passed to the native setLanguage; setLocale picks between them.
     */
    public static final int LANGUAGE_ZH = 0;
    public static final int LANGUAGE_EN = 1;

    /**
     * Returns the same list object that the ACL helpers below fill and clear, not a snapshot.
     */
    public AppAclList getAppAclList() {
        return appAclList;
    }

    private AppAclList appAclList = new AppAclList();

    static {
        // Runs once, before the constructor can call init(); if a library cannot be loaded,
        // System.loadLibrary throws UnsatisfiedLinkError and class initialisation fails.
        System.loadLibrary("guardian");
        System.loadLibrary("safekey");
        System.loadLibrary("solvabex");
        System.loadLibrary("xdjakeyserver");
        System.loadLibrary("sslvpn");
        System.loadLibrary("key_mgr");
        System.loadLibrary("key_zhongfu");
    }

    public SSLVPN() {
        hHandle = init();
    }

    public static void setLocale(Locale locale) {
        // Only "en" selects LANGUAGE_EN; "zh" and any other code, e.g. "fr", select LANGUAGE_ZH.
        String lan = locale.getLanguage();
        switch (lan) {
            case "en":
                setNativeLanguage(SSLVPN.LANGUAGE_EN);
                break;
            case "zh":
                setNativeLanguage(SSLVPN.LANGUAGE_ZH);
                break;
            default:
                setNativeLanguage(SSLVPN.LANGUAGE_ZH);
                break;
        }
    }

    public int setParam(SslClientConfig sslClientConfig) {
        return setParam(hHandle, sslClientConfig);
    }

    public int startService() {
        return startService(hHandle);
    }

    public int getStatus(SslvpnStatus sslvpnStatus) {
        return getStatus(hHandle, sslvpnStatus);
    }

    public int stopService() {
        return stopService(hHandle);
    }

    public int release() {
        // The native result is ignored and 0 is always returned.
        release(hHandle);
        hHandle = 0;
        return 0;
    }

    public int guardianLearn(int opt, long data) {
        Log.d(TAG, "guardianLearn opt:" + opt + " data:" + data);
        return guardianLearn(hHandle, opt, data);
    }

    public void guardianAdvise(int second) {
        Log.d(TAG, "guardianAdvise second:" + second);

        // Without the application object there is no context for the alarm, so nothing is
        // scheduled.
        if (MyApplication.myApplication == null) {
            return;
        }

        // 不大于200秒时不设置守护闹钟
        if (second <= 200) {
            return;
        }

        // Example: 200 schedules nothing, 201 passes 201 to the one-shot alarm.
        GuardianHelper.invokeOnceAlarm(MyApplication.myApplication.getApplicationContext(), second);
    }

    /**
     * Static, so it uses no handle and can run before or without an SSLVPN instance.
     */
    public static int startXdjaKeyService(String packageName, int keyType, Object extra) {
        Log.d("SSLVPN", "startXdjaKeyService");
        return startXdjaKeyServer(packageName, keyType, extra);
    }

    public static int stopXdjaKeyService() {
        return stopXdjaKeyServer();
    }

    public static int setNativeLanguage(int lan) {
        return setLanguage(lan);
    }

    private int addAddress(String addr, int prefixLen, int mtu) {
        VpnService.Builder builder = null;
        // Returns -1 when no TunVpnService object exists; otherwise it resets the tunnel so the
        // address starts a new configuration.
        if (TunVpnService.tunVpnObj == null) {
            return -1;
        }
        try {
            if (TunVpnService.mInterface != null) {
                Log.d(TAG, "TunVpnService.mInterface.close");
                TunVpnService.mInterface.close();
                TunVpnService.mInterface = null;
                TunVpnService.tunVpnObj.destroyBuilder();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Called even when no interface was open, so a builder left from an earlier run is always
        // dropped before the new one is made.
        TunVpnService.tunVpnObj.destroyBuilder();
        builder = TunVpnService.tunVpnObj.createBuilder();

        // Closes the native tun fd through the application's SSLVPN instance, which need not be
        // this object.
        if (MyApplication.myApplication.sslvpn != null) {
            MyApplication.myApplication.sslvpn.closeTunFd();
        }

        Log.d(TAG, "addAddress " + addr + " " + prefixLen);
        Log.d(TAG, "addAddress mtu ：" + mtu);
        // VpnService.Builder throws IllegalArgumentException for a bad address, prefix or MTU;
        // that case returns -1, and 0 is returned otherwise.
        try {
            builder.addAddress(addr, prefixLen);
            builder.setMtu(mtu);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return -1;
        }
        return 0;
    }

    private int addRoute(String addr, int prefixLen) {
        VpnService.Builder builder = null;
        if (TunVpnService.tunVpnObj == null) {
            return -1;
        }

        // Reuses the builder that addAddress made, or creates one if none exists, so routes add to
        // the pending configuration.
        builder = TunVpnService.tunVpnObj.getBuilder();
        if (builder == null) {
            builder = TunVpnService.tunVpnObj.createBuilder();
        }

        // 禁止公网
        if (MyApplication.myApplication.propertiesConfig.getDisablePublicNetwork() == 1) {
            Log.d(TAG, "Disable public network. Add route 0.0.0.0/0");
            addr = "0.0.0.0";
            prefixLen = 0;
        }
        Log.d(TAG, "addRoute " + addr + " " + prefixLen);
        try {

            builder.addRoute(addr, prefixLen);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return -1;
        }

        return 0;
    }

    private int configTun() {
        // Returns -1 without a TunVpnService object, else the service's result (0 or -1).
        if (TunVpnService.tunVpnObj == null) {
            return -1;
        }

        return TunVpnService.tunVpnObj.establishTun();
    }

    private void setSessionId(String id) {
        // Forwards the id to TunVpnService's static setter.
        TunVpnService.setSessionId(id);
    }

    public int setTunFd(int fd) {
        return setTunFd(hHandle, fd);
    }

    private native int setTunFd(int handle, int fd);

    public int getSSLSocketFd() {
        return getSSLSocketFd(hHandle);
    }

    private native int getSSLSocketFd(int handle);

    public void closeTunFd() {
        closeTunFd(hHandle);
    }

    private native int closeTunFd(int handle);

    private void getWakeLock() {
        // Each call makes a new partial wake lock, which keeps the CPU running, and overwrites
        // mWakeLock; acquire() has no timeout, so the lock is held until releaseWakeLock.
        pm = (PowerManager) MyApplication.myApplication.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "XYTEST");
        Log.d(TAG, "mWakeLock.acquire");
        mWakeLock.acquire();
    }

    private void releaseWakeLock() {
        Log.d(TAG, "mWakeLock.release");
        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }

    /**
     * 根据本机IPv4地址选择网关IP
     */
    private String getIpAddress() {
        // Returns null unless propertiesConfig.getmHuNanJwt() is non-zero; otherwise it maps the
        // local IPv4 address to a configured gateway.
        String ipAddr = null;
        String gateWayIp = null;
        if (MyApplication.myApplication.propertiesConfig.getmHuNanJwt() == 0) {
            return null;
        }
        Log.d(TAG, "version for HuNan Jwt");
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                     enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // The break only leaves this interface's address loop; the outer loop goes on,
                    // so ipAddr ends as the first non-loopback IPv4 address of the last interface
                    // that has one.
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        Log.d(TAG, "hostAddr = " + inetAddress.getHostAddress().toString());
                        ipAddr = inetAddress.getHostAddress().toString();
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (ipAddr == null) {
            return null;
        }
        Log.d(TAG, "ipAddr = " + ipAddr);
        // The dot is escaped because split takes a regex; fewer than four parts returns null.
        String[] temp = ipAddr.split("\\.");
        if (temp.length < 4) {
            return null;
        }
        if (temp[0].equals("10")) {
            if (temp[1].equals("2")) {
                gateWayIp = new String(MyApplication.myApplication.sslClientConfig.getGateWayIp());
            } else if (temp[1].equals("0")) {
                gateWayIp = new String(MyApplication.myApplication.sslClientConfig.getGateWayIp2());
            }
        }

        if (gateWayIp != null) {
            Log.d(TAG, "gateWayIp = " + gateWayIp);
        }
        return gateWayIp;
    }

    /**
     * 根据本机IP或运营商选择网关IP
     */
    private String getIpAddrByProviders() {
        // Returns null when getPickIpByProviders() is 0; otherwise one of two strategies is used,
        // chosen by Compatibility.isZhangJiaJieBase().
        String gateWayIp = null;

        if (MyApplication.myApplication.propertiesConfig.getPickIpByProviders() == 0) {
            return null;
        }

        if (Compatibility.isZhangJiaJieBase()) {
            String ip = Function.getIP();
            if (TextUtils.isEmpty(ip)) {
                Log.e(TAG, "IP address is null");
                return null;
            }
            String[] ipParams = ip.split("\\.");
            if (ipParams.length == 4) {
                String firstIp = ipParams[0];
                String secondIp = ipParams[1];
                String thirdIp = ipParams[2];
                String fourthIp = ipParams[3];
                if (firstIp.equals("192") && secondIp.equals("168")
                        && Integer.parseInt(thirdIp) >= 0
                        && Integer.parseInt(thirdIp) <= 7
                        && Integer.parseInt(fourthIp) >= 0
                        && Integer.parseInt(fourthIp) <= 254) {
                    gateWayIp = new String(MyApplication.myApplication.sslClientConfig.getGateWayIp());
                    Log.d(TAG, "ZhangJiajie China Mobile    " + ip);
                }
                if (firstIp.equals("172") && secondIp.equals("16")
                        && Integer.parseInt(thirdIp) >= 0
                        && Integer.parseInt(thirdIp) <= 7
                        && Integer.parseInt(fourthIp) >= 0
                        && Integer.parseInt(fourthIp) <= 255) {
                    gateWayIp = new String(MyApplication.myApplication.sslClientConfig.getGateWayIp3());
                    Log.d(TAG, "ZhangJiajie China Telecome  " + ip);
                }
            } else {
                Log.e(TAG, "IP format invalid");
            }
        } else {
            Log.d(TAG, "version for zz Jwt");

            // The carrier name is compared with three fixed names mapped to gateways 1, 2 and 3;
            // any other name, or a null name through the fallback below, gives gateway 1, so this
            // branch never returns null.
            String provider = Function.getProvidersName(MyApplication.myApplication.getApplicationContext());
            if (provider != null) {
                if (provider.equals("中国移动")) {
                    gateWayIp = new String(MyApplication.myApplication.sslClientConfig.getGateWayIp());
                } else if (provider.equals("中国联通")) {
                    gateWayIp = new String(MyApplication.myApplication.sslClientConfig.getGateWayIp2());
                } else if (provider.equals("中国电信")) {
                    gateWayIp = new String(MyApplication.myApplication.sslClientConfig.getGateWayIp3());
                } else {
                    gateWayIp = new String(MyApplication.myApplication.sslClientConfig.getGateWayIp());
                }
            }

            if (gateWayIp == null) {
                gateWayIp = new String(MyApplication.myApplication.sslClientConfig.getGateWayIp());
            }
        }

        return gateWayIp;
    }

    private void startVpn(Context context) {
        MyApplication myApplication = MyApplication.myApplication;
        if (myApplication == null) {
            Log.e(TAG, "startVpn,myApplication == null");
        }
        // In MODE_TRANS the service is started by class name; otherwise StartVpnActivity is
        // launched, with FLAG_ACTIVITY_NEW_TASK because the context need not be an activity.
        if (myApplication.sslClientConfig.getTransportMode() == ConfigWrapper.MODE_TRANS) {
            Intent intent = new Intent();

            //下面这句代码是指服务所在的安装包，以及它的名字。两个要连起来写。
            intent.setClassName(context.getPackageName(), "com.ralvalor.safeclient.VpnService");
            //启动这个服务
            context.startService(intent);
        } else {
            ComponentName componentName = new ComponentName(context.getPackageName(),
                    "com.ralvalor.safeclient.activity.StartVpnActivity");
            try {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(componentName);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void stopVpn() {
        MyApplication myApplication = MyApplication.myApplication;
        // In MODE_TRANS the safe-VPN state is cleared and VpnService.stopService is set before the
        // stop request; otherwise the tun path is torn down.
        if (ConfigWrapper.MODE_TRANS == myApplication.sslClientConfig.transportMode) {
            Function.setSafeVpnState(myApplication.getApplicationContext(), false);
            com.ralvalor.safeclient.VpnService.stopService = true;
            stopVpnService(myApplication);
        } else {
            stopTunVpnService(myApplication);
        }
    }

    public void stopVpnService(MyApplication myApplication) {
        boolean res = false;
        Log.d(TAG, "stop VpnService...");
        Intent intent = new Intent();
        intent.setClassName(MyApplication.packageName, "com.ralvalor.safeclient.VpnService");
        // Context.stopService returns false when no matching service was running, which is logged
        // as a failure.
        res = myApplication.stopService(intent);
        if (!res) {
            Log.e(TAG, "stop VpnService failed");
        } else {
            Log.d(TAG, "stop VpnService success ");
        }
    }

    public void stopTunVpnService(MyApplication myApplication) {
        Log.d(TAG, "stop TunVpnService...");
        if (myApplication == null) {
            Log.e(TAG, "myApplication == null");
        }
        try {
            boolean res = false;
            try {
                // The interface is closed and the builder dropped before the native tun fd is
                // closed and the service is stopped.
                if (TunVpnService.mInterface != null) {
                    Log.d(TAG, "TunVpnService.mInterface.close");
                    TunVpnService.mInterface.close();
                    TunVpnService.mInterface = null;
                    if (TunVpnService.tunVpnObj != null) {
                        TunVpnService.tunVpnObj.destroyBuilder();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (myApplication.sslvpn != null) {
                myApplication.sslvpn.closeTunFd();
            }

            Intent intent = new Intent();
            intent.setClassName(MyApplication.packageName, "com.ralvalor.safeclient.TunVpnService");
            res = myApplication.stopService(intent);
            if (!res) {
                Log.e(TAG, "stop TunVpnService failed");
            } else {
                Log.d(TAG, "stop TunVpnService success ");
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    void restartVpnService() {
        // SDK 6.0及以上不重启
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }

        // 如果开启了唤醒锁，不重启
        MyApplication myApplication = MyApplication.myApplication;
        if (myApplication.propertiesConfig != null
                && myApplication.propertiesConfig.getIsWakeLock() == 1) {
            return;
        }

        // 仅在transportMode为0时重启
        if (ConfigWrapper.MODE_TRANS != myApplication.sslClientConfig.transportMode) {
            return;
        }
        Log.d(TAG, "restart Vpn Service");
        // A stop requested by the user from SafeVerifyActivity takes priority over the restart.
        if (SafeVerifyActivity.stopBtnClick) {
            return;
        }
        // Blocks the calling thread for 2 seconds between stop and start.
        stopVpn();
        Log.d(TAG, "stopVpn");
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        Log.d(TAG, "startVpn");
        startVpn(MyApplication.myApplication.getApplicationContext());
    }


    /**
     * The result comes only from the last step: in's GBK bytes decoded with the platform default
     * charset; the two earlier strings are only logged, and null is returned if an encoding is
     * unsupported.
     */
    String codeConvert(String in) {
        Log.d(TAG, "codeConvert, in = " + in);
        try {
            /* 首先解析UTF8 */
            String utf8 = new String(in.getBytes("utf-8"));
            Log.d(TAG, "codeConvert, utf8 = " + utf8);
            /* 解析Unicode */
            String unicode = new String(utf8.getBytes(), "utf-8");
            Log.d(TAG, "codeConvert, unicode = " + unicode);
            /* 解析GBK */
            String out = new String(in.getBytes("GBK"));
            Log.d(TAG, "codeConvert, out = " + out);
            return out;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    void notifySateChange(int len, byte[] state) throws UnsupportedEncodingException {
        // Skips the first 4 bytes and forwards the rest; e.g. len 10 passes bytes 4 to 9 with
        // length 6, to the VpnService object in MODE_TRANS or else to the tun service if it
        // exists.
        if (len > 0) {
            if (ConfigWrapper.MODE_TRANS == MyApplication.myApplication.sslClientConfig.transportMode) {
                com.ralvalor.safeclient.VpnService.vpnObject.stateChange(Arrays.copyOfRange(state, 4, len), len - 4);
            } else if (TunVpnService.tunVpnObj != null) {
                TunVpnService.tunVpnObj.stateChange(Arrays.copyOfRange(state, 4, len), len - 4);
            }
        }
    }

    /**
     * Returns the handle stored in hHandle by the constructor.
     */
    private native int init();

    private native int setParam(int handle, SslClientConfig sslClientConfig);

    private native int startService(int handle);

    private native int getStatus(int handle, SslvpnStatus sslvpnStatus);

    private native int stopService(int handle);

    private native int release(int handle);

    private static native int startXdjaKeyServer(String packageName, int keyType, Object extra);

    private static native int stopXdjaKeyServer();

    private static native int setLanguage(int lan);

    private native int guardianLearn(int handle, int opt, long data);

    public static native void initVPN(String hebtcaDir, String daPath, int keyType, int length,
                                      int index);

    /**
     * 执行外部命令
     **/
    private native byte[] excuteCmd(int handle, String strCmdPara);

    /**
     * 安全中间件同步错误信息
     */
    private native void syncErrorState(int handle, int errcode);

    private native void notifyNetworkReconnect(int handle, int connected);

    // 解析PKCS12证书
    public static native int parsePKCS12(String p12Path, String password, byte[] ppCert,
                                         int[] pCertLen, byte[] ppKey, int[] pKeyLen);

    public void notifyNetworkReconnect(int connected) {
        notifyNetworkReconnect(hHandle, connected);
    }

    public void syncErrorState(int errcode) {
        syncErrorState(hHandle, errcode);
    }

    public String executeOuterCmd(String strCmdPara) {
        // The native result is decoded as GBK; if that encoding is unsupported, result stays null.
        byte[] resultArray = excuteCmd(hHandle, strCmdPara);
        String result = null;
        try {
            result = new String(resultArray, "gbk");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // 处理特殊定制
        if (Compatibility.getAreaVersion() == 3001
                && MyApplication.myApplication != null) {
            Context context = MyApplication.myApplication.getApplicationContext();
            // 查询状态错误码-97
            if (strCmdPara.equals("GETSTATUS")
                    && !TextUtils.isEmpty(result)) {
                String[] commentArray = result.split(" ");
                String resultStr = commentArray[0];
                String stageStr = commentArray[1];
                String errCodeStr = commentArray[2];
                if (resultStr.equals("FAILED") && errCodeStr.equals("-97")) {
                    // 重新赋结果值
                    StringBuilder sb = new StringBuilder();
                    sb.append(resultStr).append(" ").append(stageStr).append(" ")
                            .append(errCodeStr).append(" ")
                            .append(context.getString(R.string.guoshui_key_not_exist));
                    result = sb.toString();
                }
            }
        }
        return result;
    }
    /**
     * 添加DNS解析服务器
     */
    private int addDnsServer(String addr) {
        // Like addRoute, it reuses or creates the pending builder; an address the builder rejects
        // returns -1.
        VpnService.Builder builder = null;
        if (TunVpnService.tunVpnObj == null) {
            return -1;
        }
        builder = TunVpnService.tunVpnObj.getBuilder();
        if (builder == null) {
            builder = TunVpnService.tunVpnObj.createBuilder();
        }
        Log.d(TAG, "addDnsServer " + addr);
        try {
            builder.addDnsServer(addr);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * 设置用户选择的优选IP索引
     *
     * @return 0 执行成功 -1 执行失败
     */
    private int setPreferedGatewayIndex(int index) {
        // Stores the index under "prefered_gateway_index", the same key getPreferedGatewayIndex
        // reads back.
        MyApplication application = MyApplication.myApplication;
        if (application == null) {
            Log.e(TAG, "setPreferedGatewayIPIndex application == null.");
            return -1;
        }
        Log.d(TAG, "setPreferedGatewayIPIndex index = " + index);
        SharedPreferencesUtil.put(application, "prefered_gateway_index", index);
        return 0;
    }

    /**
     * 获取首选优选IP索引
     *
     * @return 首选优选IP索引, 默认为0
     */
    private int getPreferedGatewayIndex() {
        // With area version 10000 the stored value is ignored; a missing key, a null value or a
        // missing application all give 0.
        if (Compatibility.getAreaVersion() == 10000) {
            return 0;
        }
        MyApplication application = MyApplication.myApplication;
        if (application == null) {
            Log.e(TAG, "getPreferedGatewayIPIndex application == null.");
            return 0;
        }
        Integer index = (Integer) SharedPreferencesUtil.get(application, "prefered_gateway_index", 0);
        if (index == null) {
            return 0;
        }
        return index;
    }

    /**
     * 网络超时：广播停止服务并弹出超时提示
     */
    private void notifyNetworkTimeout() {
        // Broadcasts the STOP_SERVICE action first, then shows the timeout dialog.
        MyApplication.myApplication.sendBroadcast(new Intent("com.ralvalor.safeclient.action.STOP_SERVICE"));
        Compatibility.showNetTimeoutDialog();
    }

    /**
     * 设置应用准入类型
     */
    private void initAppAclType(int aclType) {
        // Only sets the type; rules already in the list stay until clearAppAclRule.
        appAclList.setAclType(aclType);
    }

    private void addAppAclRule(String packageName, String hash, String comment) {
        Log.d(TAG, "Package name " + packageName + " hash code " + hash + " comment " + comment);
        // Appends without checking for duplicates, so the same package can hold several rules.
        appAclList.getRuleList().add(new AppAclRule(packageName, hash, comment));
    }

    private void clearAppAclRule() {
        appAclList.getRuleList().clear();
    }
}
