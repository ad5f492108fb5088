/*
 * Gathers shared constants: command words, broadcast action names, keys, result codes, package
 * names, file names and download page addresses.
 */
package com.ralvalor.sslvpn;

public class CONSTANT {
	private static final String TAG = "CONSTANT";
	/**
	 * The six CMD_ values are distinct strings, so a receiver can tell commands apart by plain
	 * string equality.
	 */
	public static final String CMD_START = "VPNSTART";
	public static final String CMD_GET_STATE = "GETSTATUS";
	public static final String CMD_GET_CUR_STATE = "GETCURSTATUS";
	public static final String CMD_EXIT = "VPNEXIT";
	public static final String CMD_DISABLE_RETRY_SSL = "DISABLE_RETRY_SSL";
	public static final String CMD_ENABLE_RETRY_SSL = "ENABLE_RETRY_SSL";

	
	/**
	 * User-facing message, in Chinese, saying the security hardening software is absent and the
	 * client cannot connect.
	 */
	public static final String HitomserviceNOTEXSIT = "安全加固软件不存在，客户端无法连接";
	public static final String ALARM_WAKEUP_ACTION = "com.ralvalor.safeclient.repeat_wakeup_device";
	/**
	 * This action and ALARM_WAKEUP_ACTION both begin with the common client's package name held in
	 * COMMON_CLIENT_PACKAGE_NAME.
	 */
	public static final String ACTION_SSLVPN_STATE_CHANGED_HLG_SHENGTING = "com.ralvalor.safeclient.VPN_STATE_CHANGED";

    public static final String VPN_EVENT = "event";
    public static final String VPN_STATE = "state";
    /**
     * Result codes: SUCCESS is 1 and FAILED is 0, so a zero result reads as failure.
     */
    public static final int SUCCESS = 1;
    public static final int FAILED = 0;

    //优先使用的网关索引
    public static final String PREFERED_GATEWAY_INDEX = "prefered_gateway_index";

	//EMM安装包文件名
	public static final String EMM_GUIYANG_APK_FILE = "emm_guiyang.apk";
	//PUSH安装包文件名
	public static final String PUSH_GUIYANG_APK_FILE = "push_guiyang.apk";

	//推送、EMM已安装标志
	public static final String EMM_APK_INSTALLED_FLAG = "emm_apk_installed_flag";

	public static final String ZHEJIANG_DIANXIN_PROVIDER_URI = "content://com.ralvalor.scservice.cp.CertUploadProvider.syh";
	//CKMS下载页面地址
	public static final String CKMS_STANDARD_URL = "http://downloads.example/chipButler.html";
	public static final String ZHEJIANG_DIANXIN_CKMS_URL = "http://203.0.113.10:8485/downloadCenter/downLoad-android.html";
	//UKey 蓝牙搜索Intent code
	public static final int REQUEST_SELECT_BT_DEVICE = 1001;


	public static final String COMMON_CLIENT_PACKAGE_NAME = "com.ralvalor.safeclient";
	/**
	 * The tunnel variant's package name is the common name plus ".tun", and each package has its
	 * own STOP_SERVICE action below.
	 */
	public static final String VIDEO_CLIENT_PACKAGE_NAME = "com.ralvalor.safeclient.tun";
	//退出客户端发送相应的广播		包名 com.ralvalor.safeclient
	public static final String STOP_COMMON_CLIENT_ACTION = "com.ralvalor.safeclient.action.STOP_SERVICE";
	//退出客户端发送相应的广播		包名 com.ralvalor.safeclient.tun
	public static final String STOP_VIDEO_CLIENT_ACTION = "com.ralvalor.safeclient.tun.action.STOP_SERVICE";

	/**
	 * Same text as the standard Android broadcast action for SIM card state changes.
	 */
	public static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
	//强制断开SSL VPN时使用
	public static final String ACTION_EXIT_TUN_CLIENT = "com.ralvalor.safeclient.EXIT_TUN_CLIENT";
	//卡管理器包名
	public static final String CHIP_MANAGER_PACKAGE_NAME = "com.ralvalor.safekeyservice";

	//mToken sdcard设备名称
	public static final String LONGMAI_SDCARD_DRVIER_NAME = "mToken TF/SD Card";
}
