/*
 * Collects per-region switches as static methods, and in this build most of them return fixed
 * answers. The area version is stored only once initAreaVersion runs. The class also forwards SD
 * card eject events to EventManager, shows a network-timeout toast through the application's
 * handler, and broadcasts VPN state changes.
 */
package com.ralvalor.safeclient.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.ralvalor.safeclient.BuildConfig;
import com.ralvalor.safeclient.MyApplication;
import com.ralvalor.safeclient.R;
import com.ralvalor.safeclient.event.EventManager;
import com.ralvalor.safeclient.event.SDCardStateChangeListener;
import com.ralvalor.sslvpn.CONSTANT;

import java.util.ArrayList;
import java.util.List;

/**
 * Behaviour that differs between the regional builds ("area versions"); this build is BuildConfig.AREA_VERSION.
 */
public class Compatibility {
    /**
     * Stays 0 until initAreaVersion is called, so getAreaVersion reports 0 before that.
     */
    private static int areaVersion = 0;

    public static void initAreaVersion() {
        areaVersion = BuildConfig.AREA_VERSION;
    }

    public static int getAreaVersion() {
        return areaVersion;
    }

    public static boolean needBindAllIP() {
        return false;
    }

    public static boolean isZhangJiaJieBase() {
        return false;
    }

    public static String getTFPackage(Context context) {
        return context.getPackageName();
    }

    public static void onSDCardEject() {
        EventManager.getInstance().onSDCardStateChanged(SDCardStateChangeListener.SDCARD_EJECT);
    }

    public static List<String> getTunDisallowedApps() {
        // Returns a new empty list on each call, so callers may modify it freely.
        return new ArrayList<>();
    }

    public static void showNetTimeoutDialog() {
        final MyApplication app = MyApplication.myApplication;
        // Posting to the application's handler lets callers on any thread ask for the toast; the
        // toast is created on the thread that handler runs on.
        app.getHandler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, R.string.connect_service_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Only success and stage are put into the broadcast; errCode is not included in the intent.
     */
    public static void onVPNStateChanged(int success, int stage, int errCode) {
        Intent intent = new Intent(CONSTANT.ACTION_SSLVPN_STATE_CHANGED_HLG_SHENGTING);
        intent.putExtra(CONSTANT.VPN_EVENT, stage);
        intent.putExtra(CONSTANT.VPN_STATE, success);
        MyApplication.myApplication.sendBroadcast(intent);
    }
}
