/*
 * Helpers for the connection guardian: a network type lookup and a single wake-up alarm that
 * broadcasts ALARM_WAKEUP_ACTION to this package.
 */
package com.ralvalor.safeclient;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.ralvalor.sslvpn.CONSTANT;

/**
 * What the engine's guardian learns from (screen, network) and its one-shot wake-up alarm.
 */
public class GuardianHelper {
    public enum guardian_option {
        G_OPT_NETWORK_SWITCHED, G_OPT_SCREEN_ON, G_OPT_SCREEN_OFF
    }

    public enum NetType {
        NONE, WIFI, MOBILE, OTHER
    }

    public static NetType getNetWorkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as NONE.
        if (info == null || !info.isConnected()) {
            return NetType.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetType.MOBILE;
            default:
                return NetType.OTHER;
        }
    }

    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(CONSTANT.ALARM_WAKEUP_ACTION).setPackage(context.getPackageName());
        // Both set and cancel build the same action, package and request code 0, so cancel matches
        // the alarm set earlier, and a new set replaces the pending one.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void invokeOnceAlarm(Context context, int seconds) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // seconds * 1000L widens to long before multiplying; 30 seconds becomes 30000 ms after the
        // current elapsed time, a clock that counts deep sleep, and the alarm wakes the device.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + seconds * 1000L,
                alarmIntent(context));
    }

    public static void cancelOnceAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmIntent(context));
    }
}
