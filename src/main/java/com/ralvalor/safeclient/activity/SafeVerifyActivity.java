/*
 * Main screen that starts and stops the VPN and lists the connection stages. Two static adapters
 * wrap the static stage lists of VpnService and TunVpnService, refresh redraws both, and onResume
 * shows the one matching the transport mode. The static startBtnClick and stopBtnClick flags
 * record the last button pressed; StartVpnActivity clears startBtnClick when the VPN consent is
 * refused.
 */
package com.ralvalor.safeclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvalor.safeclient.Function;
import com.ralvalor.safeclient.MyApplication;
import com.ralvalor.safeclient.R;
import com.ralvalor.safeclient.StartVpnActivity;
import com.ralvalor.safeclient.TunVpnService;
import com.ralvalor.safeclient.VpnService;
import com.ralvalor.safeclient.architecture.BaseActivity;
import com.ralvalor.safeclient.bean.SafeVerifyStageInfo;
import com.ralvalor.safeclient.constant.IntentParam;
import com.ralvalor.safeclient.wrapper.ConfigWrapper;

import java.util.List;

/**
 * The main screen: the PIN, Start, Stop and Exit, and the stages of the running connection.
 */
public class SafeVerifyActivity extends BaseActivity {
    public static StageAdapter myAdapter = null;
    public static StageAdapter myTunAdapter = null;
    public static boolean startBtnClick = false;
    public static boolean stopBtnClick = false;

    private EditText pinEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_verify);
        pinEdit = findViewById(R.id.et_pin);
        myAdapter = new StageAdapter(VpnService.sslStageList);
        myTunAdapter = new StageAdapter(TunVpnService.sslStageList);
        // The stage lists are cleared only on a fresh launch with no VPN marked running, so
        // opening from the notification or during a connection keeps the stages on screen.
        if (!getIntent().getBooleanExtra(IntentParam.FLAG_START_FROM_NOTIFICATION, false)
                && !Function.getSafeVpnState(this) && !Function.getSafeTunVpnState(this)) {
            VpnService.sslStageList.clear();
            TunVpnService.sslStageList.clear();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is chosen on every resume, so a transport mode changed in settings shows the
        // right list on return.
        boolean tunMode = MyApplication.myApplication.sslClientConfig.transportMode != ConfigWrapper.MODE_TRANS;
        ((ListView) findViewById(R.id.lv_stage)).setAdapter(tunMode ? myTunAdapter : myAdapter);
    }

    /** Shows changes of the stage lists. */
    public static void refresh() {
        // Both adapters are made together in onCreate, so checking one covers the other; before
        // the first onCreate nothing happens.
        if (myAdapter != null) {
            myAdapter.notifyDataSetChanged();
            myTunAdapter.notifyDataSetChanged();
        }
    }

    public void onStartClick(View view) {
        // A repeat tap is ignored only while a start was already requested and a saved VPN state
        // flag is set; otherwise the start runs again with the PIN as typed.
        if (startBtnClick && (Function.getSafeVpnState(this) || Function.getSafeTunVpnState(this))) {
            return;
        }
        startBtnClick = true;
        stopBtnClick = false;
        Intent intent = new Intent(this, StartVpnActivity.class);
        intent.putExtra("SafePin", pinEdit.getText().toString());
        startActivity(intent);
    }

    public void onStopClick(View view) {
        stopBtnClick = true;
        startBtnClick = false;
        Function.stopVPN(this);
    }

    public void onExitClick(View view) {
        Function.exitApp(this);
    }

    public void onSettingClick(View view) {
        startActivity(new Intent(this, ConnectSetActivity.class));
    }

    public class StageAdapter extends BaseAdapter {
        private final List<SafeVerifyStageInfo> stages;

        StageAdapter(List<SafeVerifyStageInfo> stages) {
            this.stages = stages;
        }

        @Override
        public int getCount() {
            return stages.size();
        }

        @Override
        public Object getItem(int position) {
            return stages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the list passes one and inflates item_stage only otherwise.
            TextView view = convertView != null ? (TextView) convertView
                    : (TextView) getLayoutInflater().inflate(R.layout.item_stage, parent, false);
            SafeVerifyStageInfo info = stages.get(position);
            // Example: name "Connect", result "OK" and a null error give "Connect  OK"; a
            // non-empty error adds two spaces and the error text.
            view.setText(info.name + "  " + info.result + (info.error == null || info.error.isEmpty() ? "" : "  " + info.error));
            return view;
        }
    }
}
