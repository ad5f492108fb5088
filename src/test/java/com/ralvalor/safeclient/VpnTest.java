/*
 * End-to-end tests of the VPN client against a local GatewayServer. Each test starts proxy mode
 * (transportMode 0, VpnService) or tunnel mode (1, TunVpnService) from the main screen and waits
 * until the stage list ends in failure or the VPN connects. It then checks the stages, the list
 * rows, the notification, the engine's commands or a stop path. setUp creates the gateway,
 * launches the Host, and points the config at the gateway's port and at a free private port.
 * tearDown closes the gateway and stops any VPN still running, because the services keep static
 * state. All waiting goes through until, which bounds how long a test can wait.
 */
package com.ralvalor.safeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralvalor.gateway.GatewayServer;
import com.ralvalor.host.Host;
import com.ralvalor.host.ShadowVpnBuilder;
import com.ralvalor.safeclient.bean.SafeVerifyStageInfo;
import com.ralvalor.safeclient.config.SslClientConfig;
import com.ralvalor.safeclient.receiver.UserSwitchReceiver_xiaomi;
import com.ralvalor.safeclient.utils.AppSHAUtil;
import com.ralvalor.sslvpn.Engine;
import com.ralvalor.sslvpn.SafeClient;
import com.ralvalor.sslvpn.SslvpnStatus;
import com.ralvalor.stub.SoftDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    private GatewayServer gw;
    private Host host;
    private SslClientConfig cfg;

    @Before
    public void setUp() throws Exception {
        // The gateway starts with an empty trusted list before the Host launches; its setup line
        // uses the Robolectric application, which already exists at this point.
        gateway(Collections.emptyList());
        host = new Host();
        host.launch();
        cfg = MyApplication.myApplication.sslClientConfig;
        // Must follow launch, because cfg is read from MyApplication only after the app has
        // started.
        ports();
        // as a user waits for the key to be found (the tunnel mode reads the card SN on the main thread)
        until(() -> com.ralvalor.key.KeyWrapper.getInstance().getState() == com.ralvalor.key.KeyWrapper.State.READY);
    }

    private void ports() throws Exception {
        cfg.setGateWayPort(gw.port);
        // Binding port 0 gets a free local port; the socket is closed at once so the port number
        // can be given to the client.
        try (ServerSocket s = new ServerSocket(0)) {
            cfg.setPrivatePort(s.getLocalPort());
        }
    }

    private void gateway(List<byte[]> trusted) throws Exception {
        String app = "com.ralvalor.safeclient";
        // The gateway is given a line built from the package name and that package's signature
        // hash from AppSHAUtil.
        gw = new GatewayServer(0, trusted, "1 " + app + ":" + AppSHAUtil.getAppSHASign(
                org.robolectric.RuntimeEnvironment.getApplication(), app) + ":self");
    }

    @After
    public void tearDown() throws Exception {
        gw.close();
        if (!stopped()) { // the next test finds the app's static state as a stopped VPN leaves it
            host.click("btn_stop");
            until(this::stopped);
        }
    }

    /**
     * Polls up to 400 times with 50 ms waits, about 20000 ms in all. It then waits 100 ms more
     * before the final check, so work that follows the condition can settle, and the assert fails
     * if the condition never held.
     */
    private void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            host.waitFor(50);
        }
        host.waitFor(100);
        assertTrue(done.call());
    }

    private List<SafeVerifyStageInfo> stages() {
        // Each mode keeps its stage list in a static field of its own service, so the list is
        // chosen from the current transportMode.
        return cfg.transportMode == 0 ? VpnService.sslStageList : TunVpnService.sslStageList;
    }

    private SafeVerifyStageInfo last() {
        return stages().get(stages().size() - 1);
    }

    /**
     * A mode change goes through the settings screen and its save. ports() is then applied again
     * so the gateway and private ports point at this test's sockets.
     */
    private void start(int mode, String pin) throws Exception {
        if (mode != cfg.transportMode) {
            host.click("btn_setting");
            ((android.widget.Spinner) host.view("transport_mode_spinner")).setSelection(mode);
            host.pump();
            host.click("titlebar_rightbtn");
            ports();
        }
        host.type("et_pin", pin);
        host.click("btn_start");
        // The isEmpty check comes first so last() is never called on an empty list, where size() -
        // 1 would be -1.
        until(() -> !stages().isEmpty() && (last().result.equals("Failed") || Function.isVPNConnected()));
    }

    /**
     * Counts as stopped only when neither service flag is set and MyApplication's sslvpn has been
     * cleared.
     */
    private boolean stopped() {
        return !Function.getSafeVpnState(host.app) && !Function.getSafeTunVpnState(host.app)
                && MyApplication.myApplication.sslvpn == null;
    }

    /** The stage row at that position as the main screen's list shows it. */
    private String shown(int row) {
        android.widget.ListView list = (android.widget.ListView) host.view("lv_stage");
        assertEquals(stages().size(), list.getCount()); // the list was told of every change
        // getView with a null convertView builds a fresh row. The cast expects each row to be a
        // single TextView.
        return ((android.widget.TextView) list.getAdapter().getView(row, null, list)).getText().toString();
    }

    @Test
    public void proxyModeConnectsAndStopEndsIt() throws Exception {
        start(0, SoftDevice.PIN);
        assertTrue(Function.isVPNConnected());
        // A successful connect gives six stages; row 5 joins the name, the result and the address
        // with two spaces between them.
        assertEquals(6, stages().size());
        assertEquals("Secure tunnel (proxy mode)  Success  10.8.0.2", shown(5));
        Notification n = shadowOf(VpnService.vpnObject).getLastForegroundNotification();
        // The notification text joins the same stage name and result with no separator.
        assertEquals("Secure tunnel (proxy mode)Success", shadowOf(n).getContentText());
        host.click("btn_stop");
        until(this::stopped);
        assertTrue(stages().isEmpty());
        assertFalse(Function.isVPNConnected());
        // The gateway's last log entry ending in "closed" shows the stop reached the server.
        until(() -> gw.log.get(gw.log.size() - 1).endsWith("closed"));
    }

    @Test
    public void wrongPinFailsAndStartWorksAgain() throws Exception {
        // A wrong PIN fails at the first stage with the remaining-tries message. The client must
        // stop on its own before the next start with the right PIN succeeds.
        start(0, "000000");
        assertEquals("Initialise security component", last().name);
        assertEquals("Wrong PIN, 5 tries left", last().error);
        until(this::stopped);
        start(0, SoftDevice.PIN);
        assertTrue(Function.isVPNConnected());
    }

    @Test
    public void stoppedGatewayFailsAtConnectStage() throws Exception {
        gw.close();
        start(1, SoftDevice.PIN);
        assertEquals("Connect to security gateway", last().name);
        assertTrue(last().error, last().error.startsWith("127.0.0.1:" + gw.port + " "));
        until(this::stopped);
        // A failed connect in tunnel mode is expected to leave no interface.
        assertEquals(null, TunVpnService.mInterface);
    }

    @Test
    public void gatewayRefusesCertificateItDidNotIssue() throws Exception {
        gw.close();
        // The new gateway trusts only a fresh self-signed certificate for "other". It binds a new
        // port, which has to be set again, and it refuses the device's certificate at the
        // verification stage.
        gateway(Collections.singletonList(SoftDevice.selfCert(SoftDevice.genKeyPair("SM2", 256), "other")));
        cfg.setGateWayPort(gw.port);
        start(0, SoftDevice.PIN);
        assertEquals("Security verification", last().name);
        assertEquals("certificate not trusted", last().error);
    }

    @Test
    public void tunnelModeBuildsTheInterfaceAndExitEndsAll() throws Exception {
        start(1, SoftDevice.PIN);
        assertTrue(Function.isVPNConnected());
        assertEquals("Secure tunnel (tunnel mode)  Success  10.8.0.2", shown(5));
        assertNotNull(TunVpnService.mInterface);
        // ShadowVpnBuilder.established records the builder calls: a /24 address, its route, the
        // DNS server and the one allowed package.
        assertEquals(java.util.Arrays.asList("address 10.8.0.2/24", "route 10.8.0.0/24", "dns 10.8.0.1",
                "allow com.ralvalor.safeclient"), ShadowVpnBuilder.established);
        // The exit button, not stop, is expected to clear both the interface and the static
        // service object.
        host.click("btn_exit");
        until(this::stopped);
        assertEquals(null, TunVpnService.mInterface);
        assertEquals(null, TunVpnService.tunVpnObj);
    }

    @Test
    public void stopBroadcastStopsTheRunningMode() throws Exception {
        start(1, SoftDevice.PIN);
        host.app.sendBroadcast(new Intent("com.ralvalor.safeclient.action.STOP_SERVICE"));
        until(this::stopped);
        assertTrue(stages().isEmpty());
    }

    @Test
    public void stopIntentWithoutContextStopsTheProxyService() throws Exception {
        start(0, SoftDevice.PIN);
        // IntentParam.stopTransVpn() supplies the intent given to stopService on the app context;
        // the proxy service is expected to stop from it.
        host.app.stopService(com.ralvalor.safeclient.constant.IntentParam.stopTransVpn());
        host.pump();
        until(this::stopped);
        assertFalse(Function.isVPNConnected());
    }

    @Test
    public void anotherAppsStopOrExitBroadcastIsNotTaken() throws Exception {
        start(0, SoftDevice.PIN);
        // The same stop and exit broadcasts, sent from another installed package's context, must
        // leave the VPN connected and add no stage.
        host.install("com.example.other", "1.0");
        Context other = host.app.createPackageContext("com.example.other", 0);
        other.sendBroadcast(new Intent("com.ralvalor.safeclient.action.STOP_SERVICE"));
        other.sendBroadcast(new Intent("com.ralvalor.safeclient.EXIT_TUN_CLIENT"));
        host.pump();
        assertTrue(Function.isVPNConnected());
        assertEquals(6, stages().size());
    }

    @Test
    public void otherAppsStartTheVpnWithExtras() throws Exception {
        // With port 1 configured, the connection can only succeed through the ServerPort extra.
        // The later assert that the port is still 1 shows the extras were not saved.
        cfg.setGateWayPort(1);
        host.start(new Intent(host.app, StartVpnActivity.class).putExtra("SafePin", SoftDevice.PIN)
                .putExtra("ServerIP", "127.0.0.1").putExtra("ServerPort", gw.port)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        until(Function::isVPNConnected);
        host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        host.pump();
        // The screen-on broadcast must reach the engine as "learn <G_OPT_SCREEN_ON ordinal> 0" in
        // Engine.TOLD.
        assertTrue(Engine.TOLD.contains("learn " + GuardianHelper.guardian_option.G_OPT_SCREEN_ON.ordinal() + " 0"));
        host.click("btn_stop");
        until(this::stopped);
        assertEquals(1, cfg.getGateWayPort());
        cfg.setGateWayPort(gw.port);
        // KeepActivity is started with no extras, so it connects with the stored config, whose
        // port has just been set back to the gateway's.
        host.start(new Intent(host.app, KeepActivity.class));
        until(Function::isVPNConnected);
        host.click("btn_stop");
        until(this::stopped);
        // The receiver is called directly with user 10 and is expected to start the VPN again.
        new UserSwitchReceiver_xiaomi().onReceive(host.app,
                new Intent("user switch").putExtra("miui.intent.extra.FOREGROUND_USER_ID", 10));
        host.pump();
        until(Function::isVPNConnected);
    }

    @Test
    public void secondStartWithAnAddressAfterAFailureStillRestoresTheGateway() throws Exception {
        // Runs tunnel mode first, then proxy mode. Each pass does a normal start and stop, then a
        // start with port 0 that leaves the service running with "Invalid parameters", then a good
        // start by extras. After the stop, port 1 must still be configured, so neither start by
        // extras changed the config.
        for (int mode : new int[] {1, 0}) {
            start(mode, SoftDevice.PIN);
            host.click("btn_stop");
            until(this::stopped);
            cfg.setGateWayPort(1);
            host.start(new Intent(host.app, StartVpnActivity.class).putExtra("SafePin", SoftDevice.PIN)
                    .putExtra("ServerIP", "127.0.0.1").putExtra("ServerPort", 0)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); // a port the engine refuses: the service stays
            // Each mode keeps errorState in its own service class, so the field is picked by mode.
            until(() -> "Invalid parameters".equals(mode == 1 ? TunVpnService.errorState : VpnService.errorState));
            host.start(new Intent(host.app, StartVpnActivity.class).putExtra("SafePin", SoftDevice.PIN)
                    .putExtra("ServerIP", "127.0.0.1").putExtra("ServerPort", gw.port)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            until(Function::isVPNConnected);
            host.click("btn_stop");
            until(this::stopped);
            assertEquals(1, cfg.getGateWayPort());
            cfg.setGateWayPort(gw.port);
        }
    }

    @Test
    public void networkChangesReachTheEngine() throws Exception {
        start(0, SoftDevice.PIN);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is expected to add a seventh row (index 6) with the network error,
        // and to tell the engine NETWORK_SWITCHED with NetType NONE's ordinal.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        host.pump();
        assertEquals("Network unavailable, check the network", last().error);
        assertTrue(shown(6).endsWith("Network unavailable, check the network"));
        assertTrue(Engine.TOLD.contains("learn " + GuardianHelper.guardian_option.G_OPT_NETWORK_SWITCHED.ordinal()
                + " " + GuardianHelper.NetType.NONE.ordinal()));
        // The network comes back as connected WiFi while the gateway is closed. The engine is
        // expected to get "reconnect 1", and the reconnect then fails at the connect stage.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        gw.close();
        host.app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        host.pump();
        assertTrue(Engine.TOLD.contains("reconnect 1"));
        until(() -> last().name.equals("Connect to security gateway") && last().result.equals("Failed"));
    }

    @Test
    public void engineAnswersStatusAndCommands() throws Exception {
        start(0, SoftDevice.PIN);
        com.ralvalor.sslvpn.SSLVPN vpn = MyApplication.myApplication.sslvpn;
        SslvpnStatus status = new SslvpnStatus();
        // getStatus returns 0 while connected and fills monitorSrvIp with the gateway's address.
        assertEquals(0, vpn.getStatus(status));
        assertEquals("127.0.0.1", status.monitorSrvIp);
        assertEquals("OK 100 0 10.8.0.2", vpn.executeOuterCmd("GETSTATUS"));
        vpn.syncErrorState(-97);
        // After syncErrorState(-97), the reply is expected to start with "FAILED 100 -97": the -97
        // takes the place of the 0 in the "OK" reply.
        assertTrue(vpn.executeOuterCmd("GETSTATUS").startsWith("FAILED 100 -97"));
        // SafeClient is used on its own: SafePin and start with "host:port" return 0, getStatus
        // returns 0 while running and -1 after stop.
        SafeClient old = new SafeClient();
        assertEquals(0, old.SafePin(SoftDevice.PIN.getBytes(), 0));
        assertEquals(0, old.start("127.0.0.1:" + gw.port));
        assertEquals(0, old.getStatus(status));
        old.stop();
        assertEquals(-1, old.getStatus(status));
    }

    @Test
    public void shortOrEmptyStatusDoesNotCrashTheService() throws Exception {
        start(0, SoftDevice.PIN);
        // A two-byte "OK" and an empty array with length -1 are both passed to stateChange; the
        // proxy service must stay connected after each.
        VpnService.vpnObject.stateChange("OK".getBytes(), 2);
        VpnService.vpnObject.stateChange(new byte[0], -1);
        host.pump();
        assertTrue(Function.isVPNConnected());
    }

    @Test
    public void negativeStatusLengthDoesNotCrashTheTunnelService() throws Exception {
        start(1, SoftDevice.PIN);
        // The same length of -1 is sent to the tunnel service, which must also stay connected.
        TunVpnService.tunVpnObj.stateChange(new byte[0], -1);
        host.pump();
        assertTrue(Function.isVPNConnected());
    }
}
