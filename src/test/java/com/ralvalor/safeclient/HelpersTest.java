/*
 * Checks app helpers by their visible effects: a toast, stored preferences, a scheduled alarm, log
 * lines of the VPN engine, the top activity and its locale. Settings that are read at start are
 * written first and then applied through host.restart(). updateCheck runs one full update check
 * against an UpgradeServer and returns the texts shown. The EMM test reruns MyApplication.onCreate
 * with a static switch changed by reflection, and restores it afterwards.
 */
package com.ralvalor.safeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Environment;

import com.ralvalor.autoupdate.SCAutoUpdate;
import com.ralvalor.datapersistence.DataPersistence;
import com.ralvalor.host.Host;
import com.ralvalor.safeclient.activity.ConnectSetActivity;
import com.ralvalor.safeclient.activity.SafeVerifyActivity;
import com.ralvalor.safeclient.constant.SPKey;
import com.ralvalor.safeclient.ottoobj.FinishActivityEvent;
import com.ralvalor.safeclient.ottoobj.LanguageEvent;
import com.ralvalor.safeclient.utils.Compatibility;
import com.ralvalor.safeclient.utils.OttoUtil;
import com.ralvalor.safeclient.utils.SharedPreferencesUtil;
import com.ralvalor.stub.UpgradeServer;
import com.ralvalor.sslvpn.SSLVPN;
import com.ralvalor.sslvpn.ShadowSSLVPN;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * Starts an UpgradeServer on a free port that offers newest, points the upgrade config at that
     * port and writes the config file before the check. It waits up to 5 s for SCAutoUpdate to log
     * "running", then 100 ms more, stops the server and returns host.texts().
     */
    private static List<String> updateCheck(String newest) throws Exception {
        Host host = new Host();
        host.launch();
        UpgradeServer server = new UpgradeServer(0, newest, "2020-04-01");
        MyApplication app = MyApplication.myApplication;
        app.upgradeConfig.setServerPort(String.valueOf(server.port()));
        app.writeUpgradeConfigFile();
        host.texts();
        SCAutoUpdate.updateStart(app, false);
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && !ShadowLog.getLogsForTag("SCAutoUpdate").toString().contains("running")) {
            host.waitFor(50);
        }
        host.waitFor(100);
        server.stop();
        return host.texts();
    }

    @Test
    public void updateCheckTellsOfNewerVersionOnly() throws Exception {
        // Only a newer version gives a toast. 4.1.3.0401 against the running 4.1.2.0322 does; the
        // same 4.1.2.0322 does not.
        assertTrue(updateCheck("4.1.3.0401").contains("[toast] New version 4.1.3.0401 available (running 4.1.2.0322)"));
        assertFalse(updateCheck("4.1.2.0322").toString().contains("[toast]"));
    }

    @Test
    public void savedPinIsUsedAtNextStart() throws Exception {
        Host host = new Host();
        host.launch();
        // ignoreLogin is switched from 0 to 1 in the app's own conf.properties, and the app is
        // restarted to pick it up.
        File conf = new File(host.app.getFilesDir(), "conf.properties");
        Files.write(conf.toPath(), new String(Files.readAllBytes(conf.toPath()), "UTF-8")
                .replace("ignoreLogin=0", "ignoreLogin=1").getBytes("UTF-8"));
        host = host.restart();
        host.type("et_pin", "246810");
        host.click("btn_start");
        // Starting with a PIN stores savepin "true" in the SafeClientConfig preferences and the
        // PIN itself in DataPersistence.
        assertEquals("true", host.app.getSharedPreferences("SafeClientConfig", 0).getString("savepin", ""));
        assertEquals("246810", new String(DataPersistence.getInstance(host.app).getData("pin")));
        host = host.restart();
        // After the next restart, a user-switch broadcast carrying the user-10 extra must leave
        // the saved PIN loaded into sslClientConfig.
        host.app.sendBroadcast(new Intent("android.intent.action.USER_SWITCHED").putExtra("miui.intent.extra.FOREGROUND_USER_ID", 10));
        host.pump();
        assertEquals("246810", new String(MyApplication.myApplication.sslClientConfig.getPin()));
    }

    @Test
    public void guardianAlarmReachesTheEngine() throws Exception {
        Host host = new Host();
        host.launch();
        AlarmManager am = host.app.getSystemService(AlarmManager.class);
        SSLVPN sslvpn = MyApplication.myApplication.sslvpn = new SSLVPN();
        // An advice of 100 schedules no alarm, and one of 300 does. cancelOnceAlarm removes that
        // alarm. The alarm from the third advice is fired by hand, so its PendingIntent reaches
        // the engine, which logs guardianLearn opt:0.
        sslvpn.guardianAdvise(100);
        assertNull(shadowOf(am).getNextScheduledAlarm());
        sslvpn.guardianAdvise(300);
        GuardianHelper.cancelOnceAlarm(host.app);
        assertNull(shadowOf(am).getNextScheduledAlarm());
        sslvpn.guardianAdvise(300);
        shadowOf(am).getNextScheduledAlarm().operation.send();
        host.pump();
        assertTrue(ShadowLog.getLogsForTag("sslvpn").toString().contains("guardianLearn opt:0"));
    }

    @Test
    public void languageSettingAndEventsReachEngineAndScreens() {
        Host host = new Host();
        host.launch();
        // With automatic language off, the stored language reaches the engine at start. "en" gives
        // LANGUAGE_EN and "zh-CN" gives LANGUAGE_ZH, each after a restart.
        SharedPreferencesUtil.put(host.app, SPKey.AUTO_LANGUAGE, false);
        SharedPreferencesUtil.put(host.app, SPKey.CURRENT_LANGUAGE, "en");
        host = host.restart();
        assertEquals(SSLVPN.LANGUAGE_EN, ShadowSSLVPN.language);
        SharedPreferencesUtil.put(host.app, SPKey.CURRENT_LANGUAGE, "zh-CN");
        host = host.restart();
        assertEquals(SSLVPN.LANGUAGE_ZH, ShadowSSLVPN.language);
        host.click("btn_setting");
        // A LanguageEvent reaches the open settings screen and changes its locale. A
        // FinishActivityEvent naming ConnectSetActivity then closes it, back to
        // SafeVerifyActivity.
        OttoUtil.post(new LanguageEvent(Locale.CHINA));
        host.pump();
        assertEquals(Locale.CHINA, host.top().getResources().getConfiguration().getLocales().get(0));
        OttoUtil.post(new FinishActivityEvent(ConnectSetActivity.class.getName()));
        host.pump();
        assertTrue(host.top() instanceof SafeVerifyActivity);
    }

    @Test
    public void emmInstallsItsApkFromStorage() throws Exception {
        Host host = new Host();
        host.launch();
        // A two-byte file beginning 'P' 'K' is placed in external storage as emm_guiyang.apk.
        Files.write(new File(Environment.getExternalStorageDirectory(), "emm_guiyang.apk").toPath(), new byte[] {'P', 'K'});
        // areaVersion is 10000 only while onCreate reruns. It is reset to 0 in finally so later
        // tests see 0 even if onCreate throws.
        ReflectionHelpers.setStaticField(Compatibility.class, "areaVersion", 10000);
        try {
            // The app is taken off the Otto bus first, so the rerun of onCreate does not meet it
            // still registered.
            OttoUtil.unRegister(MyApplication.myApplication);
            MyApplication.myApplication.onCreate();
            host.pump();
        } finally {
            ReflectionHelpers.setStaticField(Compatibility.class, "areaVersion", 0);
        }
        assertEquals(true, SharedPreferencesUtil.get(host.app, "emm_apk_installed_flag", false));
    }
}
