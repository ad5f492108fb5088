/*
 * Result codes counted from a base of 0, with XKR_OK as success, plus a per-code message lookup.
 */
package com.ralvalor.sslvpn;

import android.content.Context;

public class SSLError {
	public final static int XKR_BASE = 0;
	public final static int XKR_OK = XKR_BASE;//0

	public static String getErrorInfo(Context context, int errorCode) {

		return  "";
	}

}
