/*
 * Handles SIM state broadcasts by logging the action and the current SIM state read from
 * TelephonyManager.
 */
package com.ralvalor.safeclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.ralvalor.safeclient.utils.Log;

/**
 * 监听手机SIM卡是否被拔出
 */
public class SimChangedReceiver extends BroadcastReceiver {
	public final String TAG = this.getClass().getName();
	public static final String ANDROID_INTENT_ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction(); // 系统广播类型

		if (action.equalsIgnoreCase(ANDROID_INTENT_ACTION_SIM_STATE_CHANGED)) {
			// 手机SIM卡状态发生变化
			Log.d(TAG, action);
			Log.d(TAG,"--> SIM state changed <--");
			// The state is read from the system rather than from intent extras, so it reflects the
			// default SIM at the moment the broadcast is handled.
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			int simState = tm.getSimState();
			Log.d(TAG,simState+"");
			switch (simState) {
			case TelephonyManager.SIM_STATE_ABSENT: // 手机SIM卡拔出

				break;
			default:
				break;
			}
		}

	}

}
