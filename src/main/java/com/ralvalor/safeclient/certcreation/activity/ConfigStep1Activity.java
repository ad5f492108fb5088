/*
 * Holds the first server-setup screen, where the user enters a project name, server IP and port,
 * and hands them on to the second step. Saved values are loaded from the first ServerSettingConfig
 * row into the inputs at creation. The connect button runs one ping on a worker thread, and every
 * UI change goes through ConfigHandler as message codes: the worker posts SERVER_SUCCESS or
 * SERVER_FAILED, which in turn posts the toast, label and clickable messages. If the storage-write
 * permission is missing at start, a blocking dialog offers to request it or to close the screen.
 */
package com.ralvalor.safeclient.certcreation.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.ralvalor.aspectjmodule.XdjaPermissionAspect;
import com.ralvalor.aspectjmodule.annotation.XdjaPermission;
import com.ralvalor.dialog.BindIdentifyDialog;
import com.ralvalor.dialog.SinglePermissionDialog;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.databases.ServerSettingConfig;
import com.ralvalor.safeclient.certcreation.util.AddressUtil;
import com.ralvalor.safeclient.certcreation.util.EditTextUtil;
import com.ralvalor.safeclient.certcreation.util.ModuleLog;
import com.ralvalor.safeclient.certcreation.util.ModuleToast;
import com.ralvalor.util.HTMLText;

import java.io.IOException;
import java.util.ArrayList;

@Route(path = "/cert/config_step1", name = "第一个配置界面")
public class ConfigStep1Activity extends BaseActivity implements View.OnClickListener {
    private EditText etProjectName;
    private EditText etIP;
    private EditText etPort;
    private View next;
    private Button connect;

    /**
     * Created while the activity is constructed on the main thread, so the handler's messages run
     * on the UI thread; this is what lets the ping thread change the button and show toasts.
     */
    ConfigHandler handler = new ConfigHandler();

    /**
     * Maps each message code to one UI action; SERVER_SUCCESS and SERVER_FAILED do nothing
     * directly but go through showResult, which queues three more messages.
     */
    class ConfigHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == CONNECT_SUCCESS) {
                ModuleToast.showNoRepeat(context, R.string.cert_creation_connect_success);
            } else if (msg.what == CONNECT_FAILED) {
                ModuleToast.showNoRepeat(context, R.string.cert_creation_connect_failed);
            } else if (msg.what == SET_CONNECT_TEST) {
                connect.setText(R.string.cert_creation_config_test);
            } else if (msg.what == SET_CONNECTING) {
                connect.setText(R.string.cert_creation_config_connecting);
            } else if (msg.what == DISABLE_CONNECT) {
                connect.setClickable(false);
            } else if (msg.what == ENABLE_CONNECT) {
                connect.setClickable(true);
            } else if (msg.what == SERVER_SUCCESS) {
                showResult(true);
            } else if (msg.what == SERVER_FAILED) {
                showResult(false);
            }
        }
    }


    /**
     * Message codes for ConfigHandler; each value must stay distinct, because handleMessage tells
     * them apart by equality alone.
     */
    public static final int CONNECT_SUCCESS = 0X0;
    public static final int CONNECT_FAILED = 0X1;
    public static final int SET_CONNECT_TEST = 0X2;
    public static final int SET_CONNECTING = 0X3;
    public static final int DISABLE_CONNECT = 0X4;
    public static final int ENABLE_CONNECT = 0X5;
    public static final int SERVER_SUCCESS = 0X6;
    public static final int SERVER_FAILED = 0X7;
    private String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_step1);
        // The check only decides whether the dialog appears; the views are set up either way.
        if (!checkValidPermission(permissions)) {
            showInvalidPermissionDialog();
        }
        initView();
        initViewByData();
    }

    private void initView() {
        etProjectName = findViewById(R.id.project_name);
        // Project name gets the filter with 20, the same limit that validProjectName checks.
        etProjectName.setFilters(EditTextUtil.getDisableEmojFilter(20));
        etIP = findViewById(R.id.nfc_ip_result);
        etIP.setFilters(EditTextUtil.getDisableEmojFilter());
        etPort = findViewById(R.id.port);
        etPort.setFilters(EditTextUtil.getDisableEmojFilter());
        next = findViewById(R.id.next);
        next.setOnClickListener(this);

        connect = findViewById(R.id.connect);
        connect.setOnClickListener(this);
    }

    private void initViewByData() {
        // Only the first stored row is read; with no row the inputs stay empty, and empty stored
        // fields leave their input untouched.
        ServerSettingConfig config = SQLite.select()
                .from(ServerSettingConfig.class)
                .querySingle();
        if (config == null) {
            return;
        }
        String projectName = config.getProjectName();
        if (!TextUtils.isEmpty(projectName)) {
            etProjectName.setText(projectName);
        }
        String oldIP = config.getIp();
        if (!TextUtils.isEmpty(oldIP)) {
            etIP.setText(oldIP);
        }
        String oldPort = config.getPort();
        if (!TextUtils.isEmpty(oldPort)) {
            etPort.setText(oldPort);
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.next) {
            next();

        } else if (i == R.id.connect) {
            ping();

        }
    }

    @Override
    public boolean valid() {
        boolean isValid = false;
        // The && chain stops at the first failed check, so at most one error toast appears per
        // validation, in the order name, IP, port.
        if (validProjectName()
                && validIP()
                && validPort()) {
            isValid = true;
        }

        return isValid;
    }

    private boolean validProjectName() {
        String projectName = etProjectName.getText().toString();

        if (TextUtils.isEmpty(projectName)) {
            ModuleToast.show(context, R.string.cert_creation_please_input_project_name);
            return false;
        }
        // A name longer than 20 characters is rejected; for example, 21 characters fails here even
        // though the text is not empty.
        if (projectName.length() > 20) {
            ModuleToast.show(context, R.string.cert_creation_err_length_project_name);
            return false;
        }

        return true;
    }

    private boolean validIP() {
        String serverIP = etIP.getText().toString();
        boolean validIP = AddressUtil.validIP(serverIP);
        if (!validIP) {
            ModuleToast.show(context, R.string.cert_creation_config_error_server_address);
        }
        return validIP;
    }

    private boolean validPort() {
        String serverPort = etPort.getText().toString();
        boolean validPort = AddressUtil.validPort(serverPort);
        if (!validPort) {
            ModuleToast.show(context, R.string.cert_creation_config_error_server_port);
        }
        return validPort;
    }


    public void saveValue() {
        super.saveValue();
    }

    @Override
    public String nextActivity() {
        return "/cert/config_step2";
    }

    @Override
    public void route() {
        super.route();

        // The three current input strings are sent as extras to the route returned by
        // nextActivity; the key names must match what the step-two screen reads.
        ARouter.getInstance().build(nextActivity())
                .withString("projectName", etProjectName.getText().toString())
                .withString("serverIP", etIP.getText().toString())
                .withString("serverPort", etPort.getText().toString())
                .navigation(context);
    }

    /**
     * The label and click lock are queued before the thread starts, so they reach the UI before
     * any result message from that thread.
     */
    private void ping() {
        setConnecting();
        disablePing();
        pingServer();
    }

    private void setConnecting() {
        handler.sendEmptyMessage(SET_CONNECTING);
    }

    private void disablePing() {
        handler.sendEmptyMessage(DISABLE_CONNECT);
    }

    private void pingServer() {
        // Only the IP input is used; the port plays no part in the connection test.
        String serverIP = etIP.getText().toString();
        ping(serverIP);
    }

    private void ping(String ip) {
        //新建线程执行Ping命令
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //只ping一次,最多等待2秒
                    Process p = Runtime.getRuntime().exec(new String[]{"ping", "-c", "1", "-w", "2", ip});

                    //ping的状态,0代表ping的通,其他代表ping不通
                    int result = p.waitFor();
                    if (result == 0) {//ping 成功
                        handler.sendEmptyMessage(SERVER_SUCCESS);
                    } else {//ping 失败
                        handler.sendEmptyMessage(SERVER_FAILED);
                    }
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                    // A failure to start the process or an interruption is reported the same way
                    // as an unreachable host, so the button is always unlocked again.
                    handler.sendEmptyMessage(SERVER_FAILED);
                }

            }
        }).start();
    }

    /**
     * Runs on the UI thread from handleMessage and queues the result toast, the restored label and
     * the click unlock, which are handled in that order.
     */
    private void showResult(boolean isConnect) {
        handler.sendEmptyMessage(isConnect ? CONNECT_SUCCESS : CONNECT_FAILED);
        setConnectText();
        enablePing();
    }

    private void setConnectText() {
        handler.sendEmptyMessage(SET_CONNECT_TEST);
    }

    private void enablePing() {
        handler.sendEmptyMessage(ENABLE_CONNECT);
    }

    @Override
    protected int getTitleRes() {
        return R.string.cert_creation_setting;
    }


    /**
     * 检查是否已获得全部权限
     */
    private boolean checkValidPermission(String... permissions) {
        // Returns true unless some permission is not granted, stopping at the first such one; an
        // empty list gives true.
        boolean valid = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                valid = false;
                break;
            }
        }
        return valid;
    }

    /**
     * 手机权限没开的时候提示。
     */
    private void showInvalidPermissionDialog() {
        ArrayList<String> permissionRequestContentList = new ArrayList<>();
        // The list gets only the storage item, and only if that permission is still missing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) { // 如果没有读写权限
            permissionRequestContentList.add(getString(R.string.verify_permission_content_item2));
        }

        String content = HTMLText.formatPermissionText(this, permissionRequestContentList);
        BindIdentifyDialog dialog = new BindIdentifyDialog(context);
        dialog.setTitle(R.string.verify_permission_title);
        dialog.setMessage(content);
        dialog.setModel(2);
        dialog.setNegativeButtonText(R.string.cert_creation_cancel);
        dialog.setPositiveButtonText(R.string.cert_creation_ok);
        // Neither back nor an outside touch closes the dialog, so the user has to choose confirm
        // or cancel.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        dialog.setClickListener(new BindIdentifyDialog.ClickListenerInterface() {

            @Override
            public void doConfirm() {
                dialog.dismiss();
                checkoutPermission();
            }

            @Override
            public void doCancel() {
                dialog.dismiss();
                // Cancelling closes the whole screen, since it is not used without the permission.
                finish();
            }
        });
    }

    @XdjaPermission(permissions = Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private void checkoutPermission() {
        XdjaPermissionAspect.request(this, "checkoutPermission");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ModuleLog.d("权限回调");
        // isGrant becomes true only if every result is granted; for [GRANTED, DENIED] the loop
        // breaks with false, and an empty result array also leaves false.
        boolean isGrant = false;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                isGrant = false;
                break;
            }
            isGrant = true;
        }
        onRequestPermissionsResult(isGrant);
    }

    private void onRequestPermissionsResult(final boolean isGrant) {
        // Posted to the decor view, so the check runs on the UI thread about 10 ms after this
        // callback returns, and a denial shows the no-permission dialog.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isGrant) {
                    showNoPhonePermissionDialog();
                }
            }
        }, 10);
    }

    public void showNoPhonePermissionDialog() {
        // The dialog is built at most once and reused on later denials.
        if (dialog == null) {
            initNoPermissionDialog();
        }
        dialog.show();
    }

    private SinglePermissionDialog dialog;

    private void initNoPermissionDialog() {
        dialog = new SinglePermissionDialog();

        // The SinglePermissionDialog is built with this activity and the value 0 passed to build.
        dialog.build(this, 0);
    }

}
