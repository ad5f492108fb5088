/*
 * Reports network facts: the active connection's extra info read as an APN name, whether a name is
 * in a carrier list, the first usable interface address, and whether an active connection is up.
 * The static carrier lists are filled once when the class loads and are shared by all callers.
 */
package com.ralvalor.safeclient.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class NetworkUtil {
	public static List<String> CHINA_MOBILE = new ArrayList<String>();//中国移动
	public static List<String> CHINA_UNICOM = new ArrayList<String>();//中国联通
	public static List<String> CHINA_TELECOM = new ArrayList<String>();//中国电信
	public static final String CHINA_MOBILE_GPRS = "cmnet";
	public static final String CHINA_MOBILE_WAP = "cmwap";
	public static final String CHINA_MOBILE_MMS = "cmwap";

	public static final String CHINA_TELECOM_GPRS = "ctnet";
	public static final String CHINA_TELECOM_WAP = "ctwap";
	public static final String CHINA_TELECOM_CTLTE = "ctlte";
	public static final String CHINA_TELECOM_MMS = "ctwap";


	static {
		// Lookups use List.indexOf, so only membership matters, and a value added twice does not
		// change any answer.
		CHINA_MOBILE.add(CHINA_MOBILE_GPRS);
		CHINA_MOBILE.add(CHINA_MOBILE_WAP);
		CHINA_MOBILE.add(CHINA_MOBILE_MMS);

		CHINA_TELECOM.add(CHINA_TELECOM_GPRS);
		CHINA_TELECOM.add(CHINA_TELECOM_WAP);
		CHINA_TELECOM.add(CHINA_TELECOM_MMS);
		CHINA_TELECOM.add(CHINA_TELECOM_CTLTE);
	}

	public static String  getAPNName(Context context){
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni.getExtraInfo();
	}

	/**
	 * Matching is exact and case-sensitive, e.g. "ctnet" counts as a telecom APN but "CTNET" does
	 * not.
	 */
	public static boolean isChinaMobileAPN(String APNName) {
		if(CHINA_MOBILE.indexOf(APNName) != -1) {
			return true;
		}
		return false;
	}

	public static boolean isChinaTelecomAPN(String APNName) {
		if(CHINA_TELECOM.indexOf(APNName) != -1) {
			return true;
		}
		return false;
	}

	public static String getIP(Context context) {
		try {
			// Walks every interface and each of its addresses in enumeration order and returns the
			// first that is neither loopback nor link-local, whether IPv4 or IPv6; the empty
			// string means none was found or listing failed.
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface ni = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = ni.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (!inetAddress.isLinkLocalAddress()) {
							return inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("WifiPreferenceIpAddress", ex.toString());
		}
		return "";
	}


	public static boolean netWorkisAvailable(Context context) {
		// 获取手机所有连接管理对象(包括对wi-fi,net等连接的管理)
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// Availability needs an active network that reports itself connected and whose state is
		// CONNECTED; no active network gives false.
		if (info != null && info.isConnected()) {
			if (info.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}
}
