// Stand-in for the native VPN engine behind com.ralvalor.sslvpn.SSLVPN (libsslvpn and friends, which
// can't be had): a Robolectric shadow giving its native methods Java bodies over the Engine stand-in.
package com.ralvalor.sslvpn;

import com.ralvalor.host.ShadowVpnBuilder;
import com.ralvalor.safeclient.TunVpnService;
import com.ralvalor.safeclient.VpnService;
import com.ralvalor.safeclient.activity.SafeVerifyActivity;
import com.ralvalor.safeclient.config.SslClientConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.charset.Charset;

@Implements(SSLVPN.class)
public class ShadowSSLVPN {
    private static int handles = 0;
    public static int language = -1;
    @RealObject
    private SSLVPN real;
    private Engine engine;

    /** A fresh process (StateReset, after each test): no engine left, the app's VPN statics at their start. */
    public static void reset() {
        for (Engine e : Engine.LIVE) {
            e.release();
        }
        Engine.TOLD.clear();
        VpnService.sock = TunVpnService.sock = null;
        VpnService.safeVerifySuccess = TunVpnService.safeVerifySuccess = VpnService.startflag = TunVpnService.startflag = false;
        VpnService.sslStageList.clear();
        TunVpnService.sslStageList.clear();
        VpnService.vpnObject = null;
        TunVpnService.tunVpnObj = null;
        TunVpnService.mInterface = null;
        SafeVerifyActivity.startBtnClick = false;
        ShadowVpnBuilder.established = null;
    }

    @Implementation
    protected int init() {
        engine = new Engine(real);
        return ++handles;
    }

    @Implementation
    protected static int setLanguage(int lan) {
        language = lan;
        return 0;
    }

    @Implementation
    protected static void initVPN(String pkg, String dir, int keyType, int bindAllIp, int disablePublicNetwork) {
    }

    @Implementation
    protected int setParam(int h, SslClientConfig config) {
        engine.cfg = config;
        return config.getGateWayIp().length == 0 || config.getGateWayPort() <= 0 ? -1 : 0;
    }

    @Implementation
    protected int startService(int h) {
        return engine.listen();
    }

    @Implementation
    protected int stopService(int h) {
        engine.close();
        return 0;
    }

    @Implementation
    protected int release(int h) {
        engine.release();
        return 0;
    }

    @Implementation
    protected int getStatus(int h, SslvpnStatus status) {
        return engine.getStatus(status);
    }

    @Implementation
    protected byte[] excuteCmd(int h, String cmd) {
        return engine.command(cmd).getBytes(Charset.forName("GBK"));
    }

    @Implementation
    protected int guardianLearn(int h, int opt, long data) {
        Engine.TOLD.add("learn " + opt + " " + data);
        return 0;
    }

    @Implementation
    protected void notifyNetworkReconnect(int h, int connected) {
        Engine.TOLD.add("reconnect " + connected);
        if (connected == 1) {
            engine.reconnect();
        }
    }

    @Implementation
    protected void syncErrorState(int h, int err) {
        Engine.TOLD.add("error " + err);
        engine.status = "FAILED " + engine.stage + " " + err + " ";
    }

    @Implementation
    protected int setTunFd(int h, int fd) {
        return 0;
    }

    @Implementation
    protected int getSSLSocketFd(int h) {
        return -1;
    }

    @Implementation
    protected int closeTunFd(int h) {
        return 0;
    }
}
