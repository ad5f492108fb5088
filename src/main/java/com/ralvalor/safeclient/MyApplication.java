/*
 * Sets up the client in the app's main process only: it puts the private configuration files in
 * place, loads the tunnel settings from config.xml and conf.properties, starts the VPN library,
 * and listens for network, SIM, storage and exit broadcasts. attachBaseContext runs first and
 * fills curVersion, the private files, sslClientConfig and propertiesConfig, and onCreate builds
 * on all of these before it reads ClientVer.xml into upgradeConfig and registers the receiver. The
 * static myApplication reference is the shared state that the broadcast receiver reads, and it is
 * only set in the main process. When the area version equals 10000, the class also binds to the
 * EMM service and uses its onConnected callback to silently install the companion APKs that
 * dealAssetsFile copied to external storage.
 */
package com.ralvalor.safeclient;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.orhanobut.logger.LogLevel;
import com.orhanobut.logger.Logger;
import com.solvabex.SolvaBex;
import com.squareup.otto.Subscribe;
import com.ralvalor.safeclient.bean.SafeVerifyStageInfo;
import com.ralvalor.safeclient.bean.UpgradeVersionInfo;
import com.ralvalor.safeclient.config.PropertiesConfig;
import com.ralvalor.safeclient.config.SslClientConfig;
import com.ralvalor.safeclient.config.UpgradeConfig;
import com.ralvalor.safeclient.event.EventManager;
import com.ralvalor.safeclient.event.SDCardStateChangeListener;
import com.ralvalor.safeclient.ottoobj.ExitAppEvent;
import com.ralvalor.safeclient.utils.Compatibility;
import com.ralvalor.safeclient.utils.LocaleUtil;
import com.ralvalor.safeclient.utils.Log;
import com.ralvalor.safeclient.utils.OttoUtil;
import com.ralvalor.safeclient.utils.SharedPreferencesUtil;
import com.ralvalor.safeclient.utils.StringUtil;
import com.ralvalor.safeclient.wrapper.ConfigWrapper;
import com.ralvalor.safeclient.wrapper.QuitWrapper;
import com.ralvalor.sslvpn.SSLVPN;
import com.ralvalor.third.emm.EmmServcieCallback;
import com.ralvalor.third.emm.SecManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Serves as the process-wide Application and also as the callback that SecManager.initServer
 * receives in onCreate, so onConnected and onDisnnected run when the EMM service binds or drops.
 */
public class MyApplication extends Application implements EmmServcieCallback {
    public static final boolean isDebug = false;
    public static final String LOG_TAG = "SafeClient";

    // 客户端版本号(FromManifest)
    public String curVersion = "";

    // 环境标志
    public String env_flag = "";

    // 手机操作系统
    public String mobile_os = "";

    // 通道类型
    public String channel_type = "";

    // 白名单应用
    public String firewall = "";

    /**
     * close_wifi and close_bluetooth only hold resource strings read in onCreate; initDevState
     * decides on turning off Wi-Fi and Bluetooth from propertiesConfig, not from these strings.
     */
    public String close_wifi = "";

    public String close_bluetooth = "";

    public boolean isWeakPassWD = true;


    /**
     * Created empty in attachBaseContext and filled by readSslclientConfigFile; onCreate then adds
     * the private directory, SDK level, device path and open flag, and writeSslclientConfigFile
     * serialises the XML-backed fields back to config.xml.
     */
    public SslClientConfig sslClientConfig = null;

    /**
     * Created in onCreate just before readUpgradeConfigFile fills it, and written back to
     * ClientVer.xml by writeUpgradeConfigFile.
     */
    public UpgradeConfig upgradeConfig = null;

    /**
     * The broadcast receiver forwards network changes to this object only when it is non-null, so
     * a null value just skips the guardian and reconnect notifications.
     */
    public SSLVPN sslvpn = null;

    public Activity topActivity = null;

    /**
     * Stays null until onCreate creates an empty list.
     */
    public List<Activity> activityList = null;

    /**
     * Stays null if conf.properties cannot be opened, because loadProperties catches the
     * IOException and only prints it.
     */
    public PropertiesConfig propertiesConfig = null;

    /**
     * API level 19 (Android 4.4). getDevPath scans for the card only on this level or higher and
     * returns "" on older systems.
     */
    public static final int ANDROID_4_4_VERSION = 19;

    /**
     * Static, and set in attachBaseContext to the same package name through two assignments.
     */
    public static String packageName = "";

    /**
     * Holds the last path that opened successfully in getDevPath, with a trailing "/". Each scan
     * resets it to "" first.
     */
    String g_DevPath = "";
    public static final int OPEN_DEV_AUTO = 1;
    public static final int OPEN_DEV_BY_PATH = 2;
    /**
     * getDevPath leaves this at 0 after each failed open and sets it to OPEN_DEV_BY_PATH on
     * success. onCreate copies whatever value it has at that moment into sslClientConfig.
     */
    public static int devOpenFlag = 0;
    /**
     * Assigned in attachBaseContext only after the main-process check, so in any other process of
     * the app it stays null.
     */
    public static MyApplication myApplication = null;
    /**
     * initDevState resets this to 1. handleExitAppEvent sets it to 0 only when the properties
     * disable flag is 1.
     */
    public int disableFlag = 1;

    public static boolean selfStartFlag = false;

    public static boolean rememberPin = false;

    public static final String TAG = "MyApplication";

    /**
     * Filled in onCreate from BluetoothAdapter.getDefaultAdapter(), which returns null on devices
     * without Bluetooth.
     */
    public static BluetoothAdapter bluetoothAdapter = null;
    /**
     * Bound to the main looper, so runnables posted through getHandler run on the UI thread no
     * matter which thread posts them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public Handler getHandler() {
        return handler;
    }

    /**
     * Looks up the name of the current process by matching its pid against the running-process
     * list. It returns "" when there is no match, and attachBaseContext and onCreate then treat
     * the process as secondary and skip all setup.
     */
    private String getSelfProcessName() {
        String processName = "";
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> lists = am.getRunningAppProcesses();
        for (Iterator<ActivityManager.RunningAppProcessInfo> iterator = lists.iterator();
             iterator.hasNext(); ) {
            ActivityManager.RunningAppProcessInfo info = iterator.next();
            if (info.pid == pid) {
                processName = info.processName;
            }
        }
        return processName;
    }

    /**
     * Runs before onCreate. The order matters: curVersion must be known before dealAssetsFile
     * compares it with the stored version, and dealAssetsFile must place config.xml and
     * conf.properties in the files directory before they are parsed.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        String processName = getSelfProcessName();
        // Any other process of the same app, such as a separate service process, returns here with
        // no static reference, configuration or key-module setup; onCreate repeats this check.
        if (!processName.equals(base.getPackageName())) {
            return;
        }
        myApplication = this;
        // Writes the static packageName through the instance; the same field is assigned again a
        // few lines below with the same value.
        this.packageName = MyApplication.myApplication.getPackageName();
        //先通过包名读取版本
        Compatibility.initAreaVersion();
        Log.e(TAG, "CurrentVersion" + Compatibility.getAreaVersion());
        // 客户端版本号
        packageName = getPackageName();
        // If the package lookup fails, curVersion stays "". dealAssetsFile then stores "" as
        // preVersion, so the next start is handled as a first run again.
        try {
            curVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Get app version failed." + e.getMessage());
        }
        //复制必要文件
        dealAssetsFile();
        // 客户端配置
        sslClientConfig = new SslClientConfig();
        // Fills the sslClientConfig created just above. If any required XML element is missing, it
        // returns without setting any field.
        readSslclientConfigFile();
        //加载配置文件
        loadProperties();

        Log.e(TAG,"Call init key module int application");
        // Called last so the key module starts after both configuration sources have been loaded.
        Function.initKeyModule(false);
    }


    private static final int SIM_VALID = 0;
    private static final int SIM_INVALID = -1;

    /**
     * Starts as SIM_INVALID (-1), so the first SIM_STATE_CHANGED broadcast reports -1 as the
     * previous state to EventManager.
     */
    private static int simState = SIM_INVALID;

    /**
     * A single receiver serves all three registrations made in registerReceivers and branches on
     * the intent's action string.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            switch (action) {
                case "android.net.conn.CONNECTIVITY_CHANGE":
                    Log.d(TAG, "network state has changed");
                    MyApplication app = MyApplication.myApplication;
                    if (app.sslvpn != null) {
                        // Reports the network switch to the VPN guardian, passing the enum
                        // ordinals of the option and of the current network type.
                        app.sslvpn.guardianLearn(GuardianHelper.guardian_option.G_OPT_NETWORK_SWITCHED
                                .ordinal(), GuardianHelper.getNetWorkType(context).ordinal());
                    }
                    ConnectivityManager connectivityManager =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                    // When the active network is connected, the tunnel is told to reconnect. When
                    // it is not connected while the VPN is up, a failed verification stage is
                    // added to the service for the current transport mode.
                    if(activeNetInfo != null && activeNetInfo.isConnected()){
                        if (app.sslvpn != null) {
                            app.sslvpn.notifyNetworkReconnect(1);
                        }
                    }else{
                        if(Function.isVPNConnected()){
                            // MODE_TRANS selects VpnService's error state and stage list; every
                            // other transport mode uses TunVpnService's.
                            if(ConfigWrapper.MODE_TRANS ==
                                    MyApplication.myApplication.sslClientConfig.transportMode){
                                VpnService.errorState = StringUtil.getStringRes(MyApplication.myApplication,R.string.check_network);
                                SafeVerifyStageInfo vi = new SafeVerifyStageInfo();
                                vi.name = StringUtil.getStringRes(MyApplication.myApplication,R.string.safe_verify);
                                vi.error = VpnService.errorState;
                                vi.result = StringUtil.getStringRes(MyApplication.myApplication,R.string.fail);
                                VpnService.sslStageList.add(vi);
                            }else{
                                TunVpnService.errorState = StringUtil.getStringRes(MyApplication.myApplication, R.string.check_network);
                                SafeVerifyStageInfo vi = new SafeVerifyStageInfo();
                                vi.name = StringUtil.getStringRes(MyApplication.myApplication,R.string.safe_verify);
                                vi.error = TunVpnService.errorState;
                                vi.result = StringUtil.getStringRes(MyApplication.myApplication, R.string.fail);
                                TunVpnService.sslStageList.add(vi);
                            }
                            // Refreshes the verification screen after the stage has been added, so
                            // it shows the new network failure.
                            com.ralvalor.safeclient.activity.SafeVerifyActivity.refresh();
                        }
                    }
                    break;
                case "android.intent.action.SIM_STATE_CHANGED":
                    TelephonyManager tm = (TelephonyManager)context.getSystemService(
                            Context.TELEPHONY_SERVICE);
                    // The old value is kept before it is overwritten, so the listeners receive the
                    // transition as a (previous, current) pair.
                    int prevState = simState;
                    simState = tm.getSimState();

                    Log.d(TAG, "sim state changed.Current state " + simState);

                    EventManager.getInstance().onSimStateChanged(prevState, simState);
                    break;
                case Intent.ACTION_MEDIA_MOUNTED:
                case Intent.ACTION_MEDIA_EJECT:
                    // Both media actions lead to one call. ACTION_MEDIA_EJECT maps to SDCARD_EJECT
                    // and the only other action routed here, ACTION_MEDIA_MOUNTED, maps to
                    // SDCARD_MOUNTED.
                    EventManager.getInstance().onSDCardStateChanged(Intent.ACTION_MEDIA_EJECT.equals(action)
                            ? SDCardStateChangeListener.SDCARD_EJECT : SDCardStateChangeListener.SDCARD_MOUNTED);
                    break;
                // Acts only in the tun-package build and only when
                // propertiesConfig.hasProviderKey() returns 1; in every other case the broadcast
                // is ignored.
                case "com.ralvalor.safeclient.EXIT_TUN_CLIENT":
                    //收到对端退出消息
                    if(getPackageName().equals("com.ralvalor.safeclient.tun") && MyApplication.this.propertiesConfig.hasProviderKey() == 1){
                        //转发客户端正在使用外置密管的情况直接退出
                        Log.d(TAG,"Forward client cover card not avalible, exit tun client!!");
                        // The VPN is stopped at once, and exitApp runs 2000 ms later on a Timer
                        // thread, so the stop request is issued well before the app exits.
                        Function.stopVPN(myApplication);
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                Function.exitApp(myApplication);
                            }
                        },2000);
                    }
                    break;
                case "com.ralvalor.safeclient.action.STOP_SERVICE":
                    // Stops the VPN using the receiver's context; unlike the exit case, the app
                    // keeps running.
                    Function.stopVPN(context);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Registers the same receiver three times. The SD-card filter declares the "file" data scheme
     * because media mount and eject intents carry a file URI, and a filter without a scheme would
     * not match them.
     */
    private void registerReceivers() {
        IntentFilter recFilter = new IntentFilter();
        recFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
        recFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // This first registration has no sender permission, so any sender's SIM and connectivity
        // broadcasts reach the receiver.
        registerReceiver(this.broadcastReceiver, recFilter);
        // Exit and stop come only from senders holding the signature permission: this app and the forward client.
        IntentFilter exitFilter = new IntentFilter("com.ralvalor.safeclient.EXIT_TUN_CLIENT");
        exitFilter.addAction("com.ralvalor.safeclient.action.STOP_SERVICE");
        registerReceiver(this.broadcastReceiver, exitFilter, "com.ralvalor.safeclient.permission.EXIT_CLIENT", null);
        IntentFilter sdFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        sdFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        sdFilter.addDataScheme("file");
        registerReceiver(this.broadcastReceiver, sdFilter);
    }

    /**
     * A single unregisterReceiver call removes every filter registered for this receiver,
     * including all three from registerReceivers.
     */
    private void unregisterReceivers() {
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Android calls onTerminate only in emulated processes, so on real devices the receivers are
     * in practice released when the process dies.
     */
    @Override
    public void onTerminate() {
        unregisterReceivers();
        super.onTerminate();
    }

    /**
     * Reads conf.properties from the files directory, where dealAssetsFile places it. On an
     * IOException the trace is printed and propertiesConfig keeps its previous value, which is
     * null at startup.
     */
    private void loadProperties() {
        String propertiesPath = "conf.properties";
        InputStream in = null;
        try {
            in = new FileInputStream(new File(getFilesDir(), propertiesPath));
            propertiesConfig = new PropertiesConfig(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * onCreate calls this before any other setup, so the process is killed before anything uses
     * resources that are unavailable during a package replace.
     */
    private void checkAppReplacingState() {
        // getResources will return null if app is upgrading.
        if (getResources() == null) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Repeats the main-process check, then initialises the database, the event bus, logging,
     * locale, the remaining config fields, the upgrade info, device state, crash logging, the VPN
     * library, and finally the broadcast receivers. It relies on sslClientConfig and
     * propertiesConfig that attachBaseContext already prepared.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        String processName = getSelfProcessName();
        if (!processName.equals(getPackageName())) {
            return;
        }
        checkAppReplacingState();
        // 应用初始化和配置
        QuitWrapper.resetHasBeenQuit(this);
        Log.d(TAG, "application INIT");
        com.raizlabs.android.dbflow.config.FlowManager.init(new com.raizlabs.android.dbflow.config.FlowConfig.Builder(this).build());
        // Registering with Otto is what lets handleExitAppEvent receive ExitAppEvent posts.
        OttoUtil.register(this);
        initLogger();
        //SDK语言设置
        if (LocaleUtil.autoChoose(this)) {
            SSLVPN.setLocale(Locale.getDefault());
        } else {
            Locale locale = LocaleUtil.getCurrent(this);
            if (locale != null)
                SSLVPN.setLocale(locale);
        }
        File filesDir = this.getFilesDir();

        //存储私有路径
        final String privDir = "/data/data/com.ralvalor.safeclient/files/";
        // The hard-coded path is used only when getFilesDir() returns null; otherwise the real
        // files directory replaces it.
        String internalFilesDir = privDir;
        if (filesDir != null) {
            internalFilesDir = filesDir.getPath();
            Log.d(TAG, "getFilesDir = " + internalFilesDir);
        }

        // 环境标志
        env_flag = this.getResources().getString(R.string.env_flag);

        // 手机操作系统
        mobile_os = this.getResources().getString(R.string.mobile_os);

        // 通道类型
        channel_type = this.getResources().getString(R.string.channel_type);

        // 白名单应用
        firewall = this.getResources().getString(R.string.firewall);

        // wifi
        close_wifi = this.getResources().getString(R.string.close_wifi);

        // 蓝牙
        close_bluetooth = this.getResources().getString(R.string.close_bluetooth);


        activityList = new ArrayList<Activity>();

        // The private directory is passed as bytes in the platform default charset. The device
        // path is set to empty bytes, and devOpenFlag is 0 here unless getDevPath has already run.
        sslClientConfig.setPrivDir(internalFilesDir.getBytes());
        sslClientConfig.setSdkVersion(Build.VERSION.SDK_INT);
        sslClientConfig.setDevPath("".getBytes());
        sslClientConfig.setDevOpenFlag(devOpenFlag);


        upgradeConfig = new UpgradeConfig();
        // Must come after upgradeConfig is created, because readUpgradeConfigFile writes into that
        // object.
        readUpgradeConfigFile();

        // initDevState reads propertiesConfig, so it depends on loadProperties having run in
        // attachBaseContext.
        initDevState();

        File externalFilesDir = this.getExternalFilesDir(null);
        // Crash logs go to a "crash" folder under the external files directory. If external
        // storage is unavailable, the crash handler is not set up.
        if (externalFilesDir != null) {
            String extFilePath = externalFilesDir.getAbsolutePath();
            CrashHandler crash = CrashHandler.getInstance();
            crash.init(getApplicationContext(), extFilePath + "/crash");
        }
        //初始化vpn连接标志
        Function.setSafeVpnState(getApplicationContext(),false);
        // Both tunnel-state flags are set to false at startup, so a fresh process never starts out
        // reporting a connected VPN.
        Function.setSafeTunVpnState(getApplicationContext(),false);
        //EMM服务初始化
        if(Compatibility.getAreaVersion() == 10000){
            // Passes this object as the callback, so onConnected runs once the EMM service binds.
            // checkDevAdmin then starts the EMM init service directly.
            SecManager.getInstance().initServer(this,this);
            checkDevAdmin();
        }


        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // vpn初始化
        SSLVPN.initVPN(getPackageName(), getFilesDir().getPath(), 0,
                Compatibility.needBindAllIP() ? 1 : 0, propertiesConfig.getDisablePublicNetwork());

        // Registered last, so the receiver's handlers find sslClientConfig, propertiesConfig and
        // the VPN library already initialised.
        registerReceivers();

    }

    /**
     * Starts the EMM init service with an explicit package through setPackage, because an implicit
     * intent is not enough to start a service.
     */
    public void checkDevAdmin() {
        Intent intent = new Intent();
        intent.setAction("com.ralvalor.emm.InitService");
        intent.setPackage("com.ralvalor.emm");
        startService(intent);
    }

    /**
     * Tries each candidate directory from findSdcardPrivatePath in list order, with "/" appended,
     * and returns the first one that OpenSTFCard opens with a non-zero handle. The handle is
     * closed at once, so only the path and devOpenFlag are kept. It returns "" when no candidate
     * opens or when the API level is below 19; for example, candidates [A, B] where only B opens
     * return "B/", with devOpenFlag equal to OPEN_DEV_BY_PATH.
     */
    public String getDevPath() {
        this.getExternalFilesDir(null);
        int handle  = 0;
        Log.d(TAG, "getDevPath()");

        SolvaBex stf = new SolvaBex();
        if (Build.VERSION.SDK_INT >= ANDROID_4_4_VERSION) {
            //扫描公有路径
            final String symbol =  "/";
            ArrayList<String> devList = null;

            String devpath_ = "";
            g_DevPath = "";
            devList = Function.findSdcardPrivatePath(Compatibility.getTFPackage(this));
            for (int i = 0; i < devList.size(); i++) {
                devpath_  = devList.get(i) + symbol;

                Log.d(TAG, "devpath = " + devpath_);
                handle = stf.OpenSTFCard(devpath_);
                // A zero handle means the open failed. devOpenFlag is reset to 0 on each failure,
                // so after a fully failed scan it is 0.
                if (0 != handle) {
                    g_DevPath = devpath_;
                    Log.d(TAG,"OpenSTFCard success, g_DevPath = " + g_DevPath);
                    devOpenFlag = OPEN_DEV_BY_PATH;
                    stf.CloseSTFCard(handle);
                    return g_DevPath;
                } else {
                    devOpenFlag = 0;
                    Log.d(TAG, "OpenSTFCard failed,handle = " + handle);
                }
            }
        }
        return "" ;
    }

    /**
     * Only ever turns radios off, never on: each radio is disabled only when it is on or turning
     * on and the matching properties flag equals 1.
     */
    public void initDevState() {
        disableFlag = 1;
        // 关闭wifi
        WifiManager wifiManager = (WifiManager)this.getSystemService(Context.WIFI_SERVICE);
        //写文件来控制
        if (wifiManager != null) {
            int wifiState = wifiManager.getWifiState();
            if (WifiManager.WIFI_STATE_ENABLING == wifiState || WifiManager.WIFI_STATE_ENABLED == wifiState ) {
                // setWifiEnabled(false) is a request; on newer platform levels apps may not be
                // allowed to toggle Wi-Fi, and the call then has no effect.
                if (1 == propertiesConfig.getmDisableWifi()) {
                    wifiManager.setWifiEnabled(false);
                    Log.d(TAG,"setWifiEnabled(false)");
                }
            }
        }

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        //write file to control bluetooth
        if (btAdapter != null) {
            int state = btAdapter.getState();
            if (BluetoothAdapter.STATE_TURNING_ON == state || BluetoothAdapter.STATE_ON == state) {
                if (1 == propertiesConfig.getmDisableBluetooth()) {
                    // Any exception from disable(), such as a missing Bluetooth admin permission,
                    // is printed and ignored, so startup goes on with Bluetooth unchanged.
                    try {
                        btAdapter.disable();
                        Log.d(TAG,"bluetooth.disable");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Parses config.xml in the files directory and uses only the first CONFIGINFO element. Every
     * required child is checked before any setter runs, in a fixed order, and the first missing or
     * empty one shows a toast and returns. So either all XML-backed fields are set or none are.
     */
    public void readSslclientConfigFile() {
        DocumentBuilderFactory factory;
        DocumentBuilder builder;
        Document document = null;
        FileInputStream is = null;
        String privatePath = "";

        try {
            factory = DocumentBuilderFactory.newInstance();
            builder = factory.newDocumentBuilder();

            privatePath = this.getFilesDir().getPath();
            is = new FileInputStream(privatePath + "/config.xml");
            document = builder.parse(is);

            Element root = document.getDocumentElement();

            NodeList nodeList = root.getElementsByTagName("CONFIGINFO");
            Element elt = null;
            Node eltTransportMode = null;
            Node eltCertMode = null;
            Node eltGatewayIp = null;
            Node eltGatewayIp2 = null;
            Node eltGatewayIp3 = null;
            Node eltGatewayPort = null;
            Node eltCipherSuit = null;
            Node eltConnectTimeout = null;
            Node eltRetryConnectCount = null;
            Node eltRole = null;
            Node eltPrivatePort = null;
            Node eltCertId = null;
            Node eltPubkeyId = null;
            Node eltPrikeyId = null;
            Node eltLogSwitch = null;
            Node eltLogLevel = null;
            Node eltLogFileSize = null;
            Node eltMixNum = null;
            Node eltMixDeno = null;
            Node eltAclVersion = null;
            // If there is no CONFIGINFO element, nothing is set and no toast appears.
            if (nodeList != null && nodeList.getLength() > 0) {
                elt = (Element)nodeList.item(0);

                eltTransportMode = elt.getElementsByTagName("TRANSPORTMODE").item(0);
                if (eltTransportMode == null || eltTransportMode.getFirstChild() == null) {
                    Toast.makeText(this, R.string.config_error_trans_mode_empty, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                eltCertMode = elt.getElementsByTagName("CERTMODE").item(0);
                if (eltCertMode == null || eltCertMode.getFirstChild() == null) {
                    Toast.makeText(this, R.string.config_error_cert_empty, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                eltGatewayIp = elt.getElementsByTagName("GATEWAYIP").item(0);
                if (eltGatewayIp == null || eltGatewayIp.getFirstChild() == null) {
                    Toast.makeText(
                                this,
                                R.string.config_error_gateway1_address_empty,
                                Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                // GATEWAYIP2 and GATEWAYIP3 are the only optional elements; a missing one does not
                // stop parsing.
                eltGatewayIp2 = elt.getElementsByTagName("GATEWAYIP2").item(0);
                eltGatewayIp3 = elt.getElementsByTagName("GATEWAYIP3").item(0);

                eltGatewayPort = elt.getElementsByTagName("GATEWAYPORT").item(0);
                if (eltGatewayPort == null || eltGatewayPort.getFirstChild() == null) {
                    Toast.makeText(this, R.string.config_error_gateway_port_empty, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                eltCipherSuit = elt.getElementsByTagName("CIPHERSUITE").item(0);
                if (eltCipherSuit == null || eltCipherSuit.getFirstChild() == null) {
                    Toast.makeText(this, R.string.config_error_cipher_suite_empty,
                                    Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                eltConnectTimeout = elt.getElementsByTagName("CONNECTTIMEOUT").item(0);
                if (eltConnectTimeout == null || eltConnectTimeout.getFirstChild() == null) {
                    Toast.makeText(this, R.string.config_error_connect_timeout_empty,
                                    Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                eltRetryConnectCount = elt.getElementsByTagName("RETRYCONNECTCOUNT").item(0);
                if (eltRetryConnectCount == null || eltRetryConnectCount.getFirstChild() == null) {
                    Toast.makeText(this, R.string.config_error_reconnect_count_empty,
                                    Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                eltRole = elt.getElementsByTagName("ROLE").item(0);
                if (eltRole == null || eltRole.getFirstChild() == null) {
                    Toast.makeText(this, R.string.config_error_role_empty, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                eltPrivatePort = elt.getElementsByTagName("PRIVATEPORT").item(0);
                if (eltPrivatePort == null || eltPrivatePort.getFirstChild() == null) {
                    Toast.makeText(this, R.string.config_error_private_port_empty,
                                    Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                eltCertId = elt.getElementsByTagName("CERTID").item(0);
                if (eltCertId == null || eltCertId.getFirstChild() == null) {
                    Toast.makeText(this, R.string.config_error_cert_id_empty, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                eltPubkeyId = elt.getElementsByTagName("PUBKEYID").item(0);
                if (eltPubkeyId == null || eltPubkeyId.getFirstChild() == null) {
                    Toast.makeText(this, R.string.config_error_pubkey_id_empty, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                eltPrikeyId = elt.getElementsByTagName("PRIKEYID").item(0);
                if (eltPrikeyId == null || eltPrikeyId.getFirstChild() == null) {
                    Toast.makeText(this, R.string.config_error_prikey_id_empty, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                eltLogSwitch = elt.getElementsByTagName("LOGSWITCH").item(0);
                if (eltLogSwitch == null || eltLogSwitch.getFirstChild() == null) {
                    Toast.makeText(this, R.string.config_error_log_switch_empty,
                                    Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                eltLogLevel = elt.getElementsByTagName("LOGLEVEL").item(0);
                if (eltLogLevel == null || eltLogLevel.getFirstChild() == null) {
                    Toast.makeText(this, R.string.config_error_log_level_empty, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                eltLogFileSize = elt.getElementsByTagName("LOGFILESIZE").item(0);
                if (eltLogFileSize == null || eltLogFileSize.getFirstChild() == null) {
                    Toast.makeText(this, R.string.config_error_log_size_empty, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                eltMixNum = elt.getElementsByTagName("MIXNUM").item(0);
                if (eltMixNum == null || eltMixNum.getFirstChild() == null) {
                    Toast.makeText(this, R.string.config_error_mix_num_empty, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                eltMixDeno = elt.getElementsByTagName("MIXDENO").item(0);
                if (eltMixDeno == null || eltMixDeno.getFirstChild() == null) {
                    Toast.makeText(this, R.string.config_error_mix_deno_empty, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                eltAclVersion = elt.getElementsByTagName("ACLVERSION").item(0);
                if (eltAclVersion == null || eltAclVersion.getFirstChild() == null) {
                    Toast.makeText(this, R.string.config_error_acl_version_empty,
                                    Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                String transportMode = eltTransportMode.getFirstChild().getNodeValue();
                String certMode = eltCertMode.getFirstChild().getNodeValue();
                String gatewayIp = eltGatewayIp.getFirstChild().getNodeValue();
                String gatewayIp2, gatewayIp3;
                // A missing backup gateway falls back to the primary IP in the local variable, but
                // the setters below run only when the element has text, so the fallback value is
                // never stored.
                if (eltGatewayIp2 != null && eltGatewayIp2.getFirstChild() != null) {
                    gatewayIp2 = eltGatewayIp2.getFirstChild().getNodeValue();
                } else {
                    gatewayIp2 = gatewayIp;
                }
                if (eltGatewayIp3 != null && eltGatewayIp3.getFirstChild() != null) {
                    gatewayIp3 = eltGatewayIp3.getFirstChild().getNodeValue();
                } else {
                    gatewayIp3 = gatewayIp;
                }
                String gatewayPort = eltGatewayPort.getFirstChild().getNodeValue();
                String cipherSuit = eltCipherSuit.getFirstChild().getNodeValue();
                String connectTimeout = eltConnectTimeout.getFirstChild().getNodeValue();
                String retryConnectCount = eltRetryConnectCount.getFirstChild().getNodeValue();
                String roleStr = eltRole.getFirstChild().getNodeValue();
                String certId = eltCertId.getFirstChild().getNodeValue();
                String pubkeyId = eltPubkeyId.getFirstChild().getNodeValue();
                String prikeyId = eltPrikeyId.getFirstChild().getNodeValue();
                String priPort = eltPrivatePort.getFirstChild().getNodeValue();
                String logSwitch = eltLogSwitch.getFirstChild().getNodeValue();
                String logLevel = eltLogLevel.getFirstChild().getNodeValue();
                String logFileSize = eltLogFileSize.getFirstChild().getNodeValue();
                String mixNum = eltMixNum.getFirstChild().getNodeValue();
                String mixDeno = eltMixDeno.getFirstChild().getNodeValue();
                String aclVerison = eltAclVersion.getFirstChild().getNodeValue();

                // Numeric fields are parsed with Integer.parseInt, so each text node must be a
                // plain decimal number.
                sslClientConfig.setTransportMode(Integer.parseInt(transportMode));
                sslClientConfig.setCertMode(Integer.parseInt(certMode));
                sslClientConfig.setGateWayIp(gatewayIp.getBytes());
                if (eltGatewayIp2 != null && eltGatewayIp2.getFirstChild() != null) {
                    sslClientConfig.setGateWayIp2(gatewayIp2.getBytes());
                }
                if (eltGatewayIp3 != null && eltGatewayIp3.getFirstChild() != null) {
                    sslClientConfig.setGateWayIp3(gatewayIp3.getBytes());
                }
                sslClientConfig.setGateWayPort(Integer.parseInt(gatewayPort));
                sslClientConfig.setCipherSuit(Integer.parseInt(cipherSuit));
                sslClientConfig.setConnectTimeOut(Integer.parseInt(connectTimeout));
                sslClientConfig.setRetryConnectCount(Integer.parseInt(retryConnectCount));
                sslClientConfig.setLogSwitch(Integer.parseInt(logSwitch));
                sslClientConfig.setLogLevel(Integer.parseInt(logLevel));
                sslClientConfig.setLogFileSize(Integer.parseInt(logFileSize));
                sslClientConfig.setMixNum(Integer.parseInt(mixNum));
                sslClientConfig.setMixDeno(Integer.parseInt(mixDeno));
                sslClientConfig.setAclVersion(Integer.parseInt(aclVerison));
                sslClientConfig.setRole(Integer.parseInt(roleStr));
                sslClientConfig.setPrivatePort(Integer.parseInt(priPort));

                // Each id decodes into a 2-byte buffer, matching the four hex digits per id that
                // writeSslclientConfigFile writes with two %02x groups.
                byte[] byt_certId = new byte[2];
                byte[] byt_pubkeyId = new byte[2];
                byte[] byt_prikeyId = new byte[2];
                Function.Hex_Decode(certId.getBytes(), byt_certId, 2);
                Function.Hex_Decode(pubkeyId.getBytes(), byt_pubkeyId, 2);
                Function.Hex_Decode(prikeyId.getBytes(), byt_prikeyId, 2);

                sslClientConfig.setCertId(byt_certId);
                sslClientConfig.setPubkeyId(byt_pubkeyId);
                sslClientConfig.setPrikeyId(byt_prikeyId);

                // The CA certificate path always points to ca.cer in the same private directory,
                // where dealAssetsFile puts it.
                String caPath = privatePath + "/ca.cer";

                sslClientConfig.setCaPath(caPath.getBytes());
            }

        } catch (IOException e) {
            // nothing
        } catch (SAXException e) {
            // nothing
        } catch (ParserConfigurationException e) {
            // nothing
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // nothing
                }
            }
            document = null;
            builder = null;
            factory = null;
        }
    }

    /**
     * Builds config.xml as a string using the same tag names that readSslclientConfigFile expects,
     * then writes it to the private files directory. The values are concatenated into the XML
     * without escaping.
     */
    public void writeSslclientConfigFile() {
        StringBuffer configXml = new StringBuffer();
        configXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        configXml.append("<Root>");
        configXml.append("<CONFIGINFO>");
        configXml.append("<TRANSPORTMODE>" + sslClientConfig.transportMode + "</TRANSPORTMODE>");
        configXml.append("<CERTMODE>" + sslClientConfig.certMode + "</CERTMODE>");
        configXml.append(
                "<GATEWAYIP>" + new String(sslClientConfig.gateWayIp) + "</GATEWAYIP>");
        String gw2 = null;
        // A null backup gateway is written as an empty element. The reader sees no child node for
        // it and leaves that gateway unset, so null survives a write and a read.
        if (sslClientConfig.gateWayIp2 == null) {
            gw2 = "";
        } else {
            gw2 = new String(sslClientConfig.gateWayIp2);
        }
        String gw3 = null;
        if (sslClientConfig.gateWayIp3 == null) {
            gw3 = "";
        } else {
            gw3 = new String(sslClientConfig.gateWayIp3);
        }
        configXml.append("<GATEWAYIP2>" + gw2 + "</GATEWAYIP2>");
        configXml.append("<GATEWAYIP3>" + gw3 + "</GATEWAYIP3>");
        configXml.append("<GATEWAYPORT>" + sslClientConfig.gateWayPort + "</GATEWAYPORT>");
        configXml.append("<CIPHERSUITE>" + sslClientConfig.cipherSuit + "</CIPHERSUITE>");
        configXml.append("<CONNECTTIMEOUT>" + sslClientConfig.connectTimeOut + "</CONNECTTIMEOUT>");
        configXml.append("<RETRYCONNECTCOUNT>" + sslClientConfig.retryConnectCount
                + "</RETRYCONNECTCOUNT>");
        configXml.append("<ROLE>" + sslClientConfig.role + "</ROLE>");
        configXml.append("<PRIVATEPORT>" + sslClientConfig.privatePort + "</PRIVATEPORT>");
        // Each id byte becomes two lowercase hex digits. Java's %x formats a negative Byte as
        // unsigned, so the bytes {1, -1} give "01ff".
        String certId = String.format("%02x",
                Byte.valueOf(sslClientConfig.certId[0])) + String.format("%02x",
                Byte.valueOf(sslClientConfig.certId[1]));
        String pubkeyId = String.format("%02x",
                Byte.valueOf(sslClientConfig.pubkeyId[0])) + String.format("%02x",
                Byte.valueOf(sslClientConfig.pubkeyId[1]));
        String prikeyId = String.format("%02x",
                Byte.valueOf(sslClientConfig.prikeyId[0])) + String.format("%02x",
                Byte.valueOf(sslClientConfig.prikeyId[1]));
        configXml.append("<CERTID>" + certId + "</CERTID>");
        configXml.append("<PUBKEYID>" + pubkeyId + "</PUBKEYID>");
        configXml.append("<PRIKEYID>" + prikeyId + "</PRIKEYID>");
        configXml.append("<LOGSWITCH>" + sslClientConfig.logSwitch + "</LOGSWITCH>");
        configXml.append("<LOGLEVEL>" + sslClientConfig.logLevel + "</LOGLEVEL>");
        configXml.append("<LOGFILESIZE>" + sslClientConfig.logFileSize + "</LOGFILESIZE>");
        configXml.append("<MIXNUM>" + sslClientConfig.mixNum + "</MIXNUM>");
        configXml.append("<MIXDENO>" + sslClientConfig.mixDeno + "</MIXDENO>");
        configXml.append("<ACLVERSION>" + sslClientConfig.aclVersion + "</ACLVERSION>");
        configXml.append("</CONFIGINFO>");
        configXml.append("</Root>");
        Function.writePrivateFile(this, "config.xml", configXml.toString());
    }

    /**
     * Refreshes private files based on the version stored in SharedPreferences. On a first run (no
     * stored version) or after a version change, it moves all five files and, for area 10000,
     * copies the two companion APKs to the root of external storage. When the version is
     * unchanged, it moves only ca.cer and tuncontrol. For example, a stored "2.0" with a current
     * "2.1" takes the full path.
     */
    public void dealAssetsFile() {
        SharedPreferences preference =
                this.getSharedPreferences("SafeClientConfig", Context.MODE_PRIVATE);
        String preVersion = preference.getString("preVersion", "");
        Log.d("app", "preVersion " + preVersion);
        Log.d("app", "curVersion " + curVersion);
        // 如果是第一次启动
        if (preVersion.equals("")) {
            // 存储新版本信息
            SharedPreferences.Editor editor = preference.edit();
            editor.putString("preVersion", curVersion);
            // commit() writes synchronously, so the version is saved before the files are moved.
            editor.commit();

            if (Compatibility.getAreaVersion() == 10000) {
                Log.d("app", "copy emm apk file");
                Function.copyAssets(this,
                        Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "emm_guiyang.apk",
                        "emm_guiyang.apk");

                Log.d("app", "copy push apk file");
                Function.copyAssets(this,
                        Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "push_guiyang.apk",
                        "push_guiyang.apk");
            }

            Function.moveFile(this,"ca.cer");
            Function.moveFile(this,"config.xml");
            Function.moveFile(this,"ClientVer.xml");
            Function.moveFile(this,"tuncontrol");
            Function.moveFile(this,"conf.properties");
        }
        else {

            // On an unchanged version, config.xml, ClientVer.xml and conf.properties are not moved
            // here, so copies that writeSslclientConfigFile or writeUpgradeConfigFile may have
            // saved are not touched.
            if (preVersion.equals(curVersion)) {
                Function.moveFile(this,"ca.cer");
                Function.moveFile(this,"tuncontrol");
            }
            else {
                Function.moveFile(this,"ca.cer");
                Function.moveFile(this,"config.xml");
                Function.moveFile(this,"ClientVer.xml");
                Function.moveFile(this,"tuncontrol");
                Function.moveFile(this,"conf.properties");

                if (Compatibility.getAreaVersion() == 10000) {
                    Function.copyAssets(this,
                            Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "emm_guiyang.apk",
                            "emm_guiyang.apk");

                    Function.copyAssets(this,
                            Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "push_guiyang.apk",
                            "push_guiyang.apk");
                }
            }

            // 存储新版本信息
            SharedPreferences.Editor editor = preference.edit();
            // Both branches that find a stored version write the current version back, so the next
            // start compares against it.
            editor.putString("preVersion", curVersion);
            editor.commit();
        }

    }

    /**
     * Reads ClientVer.xml into upgradeConfig. ServerIP and ServerPort are read only when they have
     * text, while Factory, Mod, OS, Soft and UserName are read without that check. Each Ver
     * element becomes an UpgradeVersionInfo appended to verList, which is not cleared first.
     */
    public void readUpgradeConfigFile() {
        DocumentBuilderFactory factory;
        DocumentBuilder builder;
        Document document = null;
        FileInputStream is = null;
        String privatePath = "";
        try {
            factory = DocumentBuilderFactory.newInstance();
            builder = factory.newDocumentBuilder();

            privatePath = this.getFilesDir().getPath();

            is = new FileInputStream(privatePath + "/ClientVer.xml");
            document = builder.parse(is);

            Element root = document.getDocumentElement();

            Node eltIP = root.getElementsByTagName("ServerIP").item(0);
            Node eltPort = root.getElementsByTagName("ServerPort").item(0);
            Node eltFactory = root.getElementsByTagName("Factory").item(0);
            Node eltMod = root.getElementsByTagName("Mod").item(0);
            Node eltOS = root.getElementsByTagName("OS").item(0);
            Node eltSoft = root.getElementsByTagName("Soft").item(0);
            Node eltUserName = root.getElementsByTagName("UserName").item(0);

            if (eltIP.getFirstChild() != null) {
                upgradeConfig.serverIp = eltIP.getFirstChild().getNodeValue();
            }
            if (eltPort.getFirstChild() != null) {
                upgradeConfig.serverPort = eltPort.getFirstChild().getNodeValue();
            }
            upgradeConfig.factory = eltFactory.getFirstChild().getNodeValue();
            upgradeConfig.mod = eltMod.getFirstChild().getNodeValue();
            upgradeConfig.os = eltOS.getFirstChild().getNodeValue();
            upgradeConfig.soft = eltSoft.getFirstChild().getNodeValue();
            upgradeConfig.userName = eltUserName.getFirstChild().getNodeValue();

            NodeList nodeList = root.getElementsByTagName("Ver");
            int nodeNum = nodeList.getLength();
            Element childElement = null;
            NodeList childList = null;
            for (int i = 0; i < nodeNum; i++) {
                UpgradeVersionInfo vi = new UpgradeVersionInfo();
                childElement = (Element)nodeList.item(i);
                childList = childElement.getElementsByTagName("Version");
                vi.version = childList.item(0).getFirstChild().getNodeValue();
                childList = childElement.getElementsByTagName("Date");
                vi.date = childList.item(0).getFirstChild().getNodeValue();
                childList = childElement.getElementsByTagName("Note");
                // Note may be empty. When it is, vi.note keeps its default value.
                if (childList.item(0).getFirstChild() != null) {
                    vi.note = childList.item(0).getFirstChild().getNodeValue();
                }

                upgradeConfig.verList.add(vi);
            }
        } catch (IOException e) {
            // nothing
        } catch (SAXException e) {
            // nothing
        } catch (ParserConfigurationException e) {
            // nothing
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // nothing
                }
            }
            document = null;
            builder = null;
            factory = null;
        }
    }

    /**
     * Writes upgradeConfig back in the layout that readUpgradeConfigFile reads. Soft and UserName
     * are written as fixed literals rather than the values read earlier, so those two fields do
     * not round-trip.
     */
    public void writeUpgradeConfigFile() {
        StringBuffer verXml = new StringBuffer();
        verXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        verXml.append("<Root>");
        verXml.append("<ServerIP>" + upgradeConfig.serverIp + "</ServerIP>");
        verXml.append("<ServerPort>" + upgradeConfig.serverPort + "</ServerPort>");
        verXml.append("<Factory>" + upgradeConfig.factory + "</Factory>");
        verXml.append("<Mod>" + upgradeConfig.mod + "</Mod>");
        verXml.append("<OS>" + upgradeConfig.os + "</OS>");
        verXml.append("<Soft>安全客户端</Soft>");
        verXml.append("<UserName>sampleuser</UserName>");

        int verListNum = upgradeConfig.verList.size();
        UpgradeVersionInfo vi = null;
        for (int i = 0; i < verListNum; i++) {
            vi = upgradeConfig.verList.get(i);
            verXml.append("<Ver>");
            verXml.append("<Version>" + vi.version + "</Version>");
            verXml.append("<Date>" + vi.date + "</Date>");
            verXml.append("<Note>" + vi.note + "</Note>");
            verXml.append("</Ver>");
        }

        verXml.append("</Root>");

        Function.writePrivateFile(this, "ClientVer.xml", verXml.toString());
    }

    /**
     * Because isDebug is the constant false, Logger is set to LogLevel.NONE and prints nothing.
     * methodCount(3) only takes effect when the level is FULL.
     */
    private void initLogger() {
        Logger.init(MyApplication.LOG_TAG)
                .methodCount(3)
                .logLevel(MyApplication.isDebug ? LogLevel.FULL : LogLevel.NONE);
    }

    /**
     * Delivered through the Otto registration in onCreate. It clears disableFlag only when the
     * properties disable flag is 1 and otherwise leaves it unchanged.
     */
    @Subscribe
    public void handleExitAppEvent(ExitAppEvent event) {
        if (1 == propertiesConfig.getmDisableFlag()) {
            disableFlag = 0;
        }
    }

    /**
     * Returns the installed versionName, or null when the package is not installed. onConnected
     * uses that null to trigger an install.
     */
    private String getPackageVersion(String packageName) {
        PackageManager pm = this.getPackageManager();
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = pm.getPackageInfo(packageName,PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        if (null == pkgInfo) {
            return null;
        }
        return pkgInfo.versionName;
    }

    /** Dotted versions compared part by part as numbers (1.1.9 before 1.1.11); a missing part counts as 0. */
    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? Long.parseLong("0" + x[i].replaceAll("\\D", "")) : 0,
                    i < y.length ? Long.parseLong("0" + y[i].replaceAll("\\D", "")) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /**
     * Only for area version 10000. The push app is installed whenever it is missing or older than
     * the minimum version. The EMM app is installed only if the stored flag is false and the
     * installed version is missing, older than the minimum, or the one excluded version.
     */
    @Override
    public void onConnected() {
        if (Compatibility.getAreaVersion() != 10000) {
            return;
        }
        Log.d(TAG, "EMM service connected.");
        int ret = -1;
        //静默安装push-apk
        String pushVersion = getPackageVersion("com.ralvalor.jxpush");
        if ((pushVersion == null) || (compareVersion(pushVersion, "4.0.5.7") < 0)) {
            String apkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "push_guiyang.apk";
            File apkFile = new File(apkPath);
            String apkUri = Uri.fromFile(apkFile).toString();
            // silentInstall returning 1 is logged as success. No flag is stored for the push app,
            // so this check runs again on every connect.
            ret = SecManager.getInstance().silentInstall(apkUri, 2);
            if (ret == 1) {
                Log.d(TAG, "Install push apk file success.");
            }
        }
        else {
            Log.d(TAG, "No need to install push apk file");
        }


        // The flag is set only after a successful EMM install, and it skips the EMM check on later
        // connects.
        if ((boolean)SharedPreferencesUtil.get(this, "emm_apk_installed_flag", false)) {
            return;//已确保EMM安装成功，无需重复安装
        }
        //静默安装emm
        String emmVersion = getPackageVersion("com.ralvalor.emm");
        // Worked case: "1.1.12.0101" passes, since its third part 12 is at least 11, and no
        // install follows. "1.1.9.0001" fails, since 9 is less than 11, and triggers the install.
        if ((emmVersion != null) && (compareVersion(emmVersion, "1.1.11.0620") >= 0) && !emmVersion.equals("1.1.8.1201")) {
            return;//假定版本号符合标准要求则为正常安装
        }
        String apkPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "emm_guiyang.apk";
        File apkFile = new File(apkPath);
        String apkUri = Uri.fromFile(apkFile).toString();
        ret = SecManager.getInstance().silentInstall(apkUri, 2);
        // Only a return value of 1 sets the flag. Any other result leaves it false, so the install
        // is tried again on the next connect.
        if (ret == 1) {
            SharedPreferencesUtil.put(this, "emm_apk_installed_flag", true);
        }

    }

    /**
     * Called when the EMM service disconnects; apart from the area check it does nothing.
     */
    @Override
    public void onDisnnected() {
        if (Compatibility.getAreaVersion() != 10000) {
            return;
        }
    }
}
