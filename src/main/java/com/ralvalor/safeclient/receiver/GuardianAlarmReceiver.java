package com.ralvalor.safeclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvalor.safeclient.GuardianHelper;
import com.ralvalor.safeclient.MyApplication;
import com.ralvalor.sslvpn.SSLVPN;

/**
 * The guardian's wake-up alarm (GuardianHelper.invokeOnceAlarm, CONSTANT.ALARM_WAKEUP_ACTION):
 * tells the running engine the current network so it checks its connection.
 */
public class GuardianAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SSLVPN sslvpn = MyApplication.myApplication.sslvpn;
        if (sslvpn != null) {
            sslvpn.guardianLearn(GuardianHelper.guardian_option.G_OPT_NETWORK_SWITCHED.ordinal(),
                    GuardianHelper.getNetWorkType(context).ordinal());
        }
    }
}
