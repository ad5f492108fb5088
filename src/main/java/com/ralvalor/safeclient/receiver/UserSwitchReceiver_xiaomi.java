/*
 * When a broadcast has a non-null action, reads the MIUI foreground-user extra and, if it is
 * nonzero, brings StartVpnActivity to the front in a new task.
 */
package com.ralvalor.safeclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralvalor.safeclient.StartVpnActivity;
import com.ralvalor.safeclient.utils.Log;

public class UserSwitchReceiver_xiaomi extends BroadcastReceiver {

    private static String ExtraKey = "miui.intent.extra.FOREGROUND_USER_ID";

    private String TAG = "UserSwitchReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            // A missing extra defaults to 0, which is treated like user 0 and launches nothing; an
            // extra of 10, for example, triggers the launch.
            int i = intent.getIntExtra(ExtraKey, 0);
            if(i!=0){
                // A launch failure is logged and swallowed, so it does not escape onReceive.
                try {
                    Intent it=new Intent(context,StartVpnActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(it);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG,"startActivity StartVpnActivity failed");
                }
            }
        }
    }
}
