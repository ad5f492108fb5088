/*
 * On any broadcast it receives, shows the client area version in a toast and opens
 * BackDoorActivity. FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
 * activity.
 */
package com.ralvalor.safeclient.backdoor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.ralvalor.safeclient.utils.Compatibility;

public class BackDoorReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context,"客户端版本"+Compatibility.getAreaVersion(),Toast.LENGTH_SHORT).show();
        Intent intent1 = new Intent(context,BackDoorActivity.class);
        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent1);
    }
}
