package com.ralvalor.safeclient.backdoor;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.ralvalor.safeclient.R;
import com.ralvalor.safeclient.ui.AlertUtil;
import com.ralvalor.safeclient.utils.LogUtil;
import com.ralvalor.safeclient.wrapper.ConfigWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BackDoorActivity extends Activity {
    private int id1 = 9999;
    private int id2 = 8888;

    public static final String TAG = "BackDoorActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_door);
        showNotification();

    }
    /**
     * The VPN activity is launched first, and Task then gives its control socket up to 60 seconds
     * to accept a connection.
     */
    private void getCurrentState(){
        startVpn();
        Task task = new Task();
        task.execute();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Uses a new SimpleDateFormat on each call, so no formatter instance is shared between
     * threads. Output is in the device's time zone; for example, 0 gives 1970-01-01 08:00:00 in a
     * UTC+8 zone.
     */
    private String formatDate(long l) {
        //yyyy-MM-dd HH:mm:ss
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date(l);
        return simpleDateFormat.format(date);
    }

    private void showNotification() {

    }

    private NotificationManager getNM() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * 获取上次认证成功的时间
     */
    private void getLastVerifyTime() {
        // A missing lastVerifyTime key in the returned Bundle falls back to 0, which formats as
        // the epoch start.
        Uri uri = Uri.parse("content://com.ralvalor.providers.safetfprovider");
        Bundle bundle = getContentResolver().call(uri, "getLastVerifyTime", null, null);
        long lastTime = bundle.getLong("lastVerifyTime", 0);
        Toast.makeText(this, "上次认证成功时间" + lastTime + ":" + formatDate(lastTime), Toast.LENGTH_SHORT).show();
    }

    /**
     * Raw AsyncTask: doInBackground returns a String message, which onPostExecute casts back.
     * vpnstate is a 100-byte receive buffer, and vpnstatelen holds the byte count of the last
     * reply.
     */
    private class Task extends AsyncTask{
        public ProgressDialog pDialog = null;
        public byte[] vpnstate = new byte[100];
        public int vpnstatelen = 0;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts; the dialog is dismissed in
            // onPostExecute.
            pDialog = new ProgressDialog(BackDoorActivity.this);
            pDialog.setTitle("连接中");
            pDialog.setMessage("正在连接VPN，请稍候");
            pDialog.show();
        }

        @Override
        protected void onPostExecute(Object o) {
            pDialog.dismiss();

            String result = (String)o;
            // Only the exact success string keeps the VPN running; either timeout message leads to
            // stopVpn after the alert.
            if (result.equals("vpn安全认证成功"))
                AlertUtil.popAlert(BackDoorActivity.this,"提示", result);
            else {
                AlertUtil.popAlert(BackDoorActivity.this,"提示", result);
                stopVpn();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            Object o= null;
            if(ConfigWrapper.isTransMode()){

            }
            // connect returns 0 on success; any other value is logged and the connect is retried.
            VpnSocket vpnCS = new VpnSocket("127.0.0.1", 3001);
            int nres = vpnCS.connect();

            long ctime = System.currentTimeMillis();
            // Retries about once per second; once 60000 ms pass without a 0 result, the task
            // returns the connection-failure message.
            while (nres != 0) {
                if (System.currentTimeMillis() - ctime > 60000){
                    return "连接vpn服务失败！";
                }
                LogUtil.d(TAG, "本次连接失败：", nres);
                nres =vpnCS.connect();
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            String state = "";
            // The timer restarts here, so the status phase gets its own 60 second budget after the
            // connect phase.
            ctime = System.currentTimeMillis();
            // The success check runs before the sleep, so a reply received in one pass is tested
            // at the top of the next.
            while (true) {
                if (state.startsWith("OK 100")) {
                    o = "vpn安全认证成功";
                    break;
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (System.currentTimeMillis() - ctime > 60000){
                    o = "vpn连接建立超时";
                    break;
                }


                vpnCS.sendData("GETSTATUS");
                vpnstatelen = vpnCS.recvData(vpnstate);
                // A negative length means no reply this round; the previous state string is kept
                // and the loop polls again.
                if (vpnstatelen < 0) continue;
                state = new String(vpnstate, 0, vpnstatelen);
                LogUtil.d(TAG, state);

            }
            return o;
        }
    }


    /**
     * 启动StartVpnActivity
     */
    private void startVpn() {
        // Launches StartVpnActivity by explicit component in a new task; any exception is printed
        // and swallowed, so Task still runs.
        ComponentName componentName = new ComponentName("com.ralvalor.safeclient", "com.ralvalor.safeclient.StartVpnActivity");
        try {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(componentName);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 停止vpn
     */
    private void stopVpn() {
        // The broadcast carries only the action, with no extras.
        Intent intent = new Intent();
        intent.setAction("com.ralvalor.safeclient.action.STOP_SERVICE");
        sendBroadcast(intent);
    }
}
