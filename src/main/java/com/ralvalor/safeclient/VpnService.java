package com.ralvalor.safeclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.solvabex.SolvaBex;
import com.squareup.otto.Subscribe;
import com.ralvalor.autoupdate.SCAutoUpdate;
import com.ralvalor.datapersistence.DataPersistence;
import com.ralvalor.key.KeyWrapper;
import com.ralvalor.safeclient.activity.SafeVerifyActivity;
import com.ralvalor.safeclient.bean.SafeVerifyStageInfo;
import com.ralvalor.safeclient.constant.IntentParam;
import com.ralvalor.safeclient.ottoobj.ExitAppEvent;
import com.ralvalor.safeclient.ottoobj.StopVpnEvent;
import com.ralvalor.safeclient.utils.Compatibility;
import com.ralvalor.safeclient.utils.Log;
import com.ralvalor.safeclient.utils.OttoUtil;
import com.ralvalor.safeclient.utils.StringUtil;
import com.ralvalor.safeclient.utils.ToastUtil;
import com.ralvalor.sslvpn.SSLVPN;
import com.ralvalor.sslvpn.SocketListener;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class VpnService extends Service{

	private static final String TAG = "VpnService";
	
	/**
	 * Values compared against sslClientConfig.transportMode; forward mode drives the SSLVPN engine
	 * in process, while any other mode only talks to the command socket.
	 */
	public final static int FORWARD_MODE = 0;
	public final static int TUNNEL_MODE = 1;
	/**
	 * Rotates through 1..4 on each successful intermediate stage to pick one of four connecting
	 * icons; see showState.
	 */
	public int connect = 0;
	/**
	 * Command socket to the local service, shared by every instance and thread; each read, connect
	 * or close of it happens inside synchronized(xlock).
	 */
	public static SocketListener sock = null;
	/**
	 * Holds the last raw status reply; only the first vpnstatelen bytes are meaningful, and
	 * showState returns early when that length is negative.
	 */
	public byte[] vpnstate = new byte[2048];
	public int vpnstatelen = 0;
	public static String issuccess = null;
	/**
	 * Last stage that was shown, used by showState to drop repeated reports of the same stage.
	 */
	public String prestage = "";
	public static String curstage = "";
	public static boolean stopService = false;
	public static String errorState = "";
	private static String errorInfo = "";
	/**
	 * Set to 1 when a status with code -1510 carries text different from errorInfo, which triggers
	 * the separate error notification; it is reset to 0 at reaching stage 100 and on create and
	 * destroy.
	 */
	private static int errorInfoFlag = 0;
	/**
	 * Set only by showVpnErrorInfo, so cancel(1) elsewhere only has an effect after an error
	 * notification has been posted.
	 */
	private static NotificationManager nm = null;
	public static List<SafeVerifyStageInfo> sslStageList = new ArrayList<SafeVerifyStageInfo>(); //startSslvpn状态信息
	/**
	 * True only after a successful stage-100 status; every stop, eject or failure path sets it
	 * back to false.
	 */
	public static boolean safeVerifySuccess = false;
	public MyApplication myApplication = null;

	BroadcastReceiver sdcardBroadCastReceiver = null;
	private BroadcastReceiver screenBroadCastReceiver = null;

	private static boolean screenOn = true;
	/**
	 * Set once setParam succeeds in startSslvpn and cleared in onDestroy; showState ignores status
	 * while it is false.
	 */
	public static boolean startflag = false;//标识启动操作是否完成
	
	String serverIP = null;
	int serverPort = 0;
	/**
	 * Original gateway addresses and port, saved the first time onStart overrides them with
	 * ServerIP so onDestroy can put them back.
	 */
	byte[] gatewayIp = null;
	byte[] gatewayIp2 = null;
	byte[] gatewayIp3 = null;
	int gatewayPort = 0;
	String safePin = null;

	public static Object xlock = new Object();
	private Thread vpnSrvThread = null;
	/**
	 * Becomes 1 once the background service is started or found running, and drops to 0 when the
	 * run ends without a socket or with the safe state off.
	 */
	public static int vpnSrvThreadStartFlag = 0; 
	/**
	 * Points at the most recently created instance so static callers can reach it.
	 */
	public static VpnService vpnObject = null;

	@Override
	public IBinder onBind (Intent arg0){
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		OttoUtil.register(this);
		myApplication = (MyApplication)this.getApplication();
		Log.d("认证时间", "VPNService onCreate 重置认证标识");
		VerifyTime.writeVerifySuccess(this, false);
		startWatchingDevice();
		startWatchingScreen();
		screenOn = true;
		
		vpnObject = this;
		myApplication.initDevState();
		if ((myApplication.propertiesConfig != null) && (myApplication.propertiesConfig.getIsWakeLock() == 1))
		{
			Function.getWakeLock();
		}
		
		errorInfoFlag = 0;
		errorInfo = "";
	}
	
	/**
	 * Acts only while the safe state is on. It records a failed verify stage with the card-eject
	 * text, switches the notification to the off icon, and tears the connection down. In forward
	 * mode it stops and releases the engine before closing the socket. In the other mode it sends
	 * VPNEXIT, but not when Compatibility.getAreaVersion() returns 1000, and then only if a socket
	 * exists.
	 */
	private void checkSDCardState(Context context, Intent intent){
		Log.d(TAG, "getExternalStorageState : " + Environment.getExternalStorageState());
		if(!Function.getSafeVpnState(getApplicationContext())){
			return;
		}			
		
		safeVerifySuccess = false;
		errorState = StringUtil.getStringRes(VpnService.this, R.string.card_eject);

		SafeVerifyStageInfo stageInfo = new SafeVerifyStageInfo();
		stageInfo.name = StringUtil.getStringRes(VpnService.this, R.string.safe_verify);
		stageInfo.error = errorState;
		stageInfo.result = StringUtil.getStringRes(VpnService.this, R.string.fail);
		sslStageList.add(stageInfo);

		showVpnState(R.drawable.seq_off, getResources().getString(R.string.safe_client), errorState);
		
		if (FORWARD_MODE == myApplication.sslClientConfig.transportMode)
		{
			if (myApplication.sslvpn != null)
			{
				myApplication.sslvpn.stopService();
				myApplication.sslvpn.release();
				myApplication.sslvpn = null;

				synchronized(xlock)
				{
					// The socket is closed only when an engine existed; with no engine the socket
					// is left as it is.
					if (sock != null)
					{
						sock.close();
						sock = null;
					}
				}
			}
			
			Function.setSafeVpnState(getApplicationContext(), false);
			stopService = true;
		}
		else
		{
			if (Compatibility.getAreaVersion() != 1000)
			{
				synchronized(xlock)
				{
					if (sock != null)
					{
						sock.sendData("VPNEXIT");
						sock.close();
						Function.setSafeVpnState(getApplicationContext(), false);
						stopService = true;
						sock = null;
					}
				}
			}
		}
		
		Compatibility.onSDCardEject();
		Log.d(TAG, "SDCard EJECT");
	}
	
	/**
	 * Screen-on reopens the VPN activity and tells the engine through guardianLearn. Both branches
	 * do nothing while no engine exists.
	 */
	private void startWatchingScreen()
	{
		screenBroadCastReceiver = new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent){
				String action = intent.getAction();
				if(action == null){
					return;
				}	
				Log.d(TAG, "screenBroadCastReceiver onReceive " + action);
				
				if(Intent.ACTION_SCREEN_ON.equals(action))
				{
					if(myApplication.sslvpn != null && myApplication.sslClientConfig != null)
					{
						Function.startVpnActivity(context);
						screenOn = true;
						myApplication.sslvpn.guardianLearn(GuardianHelper.guardian_option.G_OPT_SCREEN_ON.ordinal(), 0L);
					}
				}
				else if(Intent.ACTION_SCREEN_OFF.equals(action))
				{
					if(myApplication.sslvpn != null)
					{
						screenOn = false;
						myApplication.sslvpn.guardianLearn(GuardianHelper.guardian_option.G_OPT_SCREEN_OFF.ordinal(), 0L);
					}
				}	
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(screenBroadCastReceiver, filter);
	}
	
	private void stopWatchingScreen()
	{
		if(screenBroadCastReceiver != null){
			unregisterReceiver(screenBroadCastReceiver);
		}
	}
	
	/**
	 * Only MEDIA_EJECT is handled. The data URI is read before the action check, so every intent
	 * this filter matches must carry data.
	 */
	private void startWatchingDevice(){
		sdcardBroadCastReceiver = new BroadcastReceiver(){
			public void onReceive(Context context, Intent intent){
				String action = intent.getAction();
				Log.d(TAG, "onReceive " + action);
				Log.d(TAG, "onReceive " + intent.getData());
				
				//忽略第二张SD卡(udisk)的弹出
				if(intent.getData().toString().contains("udisk"))
				{
					Log.d(TAG, "onReceive igore second sdcard eject");
					return;
				}
				
				if(Intent.ACTION_MEDIA_EJECT.equals(action))
				{
					checkSDCardState( context, intent);
				}	
			}
		};
		IntentFilter sdcardFilter = new IntentFilter();
		sdcardFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// Media broadcasts carry a file: data URI, and an IntentFilter without a matching data
		// scheme would not receive them.
		sdcardFilter.addDataScheme("file");
		registerReceiver(sdcardBroadCastReceiver, sdcardFilter);
	}
	private void stopWatchingDevice(){
		if(sdcardBroadCastReceiver != null){
			unregisterReceiver(sdcardBroadCastReceiver);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopForeground(true);
		curstage = "";
		errorState = "";
		startflag = false;
		errorInfoFlag = 0;
		errorInfo = "";
		GuardianHelper.cancelOnceAlarm(getApplicationContext());
		Log.d(TAG, "middle onDestroy");
		if ((myApplication.propertiesConfig != null) && (myApplication.propertiesConfig.getIsWakeLock() == 1))
		{
			Function.releaseWakeLock();
		}
		
		// serverIP is non-null only when the last onStart overrode the gateway, so these writes
		// undo that override.
		if (serverIP != null){
			myApplication.sslClientConfig.setGateWayIp(gatewayIp);
			myApplication.sslClientConfig.setGateWayIp2(gatewayIp2);
			myApplication.sslClientConfig.setGateWayIp3(gatewayIp3);
			myApplication.sslClientConfig.setGateWayPort(gatewayPort);
		}
		
		if (FORWARD_MODE == myApplication.sslClientConfig.transportMode)
		{
			if (myApplication.sslvpn != null)
			{
				myApplication.sslvpn.stopService();
				myApplication.sslvpn.release();
				myApplication.sslvpn = null;
				
				synchronized(xlock)
				{
					if (sock != null)
					{
						sock.close();
						sock = null;
					}
				}
			}
			
			Log.d(TAG, "onDestroy OK");
			Function.setSafeVpnState(getApplicationContext(), false);
			safeVerifySuccess = false;
		}
		else
		{
			// In the non-forward mode, VPNEXIT is sent and one reply is read on a separate thread,
			// so onDestroy returns without waiting for the reply; the safe state is cleared only
			// after that exchange.
			new Thread(new Runnable(){
				@Override
				public void run() {
					synchronized(xlock)
					{
						if (sock != null)
						{
							sock.sendData("VPNEXIT");				
							byte[] state = new byte[1024];

							int statelen = sock.recvData(state);
							if (statelen > 0){
								Log.d(TAG, "state = " + new String(state, 0, statelen));
							}

							sock.close();
							sock = null;
						}
					}

					Function.setSafeVpnState(getApplicationContext(), false);
					safeVerifySuccess = false;
				}
			}).start();
		}
		
		stopWatchingDevice();
		stopWatchingScreen();
		if (myApplication.propertiesConfig.getmDisableFlag() == 1)
		{
			myApplication.disableFlag = 0;
		}
		if (nm != null){
			nm.cancel(1);
		}
		
		VerifyTime.writeVerifySuccess(this, false);
		Log.d("认证时间", "VPNService onDestroy 重置认证标识");
		stopService = true;
		OttoUtil.unRegister(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		if(Function.getSafeVpnState(getApplicationContext())){
			return;
		}

		serverIP = null;
		serverPort =0;
		try{
			// A null intent throws here and is caught, which leaves serverIP null and the gateway
			// untouched. A ServerIP extra replaces all three gateway addresses with the same
			// value; the port defaults to the configured one.
			serverIP = intent.getStringExtra("ServerIP");
			serverPort = intent.getIntExtra("ServerPort", myApplication.sslClientConfig.gateWayPort);
			if (serverIP != null)
			{
				Log.d(TAG, "serverIP = " + serverIP);
				Log.d(TAG, "serverPort = " + serverPort);
		
				if (gatewayIp == null) // an earlier start may have replaced them already
				{
					gatewayIp = myApplication.sslClientConfig.getGateWayIp();
					gatewayIp2 = myApplication.sslClientConfig.getGateWayIp2();
					gatewayIp3 = myApplication.sslClientConfig.getGateWayIp3();
					gatewayPort = myApplication.sslClientConfig.getGateWayPort();
				}
				myApplication.sslClientConfig.setGateWayIp(serverIP.getBytes());
				myApplication.sslClientConfig.setGateWayIp2(serverIP.getBytes());
				myApplication.sslClientConfig.setGateWayIp3(serverIP.getBytes());
				myApplication.sslClientConfig.setGateWayPort(serverPort);
			}
		}
		catch(NullPointerException e)
		{

		}
		if (intent != null)
		{
			safePin = null;
			safePin = intent.getStringExtra("SafePin");
			try{
				// The PIN from the intent goes into the config, and when getIgnoreLogin() is
				// non-zero it is also stored through DataPersistence with a "savepin" marker in
				// preferences.
				if (safePin != null)
				{
					Log.d(TAG, "putin safePin by intent");
					myApplication.sslClientConfig.setPin(safePin.getBytes());
					if(myApplication.propertiesConfig.getIgnoreLogin() != 0)
					{
						SharedPreferences sharedPreferences = getSharedPreferences("SafeClientConfig", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						editor.putString("savepin", "true");
						editor.commit();
						getFilesDir().getPath();
						DataPersistence dp = DataPersistence.getInstance(this);
						dp.addData("pin", safePin.getBytes());
					}
				}
				else
				{
					Log.d(TAG, "not putin safePin by intent ");
				}
			}catch(NullPointerException e)
			{
				
			}
		}
		sslStageList.clear();
		if (SafeVerifyActivity.myAdapter != null)
		{
			SafeVerifyActivity.myAdapter.notifyDataSetChanged();
		}
		
		if(!Function.getSafeVpnState(getApplicationContext())){
			//当启动服务时，如果安全工具启动状态为未启动，需要将连接状态列表清空
			sslStageList.clear();
			if (SafeVerifyActivity.myAdapter != null)
			{
				SafeVerifyActivity.myAdapter.notifyDataSetChanged();
			}
		}
		
		// The state is marked on before the connection work begins, so a repeated onStart returns
		// early while this run is still in progress.
		Function.setSafeVpnState(getApplicationContext(), true);
		stopService = false;
				
		setRole();
		checkOtherSafeClient();
	}
	
	/**
	 * Roles 1 and 17 are kept as they are; any other role is replaced by one that
	 * Function.generateRole derives from the certificate id.
	 */
	private void setRole(){
		int role = myApplication.sslClientConfig.getRole();
		if (role != 1 && role != 17)
		{
			//get cert id
			byte[] defaultCertId = myApplication.sslClientConfig.getCertId();
			role = Function.generateRole(defaultCertId);
			myApplication.sslClientConfig.setRole(role);
		}
	}
	
	/**
	 * When TunVpnService is running, the user chooses between stopping it and continuing, or
	 * stopping this service and exiting the process. Only forward mode starts the connection from
	 * here, either directly or after the positive choice.
	 */
	private void checkOtherSafeClient(){
		//检测是否存在在运行的另一个客户端
		if (Function.isServiceWork(this, "com.ralvalor.safeclient.tun.video.TunVpnService"))
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getApplicationContext());
			builder.setTitle(StringUtil.getStringRes(VpnService.this, R.string.alert));
			builder.setMessage(getResources().getText(R.string.otherclientrunning));
			builder.setPositiveButton(StringUtil.getStringRes(VpnService.this, R.string.positive), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(android.content.DialogInterface dialog,
						int which) {
					Function.stopOtherSafeClient(getApplicationContext());
					
					if (FORWARD_MODE == myApplication.sslClientConfig.transportMode)
					{
						startSslvpn();
					}
				}
			});
			builder.setNegativeButton(StringUtil.getStringRes(VpnService.this, R.string.negative), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(android.content.DialogInterface dialog,
						int which) {
					Intent itt = new Intent();
					itt.setClassName(MyApplication.packageName, "com.ralvalor.safeclient.VpnService");
					stopService(itt);
					System.exit(0);
				}
			});
			Dialog dialog = builder.create();
			// A service has no activity window, so the dialog needs a system alert window type to
			// be shown.
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
		}
		else
		{
			if (FORWARD_MODE == myApplication.sslClientConfig.transportMode)
			{
				startSslvpn();
			}
		}
	}
	/**
	 * Selects an application on the card and reads 10 bytes from a file, then reselects the root
	 * only if that first select succeeded. The bytes become 20 uppercase hex characters; for
	 * example {0x1A, 0x05, ...} starts "1A05". Read failures are not checked, so unread bytes stay
	 * zero.
	 */
	public String GetICCID(SolvaBex tf , int hHandle)
	{
		String iccid = "";
		byte[] pDataOut = new byte[20];
		byte fid[] = {0x00,0x07};
		byte appid[] = {0x09,0x21};
		byte rootappid[] = {0x3f,0x00};
		int nres = tf.SelectApp(hHandle, appid);
		if (nres != 0)
		{
			Log.d(TAG,"SelectApp,0x0921 failed");
			nres = tf.ReadCardBinFile(hHandle, fid, 0, 10, pDataOut);
		}
		else
		{
			nres  = tf.ReadCardBinFile(hHandle, fid, 0, 10, pDataOut);
			nres = tf.SelectApp(hHandle, rootappid);
		}
		//转十六进制
		for(int i=0;i< 10;i++)
		{
			iccid = iccid + String.format("%02X", pDataOut[i]);
		}
		Log.d(TAG, "iccid = "+iccid);
		return iccid;
	}
	/**
	 * Builds "ANDROID;cardSN;imei;imsi;iccid" into terminalInfo and its length into
	 * terminalInfoLen[0]. It returns "" on success and otherwise an error text that the caller
	 * shows. With a card SN of "AB", an IMEI of "35" and no ready SIM, the result is
	 * "ANDROID;AB;35;000000000000000;", because iccid stays empty here. A string longer than the
	 * caller's buffer throws in arraycopy and yields the gen_terminal_info_failed text.
	 */
	public String GetTerminalInfo(Context context, byte[] terminalInfo, int[] terminalInfoLen) {
		String strTermInfo = "";
		String cardSN = "";
		String iccid = "";
		
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = "000000000000000";

		//SIM卡未就绪时，IMSI用15个0代替
		if (TelephonyManager.SIM_STATE_READY == manager.getSimState())
		{
			imsi = manager.getSubscriberId();
		}
		
		String imei = manager.getDeviceId();
		try {
			// Cert mode 0 reads the serial from the key through KeyWrapper, and a non-zero status
			// is returned as that status's comment text. Other modes use 64 zero characters.
			if (0 == myApplication.sslClientConfig.getCertMode())
			{
				byte[] cardId = new byte[64];
				int[] cardIdLen = new int[1];

				int ret = KeyWrapper.getInstance().getSN(cardId, cardIdLen);
				if (ret != 0)
				{
					return KeyWrapper.StatusCode.getComment(ret);
				}
				cardSN = new String(cardId, 0, cardIdLen[0]);
			}
			else
			{
				cardSN = "0000000000000000000000000000000000000000000000000000000000000000";
			}
			strTermInfo = "ANDROID;" + cardSN + ";" + imei + ";" + imsi + ";" + iccid;
			Log.d(TAG, "strTermInfo = " + strTermInfo);	
			terminalInfoLen[0] = strTermInfo.getBytes().length;
			System.arraycopy(strTermInfo.getBytes(), 0, terminalInfo, 0,
					terminalInfoLen[0]);
		} catch (Exception e) {
			Log.d(TAG,"Covercard failed." + e.getMessage());
			return StringUtil.getStringRes(VpnService.this, R.string.gen_terminal_info_failed);
		}

		return "";
	}

	/**
	 * Resolves each of the three configured gateway names to its numeric address and writes it
	 * back; a numeric address resolves to itself without a lookup, and empty entries are skipped.
	 * A failure on the first or second address is only logged, and only a failure on the third
	 * returns false. It returns false at once when there is no config.
	 */
	private boolean setGateWayIp(){
		if(myApplication.sslClientConfig == null){
			Log.e(TAG, "myApplication.sslClientConfig == null");
			return false;
		}
		try 
		{
			String gwip = new String(myApplication.sslClientConfig.getGateWayIp());
			Log.d(TAG, "gwip = " + gwip);
			if(!gwip.equals(""))
			{
				InetAddress inetAddress = InetAddress.getByName(gwip);
				if(inetAddress == null)
				{
					Log.e(TAG, "get InetAddress By Name failed");
				}
				else{
					Log.d(TAG, "GateWayIp = " + inetAddress.getHostAddress());
					myApplication.sslClientConfig.setGateWayIp(inetAddress.getHostAddress().getBytes());
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
			Log.e(TAG, "get GateWayIp By Name failed");
		}
		
		try 
		{
			String gwip2 = new String(myApplication.sslClientConfig.getGateWayIp2());
			Log.d(TAG, "gwip2 = " + gwip2);
			if(!gwip2.equals(""))
			{	
				InetAddress inetAddress2 = InetAddress.getByName(gwip2);
				if(inetAddress2 == null)
				{
					Log.e(TAG, "get InetAddress2 By Name failed");
				}
				else{
					Log.d(TAG, "GateWayIp2 = " + inetAddress2.getHostAddress());
					myApplication.sslClientConfig.setGateWayIp2(inetAddress2.getHostAddress().getBytes());
				}
			}
		}catch (UnknownHostException e) {
			e.printStackTrace();
			Log.e(TAG, "get GateWayIp2 By Name failed");
		}
		
		try 
		{
			String gwip3 = new String(myApplication.sslClientConfig.getGateWayIp3());
			Log.d(TAG, "gwip3 = " + gwip3);
			if(!gwip3.equals(""))
			{
				InetAddress inetAddress3 = InetAddress.getByName(gwip3);
				if(inetAddress3 == null)
				{
					Log.e(TAG, "get InetAddress3 By Name failed");
				}
				else{
					Log.d(TAG, "GateWayIp3 = " + inetAddress3.getHostAddress());
					myApplication.sslClientConfig.setGateWayIp3(inetAddress3.getHostAddress().getBytes());
				}
			}
		}catch (UnknownHostException e) {
			e.printStackTrace();
			Log.e(TAG, "get GateWayIp2 By Name failed");
			return false;
		}
		
		return true;
	}
	/**
	 * Everything runs on a new thread, and each failure sets errorState, shows the off
	 * notification, clears the safe state and returns. The order is: optional size check, terminal
	 * info, a fresh engine with parameters, starting or reusing the local service, connecting the
	 * command socket, then VPNSTART.
	 */
	public void startSslvpn()
	{
		new Thread(new Runnable(){
			@Override
			public void run() {
				
				int nres = -1;
				// Gives this worker thread its own Looper before any framework calls are made from
				// it.
				Looper.prepare();

				if (myApplication.propertiesConfig.getIsBigThan4G() != 0)
				{
					if (!Function.isSDTotalSizeBigThan4G(Function.getSDTotalSize(myApplication.getApplicationContext())))
					{
						errorState = StringUtil.getStringRes(VpnService.this, R.string.safe_card_version_unmatched);
						showVpnState(R.drawable.seq_off, getResources().getString(R.string.safe_client), errorState);
						Function.setSafeVpnState(getApplicationContext(), false);
						safeVerifySuccess = false;
						stopService = true;
						return;
					}
				}

				byte[] terminalInfo = new byte[256];
				int[] terminalInfoLen = {0};
				String strRes = GetTerminalInfo(myApplication.getApplicationContext(), terminalInfo, terminalInfoLen);
				if (!strRes.equals(""))
				{
					errorState = strRes;
					showVpnState(R.drawable.seq_off, getResources().getString(R.string.safe_client), errorState);
					Function.setSafeVpnState(getApplicationContext(), false);
					safeVerifySuccess = false;
					stopService = true;
					return;
				}
				
				// A previous engine is stopped and released before the new SSLVPN replaces it.
				if (myApplication.sslvpn != null)
				{
					myApplication.sslvpn.stopService();
					myApplication.sslvpn.release();
					myApplication.sslvpn = null;  
				}
				
				myApplication.sslvpn = new SSLVPN();
				
				myApplication.sslClientConfig.setTerminalInfo(terminalInfo);
				myApplication.sslClientConfig.setNetType(GuardianHelper.getNetWorkType(myApplication.getApplicationContext()).ordinal());
				// Gateway names must be turned into addresses before setParam copies the config
				// into the engine.
				setGateWayIp();
				
				Log.d(TAG, "" + new String(myApplication.sslClientConfig.getDevPath()));
				nres = myApplication.sslvpn.setParam(myApplication.sslClientConfig);
				if (nres != 0)
				{
					// -1134 is the one setParam result mapped to the no-cert message; any other
					// non-zero result gets the invalid-parameter message.
					if(nres == -1134){
						errorState = StringUtil.getStringRes(VpnService.this, R.string.no_cert);
					}else{
						errorState = StringUtil.getStringRes(VpnService.this, R.string.invalid_param);
					}
					showVpnState(R.drawable.seq_off, getResources().getString(R.string.safe_client), errorState);
					Function.setSafeVpnState(getApplicationContext(), false);
					safeVerifySuccess = false;
					stopService = true;
					return;
				}
				
				startflag = true;
				
				int connectRet = 0;

				synchronized(xlock)
				{
					// This first connect is a probe. If it succeeds (0), the background service
					// already listens on the private port and startService is skipped.
					if (sock == null )
					{
						sock = new SocketListener("127.0.0.1", myApplication.sslClientConfig.getPrivatePort());
					}
					if (sock != null)
					{
						Log.d(TAG, "check cmd port");
						connectRet = sock.connect();
					}
				}
				
				//check background service already running
				if(0 == connectRet)
				{
					Log.d(TAG, "cmd port already bind, service alread started");
				}					
				else if (myApplication.sslvpn != null)
				{
					nres = myApplication.sslvpn.startService();
					if (nres != 0)
					{
						errorState = StringUtil.getStringRes(VpnService.this, R.string.start_service_failed);
						showVpnState(R.drawable.seq_off, getResources().getString(R.string.safe_client), StringUtil.getStringRes(VpnService.this, R.string.start_service_failed));
						Function.setSafeVpnState(getApplicationContext(), false);
						safeVerifySuccess = false;
						stopService = true;
						return;
					}
				}

				vpnSrvThreadStartFlag = 1;

				//控制链接
				synchronized(xlock)
				{
					if(sock == null)
					{
						sock = new SocketListener("127.0.0.1", myApplication.sslClientConfig.getPrivatePort());
					}									
					if (sock != null)
					{
						// After a successful probe the open connection is reused; otherwise a new
						// connect is tried against the service just started.
						if(0 != connectRet)
						{
							nres = sock.connect();
						}		
						else
						{
							nres = connectRet;
						}						
					}
				}			

				long ctime = System.currentTimeMillis();
				// The loop retries the connect about once a second. Once more than 3000 ms have
				// passed since ctime, it closes the socket, stops the engine and gives up. For
				// example, attempts at roughly 0, 0, 1, 2 and 3 seconds all failing end the run at
				// the next check.
				while(nres != 0)
				{
					if(System.currentTimeMillis() - ctime > 3000)
					{
						Log.e(TAG, "connect to 127.0.0.1:" + myApplication.sslClientConfig.getPrivatePort() + " failed");
						errorState = StringUtil.getStringRes(VpnService.this, R.string.connect_service_failed);
						showVpnState(R.drawable.seq_off, getResources().getString(R.string.safe_client), StringUtil.getStringRes(VpnService.this, R.string.connect_service_failed));
						
						synchronized(xlock)
						{
							if(sock != null)
							{
								sock.close();
								sock = null;
							}
						}
						myApplication.sslvpn.stopService();
						Function.setSafeVpnState(getApplicationContext(), false);
						safeVerifySuccess = false;
						stopService = true;
						return;
					}
					else
					{
						synchronized(xlock)
						{
							if (sock != null)
							{
								nres = sock.connect();
							}
						}
					}
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
				}
				synchronized(xlock)
				{
					if (sock != null)
					{
						// The VPNSTART reply is stored in vpnstate and vpnstatelen, but it is not
						// parsed here.
						sock.sendData("VPNSTART");
						vpnstatelen = sock.recvData(vpnstate);
					}
				}
				
				// Covers a stop that happened during startup: if the state was turned off or the
				// socket dropped, the start button and thread flag are reset.
				if (false == Function.getSafeVpnState(getApplicationContext()))
				{
					stopService = true;
					SafeVerifyActivity.startBtnClick = false;
					vpnSrvThreadStartFlag = 0;
				}
				synchronized(xlock)
				{
					if (sock == null)
					{
						stopService = true;
						SafeVerifyActivity.startBtnClick = false;
						vpnSrvThreadStartFlag = 0;
					}
				}
				if( vpnstatelen > 0){
				}					
			}
		}).start();
	}
	
	/**
	 * Feeds cmd and then "exit" to a root shell's stdin and waits for the shell. It returns the
	 * exit value, or -1 if starting or writing throws. Runtime.exec(String) splits on whitespace,
	 * so the second tool string runs as a program with one argument.
	 */
	public int execRootCmdSilent(String cmd)
	{
		int result = -1;

		DataOutputStream dos = null;
		String strSuTool = null;

		if (0 == myApplication.propertiesConfig.getmSuOrXdsu())
		{
			strSuTool = "su";
			Log.i(TAG, "su");
		}
		else
		{
			strSuTool = "xdsu xdja";
			Log.i(TAG, "xdsu xdja");
		}
		try
		{
			Process p = Runtime.getRuntime().exec(strSuTool);
			dos = new DataOutputStream(p.getOutputStream());
			dos.writeBytes(cmd + "\n");
			dos.flush();
			dos.writeBytes("exit\n");
			dos.flush();
			p.waitFor();
			result = p.exitValue();
			Log.i(TAG, cmd);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (dos != null)
			{
				try
				{
					dos.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return result;
	}
	/**
	 * Created with the no-argument constructor while the service is constructed, so it runs on the
	 * main thread's Looper. Message 1 reshows the current buffer, and message 2 first replaces the
	 * buffer with the bundled bytes.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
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
	 * Posts the status bytes as message 2, so showState never runs on the calling thread; len must
	 * not exceed state.length, or showState's String decoding throws.
	 */
	public void stateChange (byte[] state, int len){
		Log.v(TAG, "++++++++++++");
		Message message = new Message();
		message.what = 2;
		Bundle bundle = new Bundle();
		bundle.putInt("len", len);
		bundle.putByteArray("content", state);
		message.setData(bundle);
		mHandler.sendMessage(message);
	}
	
	/**
	 * Any result other than OK clears the verify flag. "OK 100 ..." records the time and sets the
	 * flag, but only when the flag was not already set, so the first success time is kept across
	 * repeated stage-100 reports.
	 */
	private void saveCertifyTime(String data)
	{
		if (myApplication.sslvpn == null)
		{
			Log.d("VerifyTime", "sslvpn is null");
			return;
		}
		String[] state = data.split(" ");           //success or fail, the stage when connect succ or fail, error reason(may be null)
		String success = state[0];
		String stage = state.length > 1 ? state[1] : "";        //the stage when connect succ or fail
		if (!success.equals("OK"))
		{
			VerifyTime.writeVerifySuccess(this, false);
		}
		
		if(success.equals("OK") && stage.equals("100"))
		{
			if (!VerifyTime.readLastVerifySuccess(this))
			{
				VerifyTime.writeVerifyTime(this);
				VerifyTime.writeVerifySuccess(this, true);
			}
		}
	}
	/**
	 * Parses "result stage code [text]". A status missing the code field, or with a non-numeric
	 * code, is caught and dropped. Only a new stage, or a new -1510 error text, adds an entry to
	 * sslStageList. Stages 20 through 60 and 100 have names; any other stage is ignored after
	 * prestage has been updated.
	 */
	public void showState()
	{
		if (vpnstatelen < 0)
		{
			Log.d(TAG, "vpnstatelen = " + vpnstatelen);
			return;
		}
		// Verification time is saved before the startflag check, so it is still recorded while the
		// status display is off.
		saveCertifyTime(new String(vpnstate, 0, vpnstatelen));
		
		if (screenOn == false)
		{
		}
		
		if (false == startflag)
		{
			Log.d(TAG, "service stop, give up status show");
			return;
		}
		
		int firstindex=0, lastindex=0;
		String stageStatus = "";		//连接时认证阶段信息
		String errorStatus = "";		//错误码信息
		String errorCode = "";			//错误码
		String temp = null;
		temp = new String(vpnstate, 0, vpnstatelen);
		try {
			String[] arrState = temp.split(" ");
			issuccess = arrState[0];	//成功或失败
			curstage = arrState[1];		//当前认证阶段
			errorCode = arrState[2];    //错误码
			// For code -1510 the text is the fourth word only. For example, "FAIL 40 -1510 locked"
			// sets errorInfo to "locked", and sets errorInfoFlag to 1 only if the previous
			// errorInfo differed.
			if (Integer.parseInt(errorCode)==-1510)
			{	
				errorStatus = arrState[3];						
				if (!errorInfo.equals(errorStatus)){
					errorInfoFlag = 1;
				}
				else{
					errorInfoFlag = 0;
				}
				errorInfo = errorStatus;
				Log.d(TAG, "errorInfo: " + errorInfo);
			}
			else{
				lastindex = StringUtil.getCharacterPosition(temp, " ", 3);
				// For other codes the text is everything after the index that
				// StringUtil.getCharacterPosition returns for (temp, " ", 3), decoded from the raw
				// bytes as GBK.
				errorStatus = new String(vpnstate, lastindex + 1, vpnstatelen - lastindex -1,"gbk");
			}			
		} catch (Exception e) {
			Log.d(TAG, "vpnstate :"+temp+" len :"+temp.length());
			Log.d(TAG, "firstindex: "+firstindex);
			Log.d(TAG, "lastindex: "+lastindex);
			return;
		}

		// Repeats are filtered here: "OK 30 0 x" arriving twice adds one entry, unless the second
		// copy brings a new -1510 error.
		if (curstage.compareTo(prestage)!=0 || errorInfoFlag == 1){
				prestage = curstage;
		}
		else{
			return;
		}
		
		SafeVerifyStageInfo stageInfo = new SafeVerifyStageInfo();		
		if(curstage.compareTo("20") == 0){
			stageInfo.name = getString(R.string.init_safe_component);		
		}
		else if(curstage.compareTo("30") == 0){
			stageInfo.name = getString(R.string.connect_to_safe_gateway);
		}
		else if(curstage.compareTo("40") == 0){
			stageInfo.name = StringUtil.getStringRes(VpnService.this, R.string.safe_verify);			
		}
		else if(curstage.compareTo("50") == 0){
			stageInfo.name = getString(R.string.bind_verify_info);
		}
		else if(curstage.compareTo("60") == 0)
		{
			stageInfo.name = getString(R.string.start_service);
		}
		else if(curstage.compareTo("100") == 0)
		{
			if(myApplication.sslClientConfig.transportMode == VpnService.FORWARD_MODE){
				stageInfo.name = getString(R.string.safe_tunnel_via_trans_mode);
			}
			else
			{
				stageInfo.name = getString(R.string.safe_tunnel_via_tunnel_mode);
			}
		}
		else
		{
			return;
		}
		
		// stageStatus is filled only on success, and it is the text used by the on and connecting
		// notifications below.
		if (issuccess.compareTo("OK") == 0){
			stageInfo.result = StringUtil.getStringRes(VpnService.this, R.string.success);
			stageStatus = stageInfo.name + stageInfo.result;
		}
		else
		{
			stageInfo.result = StringUtil.getStringRes(VpnService.this, R.string.fail);
		}
		stageInfo.error = errorStatus;
		sslStageList.add(stageInfo);
		if (SafeVerifyActivity.myAdapter != null)
		{
			SafeVerifyActivity.myAdapter.notifyDataSetChanged();
		}
		
		if (issuccess.compareTo("OK") == 0)
		{
			// Stage 100 is the connected state. It clears the error notification and marks
			// success, and then either runs the interface script as root (non-forward mode) or
			// starts the auto-update check (forward mode, API 10 and above).
			if ((curstage.compareTo("100") == 0))
			{
				errorInfoFlag = 0;
				errorInfo = "";
				if (nm != null){
					nm.cancel(1);
				}
				safeVerifySuccess = true;
				errorState = "";
				
				showVpnState(R.drawable.seq_on, getResources().getString(R.string.safe_client), stageStatus);
				
				if (FORWARD_MODE != myApplication.sslClientConfig.transportMode)
				{
					final String ifconfig = "/data/data/com.ralvalor.safeclient/files/ifconfig.sh";
					
					new Thread(new Runnable(){ // the root shell is waited for off the main thread
						@Override
						public void run() {
							try {
								execRootCmdSilent("chmod 771 " + ifconfig);
								execRootCmdSilent(ifconfig);
							} catch (Exception e) {
								Log.d(TAG, "execRootCmdSilent " + ifconfig + " failed");
								e.printStackTrace();
								return;
							}
						}
					}).start();
				}
				else
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1){
						SCAutoUpdate.updateStart(this, false);
					}
				}
			}
			else
			{
				// The counter wraps from 4 back to 1; for example, a fifth intermediate success
				// shows seq_conn1 again.
				connect++;
				if (connect > 4)
				{
					connect = 1;
				}
				switch (connect){
					case 1:
						showVpnState(R.drawable.seq_conn1, getResources().getString(R.string.safe_client), stageStatus);
						break;
					case 2:
						showVpnState(R.drawable.seq_conn2, getResources().getString(R.string.safe_client), stageStatus);
						break;
					case 3:
						showVpnState(R.drawable.seq_conn3, getResources().getString(R.string.safe_client), stageStatus);
						break;
					case 4:
						showVpnState(R.drawable.seq_conn4, getResources().getString(R.string.safe_client), stageStatus);
						break;
				}
			}
		}
		else
		{
			Log.d(TAG, "curstage: " + curstage);
			Log.d(TAG, "issuccess: " + issuccess);
			Log.d(TAG, "errorStatus: " + errorStatus);
			safeVerifySuccess = false;
			errorState = errorStatus;
			
			showVpnState(R.drawable.seq_off, getResources().getString(R.string.safe_client), errorStatus);			
			// The separate error notification is posted only when the -1510 text is new, so the
			// same locked message is not posted twice in a row.
			if (errorInfoFlag == 1)
			{
				showVpnErrorInfo(R.drawable.tf_locked, getResources().getString(R.string.safe_client), errorInfo);
			}
		}
	}
	
	/**
	 * Does nothing unless getNotification() is 0. Each call reposts foreground notification 2, so
	 * the latest state replaces the previous one, and a tap opens SafeVerifyActivity marked as
	 * started from the notification.
	 */
	public void showVpnState(int icon, String title, String text){
		if (0 == myApplication.propertiesConfig.getNotification())
		{
			//设置通知的Intent
			Intent intent = new Intent(this, SafeVerifyActivity.class);
			intent.putExtra("FLAG_START_FROM_NOTIFICATION", true);
	
			//创建通知
			Notification.Builder builder = new Notification.Builder(this);
			builder.setSmallIcon(icon);
			builder.setWhen(System.currentTimeMillis());
	
			//获取PendingIntent
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
			//设置Notification的ContentIntent
			builder.setContentIntent(pendingIntent);
	
			
			//设置Notification的ContentTitle
			builder.setContentTitle(title); 
			//设置Notification的ContentText
			builder.setContentText(text);
			
			//以前台服务方式显示通知
			startForeground(2, builder.build());  
		}
	}
	
	/**
	 * Uses id 1, which is separate from the foreground id 2, so an error stays visible after the
	 * state notification changes. Stage 100 and onDestroy cancel it.
	 */
	private void showVpnErrorInfo(int icon, String title, String text){	
		nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		Notification.Builder builder = new Notification.Builder(this);
		builder.setSmallIcon(icon);
		builder.setWhen(System.currentTimeMillis());
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, SafeVerifyActivity.class), 0);		
		builder.setContentIntent(pendingIntent);
		builder.setContentTitle(title); 
		builder.setContentText(text);
		
		nm.notify(1, builder.build());
	}
	
	@Subscribe
	public void handleExitAppEvent(ExitAppEvent event) {
		handleStopVpnServiceEvent(new StopVpnEvent());
	}

	@Subscribe
	public void handleStopVpnServiceEvent(StopVpnEvent event) {
		boolean success = stopService(IntentParam.stopTransVpn(this));
		if (success) {
			Function.setSafeVpnState(getApplicationContext(), false);
			stopService = true;
			sslStageList.clear();
			SafeVerifyActivity.refresh();
		} else {
			ToastUtil.show(this, R.string.stop_service_failed);
		}
	}
}
