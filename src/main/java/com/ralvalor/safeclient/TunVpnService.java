/*
 * Runs an Android VpnService that drives a native SSL VPN engine (SSLVPN) and reports its
 * progress. onStartCommand applies optional PIN and gateway overrides from the intent and, when
 * the service is not already marked running, startTunVpn builds the terminal info, configures and
 * starts the engine, then a background thread connects to the engine's loopback port and sends
 * "VPNSTART". Status lines of the form "result stage code text" reach stateChange, which passes
 * them through mHandler to showState. showState records stages in the shared sslStageList, updates
 * notifications and drops the tun interface on failure. Much of the state is static and shared
 * with other components (mInterface, sock guarded by lock, stopService, errorState, tunVpnObj).
 * Card eject, stop events and onDestroy each tear the session down.
 */
package com.ralvalor.safeclient;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.squareup.otto.Subscribe;
import com.ralvalor.autoupdate.SCAutoUpdate;
import com.ralvalor.key.KeyWrapper;
import com.ralvalor.safeclient.activity.SafeVerifyActivity;
import com.ralvalor.safeclient.bean.SafeVerifyStageInfo;
import com.ralvalor.safeclient.constant.IntentParam;
import com.ralvalor.safeclient.ottoobj.ExitAppEvent;
import com.ralvalor.safeclient.ottoobj.StopTunEvent;
import com.ralvalor.safeclient.ui.AlertUtil;
import com.ralvalor.safeclient.utils.AppSHAUtil;
import com.ralvalor.safeclient.utils.Compatibility;
import com.ralvalor.safeclient.utils.Log;
import com.ralvalor.safeclient.utils.OttoUtil;
import com.ralvalor.safeclient.utils.StringUtil;
import com.ralvalor.safeclient.wrapper.ConfigWrapper;
import com.ralvalor.sslvpn.AppAclList;
import com.ralvalor.sslvpn.AppAclRule;
import com.ralvalor.sslvpn.SSLVPN;
import com.ralvalor.sslvpn.SocketListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TunVpnService extends VpnService {
	/**
	 * Handed to Builder.setConfigureIntent in establishTun.
	 */
	public static PendingIntent mConfigureIntent;
	/**
	 * The tun descriptor from Builder.establish(); static so the stop paths and event handlers can
	 * close it, and each closer nulls it and drops the builder.
	 */
	public static ParcelFileDescriptor mInterface = null;
	private static MyApplication myApplication = null;

	/**
	 * Icon animation counter for intermediate OK stages, kept in the range 1..4 by showState.
	 */
	public int connect = 0;
	public static SocketListener sock = null;
	/**
	 * Raw status text and its valid length; filled by recvData after "VPNSTART" or replaced by a
	 * what==2 handler message, and parsed by showState.
	 */
	public byte[] vpnstate = new byte[2048];
	public int vpnstatelen = 0;
	/**
	 * First token of the last parsed status line; "OK" means the stage succeeded.
	 */
	public static String issuccess = "";

	/**
	 * A new stage entry is added only when curstage differs from prestage, or when a new -1510
	 * error text arrives.
	 */
	public String prestage = "";
	public static String curstage = "";


	/**
	 * True after a failed start or a stop; onStartCommand starts again when this is set even if an
	 * engine object still exists.
	 */
	public static boolean stopService = false;
    public static String errorState = "";
	private static String errorInfo = "";//与上次不同的错误信息才弹出通知框
	/**
	 * Set to 1 by showState when a -1510 error text differs from errorInfo; it gates
	 * showVpnErrorInfo.
	 */
	private static int errorInfoFlag = 0;
	private static NotificationManager nm = null;
	/**
	 * Stage history shown by SafeVerifyActivity's adapter; entries are appended here and cleared
	 * on StopTunEvent.
	 */
	public static List<SafeVerifyStageInfo> sslStageList = new ArrayList<SafeVerifyStageInfo>();

	/**
	 * Set true only when status "OK" arrives for stage "100"; every failure and teardown path
	 * resets it.
	 */
	public static boolean safeVerifySuccess = false;

	private static final String TAG = "TunVpnService";
	/**
	 * Session name given to the VPN builder; set from outside through setSessionId.
	 */
	private static String sessionId = "";

	// vpn连接时的builder
	public Builder builder;

	BroadcastReceiver sdcardBroadCastReceiver = null;
	/**
	 * Runs on a primary card eject, and only while the running flag is set. It records a failed
	 * safe-verify stage with the eject message and shows the off icon. It then stops and releases
	 * the engine, closes the tun interface and the status socket, clears the running flag, sets
	 * stopService so a later start is allowed, and stops the service.
	 */
	private void checkSDCardState(Context context , Intent intent){
		Log.d(TAG, "getExternalStorageState : " + Environment.getExternalStorageState());
        if(!Function.getSafeTunVpnState(getApplicationContext())){
            return;
        }
		safeVerifySuccess = false;
		errorState = getString(R.string.card_eject);
		SafeVerifyStageInfo stageInfo = new SafeVerifyStageInfo();
		stageInfo.name = getString(R.string.safe_verify);
		stageInfo.error = errorState;
		stageInfo.result = getString(R.string.fail);
		sslStageList.add(stageInfo);
		showVpnState(R.drawable.seq_off, getResources().getString(R.string.safe_client), errorState);
		// 停止通信
		if (null != myApplication.sslvpn) {
			myApplication.sslvpn.stopService();
			myApplication.sslvpn.release();
			myApplication.sslvpn = null;
		}
		// 停止tun虚拟网卡
		try {
			if (mInterface != null) {
				Log.d(TAG, "TunVpnService.mInterface.close");
				mInterface.close();
				mInterface = null;
                if (tunVpnObj != null) {
                    tunVpnObj.destroyBuilder();
                }
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (null != myApplication.sslvpn) {
			myApplication.sslvpn.closeTunFd();
		}

		// 停止socket
		synchronized (lock) {
			if (sock != null) {
				sock.close();
				sock = null;
			}
		}

		Function.setSafeTunVpnState(getApplicationContext(), false);
		stopService = true;

		Log.d(TAG, "SDCard EJECT");
        Compatibility.onSDCardEject();
		stopSelf();
	}

	/**
	 * Listens for ACTION_MEDIA_EJECT; the "file" data scheme is needed because an IntentFilter
	 * that lists no scheme does not match broadcasts that carry a data URI, as media broadcasts
	 * do.
	 */
	private void startWatchingDevice() {
		sdcardBroadCastReceiver = new BroadcastReceiver() //系统收到指定的广播之后，就会执行onReceive方法
        {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.d(TAG, "onReceive " + action);
                Log.d(TAG, "onReceive " + intent.getData());
                // Ejects whose URI contains "udisk" are ignored, so only other storage ejects
                // trigger the teardown.
                if (intent.getData().toString().contains("udisk")){
                    Log.d(TAG, "onReceive igore second sdcard eject");
                    return;
                }
                if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
                    checkSDCardState(context, intent);
                }
            }
        };
        IntentFilter sdcardFilter = new IntentFilter();
        sdcardFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        sdcardFilter.addDataScheme("file");
        registerReceiver(sdcardBroadCastReceiver, sdcardFilter);
    }

    /**
     * Unregisters only if startWatchingDevice ran; the field is not reset, so a second call would
     * unregister twice.
     */
    private void stopWatchingDevice()
    {
        if (null != sdcardBroadCastReceiver){
            unregisterReceiver(sdcardBroadCastReceiver);
        }
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Registration on the Otto bus is what delivers ExitAppEvent and StopTunEvent to the
		// @Subscribe handlers below; onDestroy unregisters.
		OttoUtil.register(this);
		myApplication = (MyApplication) getApplication();
		//重置上次登录成功的标志
		Log.d("VerifyTime", "TunVpnService onCreate reset flag");
		VerifyTime.writeVerifySuccess(this, false);
		screenOn = true;
        // Static handle used by the teardown paths and the delayed auto-update; it stays set until
        // onDestroy.
        tunVpnObj = this;

		startWatchingDevice();
		startWatchingScreen();
		myApplication.initDevState();
		// 休眠保护开关
		if(myApplication.propertiesConfig != null  && myApplication.propertiesConfig.getIsWakeLock() == 1){
			Function.getWakeLock();
		}
		// If Function.checkHitomservice fails, an alert is shown and onCreate returns before
		// resetting the error-notification state.
		if(!Function.checkHitomservice(getApplicationContext())){
			AlertUtil.popSystemAlert(getApplicationContext(),StringUtil.getStringRes(this, R.string.alert), StringUtil.getStringRes(this, R.string.hitom_service_not_exist), null);
			return;
		}

		errorInfoFlag = 0;
		errorInfo = "";


	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (false == Function.getSafeTunVpnState(getApplicationContext())) {
            String safePin = null;
			if( intent != null){
				safePin = intent.getStringExtra("SafePin"); // 获取PIN值
				try {
					if (null != safePin) {
						Log.d(TAG,"putin safePin by intent");
						myApplication.sslClientConfig.setPin(safePin.getBytes());
					} else {
						Log.d(TAG,"not putin safePin by intent ");
					}
				} catch (NullPointerException ex) {
				}
			}
			if(intent != null){
				try {
					serverIP = intent.getStringExtra("ServerIP");
					serverPort = intent.getIntExtra("ServerPort", myApplication.sslClientConfig.gateWayPort);
                    if (null != serverIP) {
                        Log.d(TAG,"putin serverIP by intent,serverIP = "+ serverIP);
                        Log.d(TAG,"putin serverPort by intent,serverPort = "+ serverPort);

                        // Originals are saved once: after a first start with IP A, a second start
                        // with IP B keeps the pre-A values in gatewayIp, and onDestroy restores
                        // those.
                        if (null == gatewayIp) { // an earlier start may have replaced them already
                            gatewayIp = myApplication.sslClientConfig.getGateWayIp();
                            gatewayIp2 = myApplication.sslClientConfig.getGateWayIp2();
                            gatewayIp3 = myApplication.sslClientConfig.getGateWayIp3();
                            gatewayPort = myApplication.sslClientConfig.getGateWayPort();
                        }
                        myApplication.sslClientConfig.setGateWayIp(serverIP.getBytes());myApplication.sslClientConfig.setGateWayIp2(serverIP.getBytes());myApplication.sslClientConfig.setGateWayIp3(serverIP.getBytes());
                        myApplication.sslClientConfig.setGateWayPort(serverPort);
                    }
				} catch (NullPointerException e) {
                    e.printStackTrace();
				}
			}
            if (null == myApplication.sslvpn || stopService) {
                // The flag is set before running() so later start commands skip; each failure path
                // in startTunVpn sets it back to false.
                Function.setSafeTunVpnState(getApplicationContext(), true);
				stopService = false;
                running();
            }
        }

        return START_STICKY;
    }


	/**
	 * Undoes the session in this order: it drops foreground and status flags, the screen watcher,
	 * the alarm and the wake lock, and restores any gateway override. It then stops and releases
	 * the engine, closes the tun and the socket, and unregisters the eject receiver. Last it
	 * resets the error-notification state and the verify flag and leaves the Otto bus.
	 */
	public void onDestroy() {
		Log.d("TunVpnService", "onDestroy");
        stopForeground(true);
		startflag = false;
		curstage = "";
		errorState = "";
        stopWatchingScreen();
		//取消alarm
        GuardianHelper.cancelOnceAlarm(getApplicationContext());

		if(myApplication.propertiesConfig != null  && myApplication.propertiesConfig.getIsWakeLock() == 1){
			Function.releaseWakeLock();
		}

		// serverIP reflects only the most recent start intent, so the saved gateways are restored
		// only when that intent carried "ServerIP".
		if (serverIP != null) {
			myApplication.sslClientConfig.setGateWayIp(gatewayIp);
			myApplication.sslClientConfig.setGateWayIp2(gatewayIp2);
			myApplication.sslClientConfig.setGateWayIp3(gatewayIp3);
			myApplication.sslClientConfig.setGateWayPort(gatewayPort);
		}
		// 停止通信
		if (null != myApplication.sslvpn) {
			myApplication.sslvpn.stopService();
			myApplication.sslvpn.release();
            myApplication.sslvpn = null;
		}

		// 停止tun虚拟网卡
		try {
			if (mInterface != null) {
				Log.d(TAG, "TunVpnService.mInterface.close");
				mInterface.close();
				mInterface = null;
                if (tunVpnObj != null) {
                    tunVpnObj.destroyBuilder();
                }
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		Function.setSafeTunVpnState(getApplicationContext(), false);
		safeVerifySuccess = false;

		if (null != myApplication.sslvpn) {
			myApplication.sslvpn.closeTunFd();
		}

		// 停止socket
		synchronized (lock) {
			if (sock != null) {
				sock.close();
				sock = null;
			}
		}

		stopWatchingDevice();
        tunVpnObj = null;
		if (myApplication.propertiesConfig.getmDisableFlag() == 1) {
			myApplication.disableFlag = 0;
		}

		errorInfoFlag = 0;
		errorInfo = "";//断开连接之后，下次再连接再显示通知

		// nm is set only once showVpnErrorInfo has run; id 1 is the error notification, separate
		// from the foreground notification id 2.
		if (nm != null) {
			nm.cancel(1);
		}

		myApplication.sslvpn = null;
		VerifyTime.writeVerifySuccess(this, false);
		Log.d("VerifyTime", "TunVpnService onDestroy reset flag");

		OttoUtil.unRegister(this);

        Log.d(TAG, "onDestroy ok");
	}


	/**
	 * Guards sock between the main thread and the connect thread started by startTunVpn.
	 */
	public static Object lock = new Object();

	/**
	 * Set once the engine starts; while false, showState still updates the verify flag but shows
	 * nothing.
	 */
	public static boolean startflag = false;

	private static boolean screenOn = true;


	// 休眠保护
	PowerManager pm = null;
	PowerManager.WakeLock mWakeLock = null;
	private BroadcastReceiver screenBroadCastReceiver = null;

	/**
	 * On screen on, with an engine and a config present, it opens the VPN activity and tells the
	 * engine. On screen off it marks the screen off and tells the engine. guardianLearn receives
	 * the enum ordinal, so reordering guardian_option changes the values sent.
	 */
	private void startWatchingScreen() {
		screenBroadCastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action == null) {
					return;
				}

				Log.d(TAG, "screenBroadCastReceiver onReceive " + action);

				if(Intent.ACTION_SCREEN_ON.equals(action)){
					if(null != myApplication.sslvpn && null != myApplication.sslClientConfig){
						Function.startVpnActivity(context);
						screenOn = true;
						myApplication.sslvpn.guardianLearn(GuardianHelper.guardian_option.G_OPT_SCREEN_ON.ordinal(), 0);
					}
				} else if(Intent.ACTION_SCREEN_OFF.equals(action)){
					if(null != myApplication.sslvpn){
						screenOn = false;
						myApplication.sslvpn.guardianLearn(GuardianHelper.guardian_option.G_OPT_SCREEN_OFF.ordinal(), 0);
					}
				}
			}

		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenBroadCastReceiver, filter);
	}

	private void stopWatchingScreen() {
		if (null != screenBroadCastReceiver) {
			unregisterReceiver(screenBroadCastReceiver);
		}
	}

	/**
	 * Override values from the last start intent; the gatewayIp fields hold the configured
	 * originals and stay null until the first override.
	 */
	private String serverIP = null;
	private int serverPort = 0;
	private byte[] gatewayIp = null;
	private byte[] gatewayIp2 = null;
	private byte[] gatewayIp3 = null;
	private int gatewayPort = 0;

    public static TunVpnService tunVpnObj = null;

    /**
     * establishTun uses the stored builder and returns -1 when none was created; destroyBuilder
     * drops it after the interface closes, so each new tun needs a fresh createBuilder call.
     */
    public Builder createBuilder(){
        builder = new Builder();
        return builder;
    }

    public void destroyBuilder(){
        builder = null;
    }

    public Builder getBuilder() {
        return builder;
    }

    public void setBuilder(Builder builder) {
        this.builder = builder;
    }

    /**
     * Keeps role 1 or 17 as configured; any other value, 0 included, is replaced by
     * Function.generateRole of the cert ID. For example, role 5 is regenerated and written back
     * before startTunVpn passes the config to the engine.
     */
    private void setRole() {
		int role = myApplication.sslClientConfig.getRole();
		if (0 != role && (1 == role || 17 == role)) {

		} else {
			byte[] certid = null;
            certid = myApplication.sslClientConfig.getCertId();
			role = Function.generateRole(certid);
			myApplication.sslClientConfig.setRole(role);
		}
	}

	private void running() {
		Log.d(TAG, "Starting");
		setRole();
		startTunVpn();
	}

	public static void setSessionId(String s) {
		sessionId = s;
		Log.d(TAG,"setSessionId : "+sessionId);
	}

	/**
	 * Returns -1 when no builder exists, when the builder rejects a setting, or when establish
	 * yields no interface, and 0 otherwise. It also returns 0 when the transport mode is not
	 * tunnel, where no tun is made. In tunnel mode with getVpnInfoDialog()==0, it sets the session
	 * and configure intent and, on Lollipop and later, applies the engine's app ACL. It then
	 * publishes the fd to the config and the engine.
	 */
	public int establishTun() {
		int tunFd = -1;
        //builder为空时直接返回
        if(null == builder){
            Log.e(TAG, "builder == null");
            return -1;
        }
		if (ConfigWrapper.MODE_TUNNEL == myApplication.sslClientConfig.transportMode) {
			//根据全局设置决定是否先调用setSession，然后establish
            loadingNativeAppList();
            try {
			    if(myApplication.propertiesConfig.getVpnInfoDialog() == 0)
			    {
					builder.setSession(sessionId).setConfigureIntent(mConfigureIntent);
					//根据黑白名单设置APP
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						// Dereferences the engine, so this needs startTunVpn to have created
						// myApplication.sslvpn.
						AppAclList appAclList = myApplication.sslvpn.getAppAclList();
						if (!appAclList.getRuleList().isEmpty()) {
							boolean isBlack = appAclList.isBlackList();
							boolean bNativeMatched = false;
							try {
								// A rule matches only when packageName+hashCode equals the map key
								// packageName+SHA signature, so an installed app with a different
								// signature is skipped. Matches are disallowed in black-list mode
								// and allowed in white-list mode.
								for (AppAclRule rule : appAclList.getRuleList()) {
									PackageInfo packageInfo = localNativeAppMap.get(rule.getPackageName()+rule.getHashCode());
									if (packageInfo != null) {
										bNativeMatched = true;
										if (isBlack) {
											builder.addDisallowedApplication(rule.getPackageName());
										} else {
											builder.addAllowedApplication(rule.getPackageName());
										}
									}
								}
								// With no allowed app added, Android would route every app through
								// the VPN, so an unmatched white list falls back to this app
								// alone.
								if(!bNativeMatched && !isBlack){
									builder.addAllowedApplication(this.getPackageName());//白名单模式下规则中的应用均未安装时，只放行本应用
								}
							} catch (PackageManager.NameNotFoundException e){
								e.printStackTrace();
							}
						} else {
							// With no rules, ACL type 1 routes only this app; otherwise each
							// Compatibility disallowed app is added, and a missing package is
							// skipped on its own.
							if (appAclList.getAclType() == 1) {
								//all disallow(white list)
								builder.addAllowedApplication(getPackageName());
							} else {
                                List<String> disallowedApps = Compatibility.getTunDisallowedApps();
                                if (null!=disallowedApps&&disallowedApps.size()>0){
							        for (String app:disallowedApps){
                                        try {
                                            builder.addDisallowedApplication(app);
                                        }catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
							}
						}
                    }
                    mInterface = builder.establish();
                 }
			    else{
					mInterface = builder.establish();
				}

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Log.e(TAG, "a parameter is not accepted by the operating system");
				return -1;
			}catch (IllegalStateException e) {
				e.printStackTrace();
				Log.e(TAG, "a parameter cannot be applied by the operating system");
				return -1;
			}catch (SecurityException e) {
				e.printStackTrace();
				Log.e(TAG, "the service is not properly declared in AndroidManifest.xml");
				return -1;
			} catch (PackageManager.NameNotFoundException e) {
			    e.printStackTrace();
			}

			if(null == mInterface) {
				Log.e(TAG, "create tun failed");
				return -1;
			}

			tunFd = mInterface.getFd();
			Log.d(TAG, "tunFd = " + tunFd);
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The config and the engine both get the tun fd, so the engine can read and write
			// tunnel packets.
			myApplication.sslClientConfig.setTunFd(tunFd);
			myApplication.sslvpn.setTunFd(tunFd);

			int fd = myApplication.sslvpn.getSSLSocketFd();
			Log.d(TAG, "ssl socket Fd = "+ fd);
			// protect() keeps the engine's own gateway socket out of the tun, so its packets are
			// not routed back into the VPN; -1 means no socket yet.
			if(fd != -1){
				protect(fd);
			}
		}
		return 0;
	}

    /**
     * Keyed by package name concatenated with its AppSHAUtil signature string, which is the same
     * form the ACL lookup builds.
     */
    private Map<String,PackageInfo> localNativeAppMap = new HashMap<String,PackageInfo>();
    private void loadingNativeAppList() {
        PackageManager pm = this.getPackageManager();
        List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
        for(PackageInfo packageInfo:packageInfos){
            //获取应用签名
            String shaSign = AppSHAUtil.getAppSHASign(this, packageInfo.packageName);
            String key = packageInfo.packageName+shaSign;
            Log.i("WH","-------key:"+key);
            localNativeAppMap.put(key, packageInfo);
        }
    }

	/**
	 * Writes "ANDROID;<cardSN>;<imei>;<imsi>" into the caller's termInfo buffer and its byte
	 * length into termInfoLen[0]. It returns "" on success or an error message. With cert mode
	 * other than 0, the card SN is 64 zeros. A 15-digit IMEI and IMSI then give 8+64+1+15+1+15 =
	 * 104 bytes, inside the caller's 256-byte buffer. A null IMEI is appended as the text "null".
	 */
	private String GetTerminalInfo(Context cst, byte[] termInfo,
			int[] termInfoLen) {
		String strTermInfo = "";
		String imsi = "";
		String imei = "";
		String strCardSN = "";
		TelephonyManager telManager = (TelephonyManager) cst.getSystemService(Context.TELEPHONY_SERVICE);
		if (TelephonyManager.SIM_STATE_READY == telManager.getSimState()) {
			imsi = telManager.getSubscriberId();
		} else {
			// Without a ready SIM, fifteen zeros take the place of the IMSI.
			imsi = "000000000000000";
		}

		imei = telManager.getDeviceId();

        try {
        	if (0 == myApplication.sslClientConfig.getCertMode()) {
				// 获取硬件特征码
				byte[] cardSN = new byte[64];
				int[] cardSNLen = new int[1];
				// In cert mode 0 the SN is read from the key into a 64-byte buffer; a nonzero
				// return is turned into its status comment and returned as the error.
				int iReturn = KeyWrapper.getInstance().getSN(cardSN, cardSNLen);
				if (iReturn != 0) {
					Log.e(TAG, "Get card sn return " + iReturn);
					return KeyWrapper.StatusCode.getComment(iReturn);
				}
				strCardSN = new String(cardSN, 0, cardSNLen[0]);
            } else {
            	strCardSN = "0000000000000000000000000000000000000000000000000000000000000000";
            }

            strTermInfo = "ANDROID" + ";" + strCardSN + ";" + imei + ";" + imsi;
            Log.d(TAG, "strTermInfo = " + strTermInfo);
            termInfoLen[0] = strTermInfo.getBytes().length;
            System.arraycopy(strTermInfo.getBytes(), 0, termInfo, 0,
                    termInfoLen[0]);

            return "";
        } catch (Exception e) {
            Log.d(TAG, "Covercard failed."+e.getMessage());
        }
        return getString(R.string.gen_terminal_info_failed);
	}


	/**
	 * Each failure sets errorState, shows the off icon, clears the running flag and
	 * safeVerifySuccess, sets stopService and returns. Any earlier engine is stopped and released
	 * before a new one is configured with the terminal info and the network type. setParam
	 * returning -1134 is reported as no_cert and any other nonzero value as invalid_param.
	 */
	private void startTunVpn() {

		int nres = -1;

		// 生成终端信息
        byte[] terminalInfo = new byte[256];
        int[] termInfoLen = new int[] {0};
        String strRes = GetTerminalInfo(getBaseContext(),terminalInfo,termInfoLen);
        if (!strRes.equals("")) {
        	errorState = strRes;
            showVpnState(R.drawable.seq_off,
                    getResources().getString(R.string.safe_client), errorState);
            Function.setSafeTunVpnState(getApplicationContext(), false);
            safeVerifySuccess = false;
            stopService = true;

            return;
        }

        if (null != myApplication.sslvpn) {
			myApplication.sslvpn.stopService();
			myApplication.sslvpn.release();
            myApplication.sslvpn = null;
		}

        myApplication.sslvpn = new SSLVPN();
        myApplication.sslClientConfig.setTerminalInfo(terminalInfo);
        myApplication.sslClientConfig.setNetType(GuardianHelper.getNetWorkType(myApplication.getApplicationContext()).ordinal());

        // 将以上内容配置给vpn
        nres = myApplication.sslvpn.setParam(myApplication.sslClientConfig);
		if (nres != 0) {
			if(nres == -1134){
				errorState = getString(R.string.no_cert);
			}else{
				errorState = getString(R.string.invalid_param);
			}

			showVpnState(R.drawable.seq_off,
					getResources().getString(R.string.safe_client), errorState);

			Function.setSafeTunVpnState(getApplicationContext(), false);
			safeVerifySuccess = false;
			stopService = true;

			return;
		}

		// 开启vpn服务  startService
		nres = myApplication.sslvpn.startService();
		if (nres != 0) {
            Log.d(TAG, "startService failed");
            errorState = StringUtil.getStringRes(this, R.string.start_service_failed);
			showVpnState(R.drawable.seq_off,
					getResources().getString(R.string.safe_client),
                    StringUtil.getStringRes(this, R.string.start_service_failed));
            Function.setSafeTunVpnState(getApplicationContext(),false);
			safeVerifySuccess = false;
			stopService = true;
			return;
		}
		// From here showState accepts status updates.
		startflag = true;
		// 获取状态
		// 打通客户端与service之间的socket
		// 单开线程连接指定端口
		new Thread(new Runnable() {
			public void run() {
				long ctime = 0;
				int res = -1;
				synchronized (lock) {
					sock = new SocketListener("127.0.0.1",
							myApplication.sslClientConfig.getPrivatePort());
					res = sock.connect();
				}

				ctime = System.currentTimeMillis();
				while (res != 0) {
					if (System.currentTimeMillis() - ctime > 3000) { // 3s
						Log.e(TAG, "connect to 127.0.0.1:"
								+ myApplication.sslClientConfig.getPrivatePort()
								+ " failed");
						errorState = getString(R.string.connect_service_failed);
						showVpnState(R.drawable.seq_off,
								getResources().getString(R.string.safe_client),
                                StringUtil.getStringRes(TunVpnService.this, R.string.connect_service_failed));
						synchronized (lock) {
							if (sock != null) {
								sock.close();
								sock = null;
							}
						}
						if (null != myApplication.sslvpn) { // released by a stop meanwhile
							myApplication.sslvpn.stopService();
						}
						Function.setSafeTunVpnState(
								getApplicationContext(), false);
						safeVerifySuccess = false;
						stopService = true;
						return;
					}

					synchronized (lock) {
						// If a stop or eject closed the socket meanwhile, the loop ends without a
						// timeout error, and the check at the end marks the session stopped.
						if (sock == null) { // closed by a stop or card eject meanwhile
							break;
						}
						res = sock.connect();
					}

					// try to connect to service every 1S
					try {
						Thread.sleep(1000l);
					} catch (Exception e) {

					}
				}

				synchronized (lock) {
					if (sock != null) {
						// "VPNSTART" asks the engine for status; the first reply fills vpnstate
						// and vpnstatelen.
						sock.sendData("VPNSTART");
						vpnstatelen = sock.recvData(vpnstate);
					}
				}

				// A running flag cleared during the handshake, or a socket closed by a stop, marks
				// the session stopped and resets the start button state.
				if (!Function.getSafeTunVpnState(getApplicationContext())) {
					stopService = true;
					SafeVerifyActivity.startBtnClick = false;
				}

				synchronized (lock) {
					if (sock == null) {
						stopService = true;
						SafeVerifyActivity.startBtnClick = false;
					}
				}
			}
		}).start();

	}

	/**
	 * Created with the constructing thread's looper, so showState runs there. A what==1 message
	 * redraws the current buffer; a what==2 message first replaces the buffer with the message's
	 * bytes.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showState();
				break;
			case 2:
				vpnstatelen = msg.getData().getInt("len");
				vpnstate = msg.getData().getByteArray("content");
				showState();
				break;
			}
		}
	};

	/**
	 * Hands the status to mHandler so parsing and notifications run on the handler's thread, and
	 * broadcasts the raw bytes under the statechange action for other listeners.
	 */
	public void stateChange(byte[] valueBuf, int len) {
		Message msg = new Message();
		msg.what = 2;
		Bundle data = new Bundle();
		data.putInt("len", len);
		data.putByteArray("content", valueBuf);
		msg.setData(data);
		mHandler.sendMessage(msg);

		Intent show = new Intent("com.ralvalor.safeclient.statechange");
		show.putExtra("content", valueBuf);
		sendBroadcast(show);

	}

	/**
	 * A non-OK first token clears the verify-success flag. "OK 100" records the verify time only
	 * while the flag is clear. So "OK 100 …" twice writes the time once, and a later "FAIL 40 …"
	 * clears the flag so the next success is recorded again.
	 */
	private void saveCertifyTime(String vpnstate){
		if(null == myApplication.sslvpn){
			Log.d("VerifyTime", "sslvpn is null");	
			return;
		}
		
		String[] arrState = vpnstate.split(" ");
		String firstState = arrState[0];
		String secondState = arrState.length > 1 ? arrState[1] : "";
		
		//验证失败时，将该标志置为false
		if (!firstState.equals("OK")){
			VerifyTime.writeVerifySuccess(this, false);
		}
		
		//认证成功且标志尚未置位时，记录认证时间并将标志置为true
		if ((firstState.equals("OK")) && (secondState.equals("100"))){
			if(!VerifyTime.readLastVerifySuccess(this))
			{
				VerifyTime.writeVerifyTime(this);//写VerifyTime
				VerifyTime.writeVerifySuccess(this, true);		
			}
		} 
	}
	
	/**
	 * Parses "result stage code text". For code -1510 the text is the fourth token, and
	 * errorInfoFlag records whether it differs from the last one. For other codes the text is the
	 * GBK decoding of the bytes after the position StringUtil.getCharacterPosition returns for the
	 * third space, so multi-word text survives. A line with fewer than three tokens or a
	 * non-numeric code is logged and ignored.
	 */
	public void showState() {
		if (vpnstatelen < 0) {
			Log.d(TAG, "vpnstatelen = " + vpnstatelen);
			return;
		}
		// Runs before the startflag check, so the verify flag is tracked even after the service
		// has stopped.
		saveCertifyTime(new String(vpnstate, 0, vpnstatelen));

		if(screenOn == false){
		}

		if(startflag == false){
			Log.d(TAG, "service stop, give up status show");
			return;
		}

		int firstindex = 0;
		int lastindex = 0;
		String show_info = "";
		String strErrorString="";
        String errorCode = "";
		String temp = null;
		temp = new String(vpnstate, 0, vpnstatelen);
		try{
            String[] arrState = temp.split(" ");
            issuccess = arrState[0];
            curstage = arrState[1];
            errorCode = arrState[2];
            if( Integer.parseInt(errorCode)==-1510 ){
                strErrorString = arrState[3];
                //若错误信息不同，才显示Notification
                if(!errorInfo.equals(strErrorString))
                {
                    errorInfoFlag = 1;
                }else{
                    errorInfoFlag = 0;
                }
                errorInfo = strErrorString;
                Log.d(TAG, "errorInfo: " + errorInfo);
            }else {
                lastindex = StringUtil.getCharacterPosition(temp, " ", 3);
                strErrorString = new String(vpnstate, lastindex + 1, vpnstatelen - lastindex - 1, "gbk");
            }
		}catch (Exception e){
		    Log.d(TAG, "vpnstate :" + temp + " len :" + temp.length());
			Log.d("TunVpnService", "firstindex: "+firstindex);
			Log.d("TunVpnService", "lastindex: "+lastindex);
			return;
		}

		// For example, "OK 30 0 …" after stage 20 adds a "connect to safe gateway" entry; an
		// unlisted stage code returns without an entry, though prestage has already been updated.
		if (curstage.compareTo(prestage) != 0 || errorInfoFlag == 1) {
			prestage = curstage;
			SafeVerifyStageInfo stageInfo = new SafeVerifyStageInfo();
			if (curstage.compareTo("20") == 0) {
				stageInfo.name =  getString(R.string.init_safe_component);
			} else if (curstage.compareTo("30") == 0) {
				stageInfo.name =  getString(R.string.connect_to_safe_gateway);
			} else if (curstage.compareTo("40") == 0) {
				stageInfo.name = StringUtil.getStringRes(this, R.string.safe_verify);
			} else if (curstage.compareTo("50") == 0) {
				stageInfo.name =  getString(R.string.bind_verify_info);
			} else if (curstage.compareTo("60") == 0) {
				stageInfo.name = getString(R.string.start_service);
			} else if (curstage.compareTo("100") == 0) {
				if (ConfigWrapper.MODE_TRANS == myApplication.sslClientConfig.transportMode) {
					stageInfo.name =  getString(R.string.safe_tunnel_via_trans_mode);
				} else {
					stageInfo.name =  getString(R.string.safe_tunnel_via_tunnel_mode);
				}
			} else {
				return;
			}

			// show_info is set only on success; failures show strErrorString instead.
			if (issuccess.compareTo("OK") == 0) {
				stageInfo.result = StringUtil.getStringRes(this, R.string.success);
				show_info = stageInfo.name + stageInfo.result;
			} else {
				stageInfo.result = StringUtil.getStringRes(this, R.string.fail);
			}

			stageInfo.error = strErrorString;
			sslStageList.add(stageInfo);


			if (null != SafeVerifyActivity.myTunAdapter) {
				SafeVerifyActivity.myTunAdapter.notifyDataSetChanged();
			}


			// Stage 100 success shows the on icon, resets error deduplication, cancels the error
			// notification, and 800 ms later starts the auto-update if the service is still alive.
			if (issuccess.compareTo("OK") == 0) {
				if (curstage.compareTo("100") == 0) {
					safeVerifySuccess = true;
					errorState = "";
					showVpnState(R.drawable.seq_on,
							getResources().getString(R.string.safe_client),
							show_info);
                    errorInfoFlag = 0;
                    errorInfo = "";
                    if (nm != null) {
                        nm.cancel(1);
                    }

                    Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
				    		if (null != TunVpnService.tunVpnObj){
								SCAutoUpdate.updateStart(TunVpnService.tunVpnObj, false);
				    		}
						}
					}, 800);

				} else {

                    // Cycles 1..4 across intermediate OK stages: a counter of 4 becomes 5, resets
                    // to 1 and shows seq_conn1.
                    connect++;
                    if (connect > 4) {
						connect = 1;
					}

					switch (connect) {
					case 1:
						showVpnState(R.drawable.seq_conn1, getResources()
								.getString(R.string.safe_client), show_info);
						break;
					case 2:
						showVpnState(R.drawable.seq_conn2, getResources()
								.getString(R.string.safe_client), show_info);
						break;
					case 3:
						showVpnState(R.drawable.seq_conn3, getResources()
								.getString(R.string.safe_client), show_info);
						break;
					case 4:
						showVpnState(R.drawable.seq_conn4, getResources()
								.getString(R.string.safe_client), show_info);
						break;
					default:

						break;

					}
				}
			} else {
				Log.e(TAG, "curstage: " + curstage);
				Log.e(TAG, "issuccess: " + issuccess);
				Log.e(TAG, "errorStatus: " + strErrorString);

				safeVerifySuccess = false;
				errorState = strErrorString;
				showVpnState(R.drawable.seq_off,
						getResources().getString(R.string.safe_client),
						strErrorString);

				// 停止tun虚拟网卡
				try {
					if (mInterface != null) {
						Log.d(TAG, "TunVpnService.mInterface.close");
						mInterface.close();
						mInterface = null;
                        if (tunVpnObj != null) {
                            tunVpnObj.destroyBuilder();
                        }
					}
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (null != myApplication.sslvpn) {
					myApplication.sslvpn.closeTunFd();
				}

				if (1 == errorInfoFlag) {
				showVpnErrorInfo(R.drawable.tf_locked,
							getResources().getString(R.string.safe_client),
						errorInfo);
				}
			}
		}
	}

	/**
	 * Posts under foreground id 2, so each call replaces the earlier state. Tapping it opens
	 * SafeVerifyActivity with FLAG_START_FROM_NOTIFICATION. When getNotification() is not 0,
	 * nothing is posted and startForeground is not called.
	 */
	public void showVpnState(int id, String title, String text) {
        if(myApplication.propertiesConfig.getNotification() == 0) {
            Intent intent = new Intent(this, SafeVerifyActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("FLAG_START_FROM_NOTIFICATION", true);
            Notification.Builder builder = new Notification.Builder(this);
            builder.setSmallIcon(id);
            builder.setWhen(System.currentTimeMillis());
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
            builder.setContentIntent(pendingIntent);
            builder.setContentTitle(title);
            builder.setContentText(text);
            startForeground(2, builder.build());
        }
	}

    /**
     * Uses notification id 1, apart from the foreground one, and keeps the manager in nm so
     * onDestroy and stage-100 success can cancel it.
     */
    private void showVpnErrorInfo(int id, String title, String text) {
        nm = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setSmallIcon(id);
        builder.setWhen(System.currentTimeMillis());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, SafeVerifyActivity.class), 0);
        builder.setContentIntent(pendingIntent);
        builder.setContentTitle(title);
        builder.setContentText(text);

        nm.notify(1, builder.build() );

    }

	/**
	 * Exiting the app runs the same teardown as a stop request.
	 */
	@Subscribe
	public void handleExitAppEvent(ExitAppEvent event)
	{
		handleStopTunEvent(new StopTunEvent());
	}

	/**
	 * Closes the tun interface and the engine's tun fd, then asks Android to stop the service.
	 * Only when that request returns true are the running flag cleared, the stage list emptied and
	 * the activity refreshed.
	 */
	@Subscribe
	public void handleStopTunEvent(StopTunEvent event)
	{
		if (mInterface != null) {
			try {
				mInterface.close();
				mInterface = null;
                if (tunVpnObj != null) {
                    tunVpnObj.destroyBuilder();
                }
			} catch (IOException e) {
				e.printStackTrace();
			}
			mInterface = null;
		}
		if (myApplication.sslvpn != null) {
			myApplication.sslvpn.closeTunFd();
		}
		boolean res = stopService(IntentParam.stopTunVpn(this));
		if (res) {
			Function.setSafeTunVpnState(getApplicationContext(), false);
			stopService = true;
			sslStageList.clear();
			SafeVerifyActivity.refresh();
		}
	}
}
