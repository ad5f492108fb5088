/*
 * Lists the crypto devices reported by DeviceWrapper in a pull-to-refresh list and runs the
 * runtime-permission flow around that list. On the first resume it checks the camera, storage and
 * phone-state permissions; if any is missing, a dialog names the missing ones and then either
 * requests them or finishes the activity. A separate phone-state request arrives as an Otto
 * RequestPhonePermission event, and its type is kept until the outcome is posted back through
 * OttoUtil. Permission results are handled 10 ms later while isResumeExe keeps onResume from
 * refreshing, so each result leads to one list reload or one phone-permission outcome. Swipe
 * refresh is passed to the adapter, and a QueryFinishEvent stops the spinner.
 */
package com.ralvalor.safeclient.certcreation.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.squareup.otto.Subscribe;
import com.ralvalor.aspectjmodule.XdjaPermissionAspect;
import com.ralvalor.aspectjmodule.annotation.XdjaPermission;
import com.ralvalor.cryptodev.CryptoDevInfo;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.dialog.BaseErrorDialog;
import com.ralvalor.dialog.BindIdentifyDialog;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.adapter.RecyclerViewAdapter;
import com.ralvalor.safeclient.certcreation.bean.CertItemBean;
import com.ralvalor.safeclient.certcreation.bean.result.AuthResult;
import com.ralvalor.safeclient.certcreation.device.DeviceWrapper;
import com.ralvalor.safeclient.certcreation.event.QueryFinishEvent;
import com.ralvalor.safeclient.certcreation.event.RequestPhonePermission;
import com.ralvalor.safeclient.certcreation.service.CertService;
import com.ralvalor.safeclient.certcreation.util.ModuleToast;
import com.ralvalor.safeclient.certcreation.util.OttoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 显示用户芯片信息界面
 */
public class CertViewActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Wraps the recycler view; it is hidden and noChip shown whenever the device list comes back
     * empty.
     */
    private SwipeRefreshLayout swipe;
    private RecyclerView recyclerView;
    private RecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Looked up in getCertAndShow rather than initView, and shown in place of the list when no
     * device is found.
     */
    private LinearLayout noChip;
    /**
     * The permission check runs only on the first onResume; every later resume reloads the list
     * directly.
     */
    private boolean isFirstStart=true;

	//申请的权限 相机、文件读写、读取手机信息
    private String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    /**
     * -1 means no phone-permission request is pending; any other value is the type from the last
     * RequestPhonePermission event, posted back with the result and then reset to -1.
     */
    private int type = -1;
    private List<CertItemBean> certItemBeans=null;

	// 权限回调处理完成前，跳过onResume中的刷新
    private boolean isResumeExe = true;
    //动态申请权限错误弹窗
    private BaseErrorDialog baseErrorDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert_view);
        // The right toolbar button reports its clicks to onClick, which opens AboutActivity.
        setToolbarRightBtn(R.drawable.settings,this);
        initView();
	}

    @Override
    protected int getToolbarType() {
        return 1;
    }

    protected int getTitleRes() {
        return R.string.cert_view;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared between a permission result and its delayed handling, so the resume that follows
        // the system dialog does not reload the list a second time.
        if (!isResumeExe) {
            return;
        }
        if(isFirstStart){
            isFirstStart=false;
            if (checkValidPermission(permissions)) {
                getCertAndShow();
            } else {
                showInvalidPermissionDialog();
            }
        }else{
            getCertAndShow();
        }
    }

	/**
	 * 检测权限是否都已授予
	 */
    private boolean checkValidPermission(String... permissions) {
        // Stops at the first permission not granted; an empty argument list returns true.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 初始化所有配置的权限
     */
    @XdjaPermission(permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE})
    private void checkoutPermission() {
        XdjaPermissionAspect.request(this, "checkoutPermission");
        // Runtime permissions do not exist below Android 6 (M), so the list is loaded here
        // directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            getCertAndShow();
        }
    }
	/**
	 * phoneState权限
	 */
    @XdjaPermission(permissions = Manifest.permission.READ_PHONE_STATE)
    private void requestPhonePermission() {
        XdjaPermissionAspect.request(this, "requestPhonePermission");
        // Below Android 6 the phone permission already counts as granted, so the result is posted
        // at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            sendPhonePermissionResult();
        }
    }

	/**
	 * 当前版未允许权限
	 */
    private void showInvalidPermissionDialog() {
        // The message is the base text plus one line per missing permission, e.g. camera granted
        // but storage and phone state missing gives base + item2 + item3.
        StringBuffer sbContent = new StringBuffer();
        //动态权限提示语句拼接
        sbContent.append(getString(R.string.verify_permission_content));

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            sbContent.append(getString(R.string.verify_permission_content_item1));
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            sbContent.append(getString(R.string.verify_permission_content_item2));
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            sbContent.append(getString(R.string.verify_permission_content_item3));
        }

        final BindIdentifyDialog bindIdentifyDialog = new BindIdentifyDialog(context);
        bindIdentifyDialog.setTitle(R.string.verify_permission_title);
        bindIdentifyDialog.setMessage(sbContent.toString());
        bindIdentifyDialog.setModel(2);
        bindIdentifyDialog.setNegativeButtonText(R.string.cancel);
        bindIdentifyDialog.setPositiveButtonText(R.string.ok);
        bindIdentifyDialog.setCancelable(false);
        bindIdentifyDialog.setCanceledOnTouchOutside(false);
        bindIdentifyDialog.show();
        bindIdentifyDialog.setClickListener(new BindIdentifyDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                bindIdentifyDialog.dismiss();
				//检测权限
                checkoutPermission();
            }

            @Override
            public void doCancel() {
                bindIdentifyDialog.dismiss();
				//退出当前Activity
                finish();
            }
        });
    }

	//接收otto消息，获取申请phone权限
    @Subscribe
    public void requestPhonePermission(RequestPhonePermission requestPhonePermission) {
        // Storing the type tells the delayed result handler that this is a phone-permission
        // request and not the startup check.
        type = requestPhonePermission.type;
        requestPhonePermission();
    }

	/**
	 * 向otto发送phone权限
	 */
    private void sendPhonePermissionResult() {
        OttoUtil.postPhonePermissionResult(type);
        // Resetting to -1 makes the next permission result reload the list instead of posting
        // again.
        type = -1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (recyclerViewAdapter != null)
            recyclerViewAdapter.destroy();
    }

	/**
	 * 获取证书信息
	 *
	 * @return 证书信息列表
	 */
    private List<CertItemBean> getCertItemBeans() {
        // Never returns null: a missing or empty device map gives an empty list.
        List<CertItemBean> certItemBeans = new ArrayList<>();
		//获取设备信息
        Map<Integer, CryptoDevInfo> devInfoMap = DeviceWrapper.getInstance().getDevInfo();
        if (devInfoMap == null || devInfoMap.size() == 0) {
            return certItemBeans;
        }
        for (Map.Entry<Integer, CryptoDevInfo> cryptoDevInfoEntry : devInfoMap.entrySet()) {
            //创建CertItemBean，Adapter类使用，设备信息与证书信息
            CertItemBean certItemBean = new CertItemBean();
            // The integer key is matched against four device types; a key that matches none still
            // adds a bean, with its type left unset.
            if (cryptoDevInfoEntry.getKey() == CryptoDevType.DEV_TYPE_SdCard.getType()) {
                certItemBean.setType(CryptoDevType.DEV_TYPE_SdCard);
            } else if (cryptoDevInfoEntry.getKey() == CryptoDevType.DEV_TYPE_SimKey.getType()) {
                certItemBean.setType(CryptoDevType.DEV_TYPE_SimKey);
            } else if (cryptoDevInfoEntry.getKey() == CryptoDevType.DEV_TYPE_VHSM.getType()) {
                certItemBean.setType(CryptoDevType.DEV_TYPE_VHSM);
            } else if (cryptoDevInfoEntry.getKey() == CryptoDevType.DEV_TYPE_Chip.getType()) {
                certItemBean.setType(CryptoDevType.DEV_TYPE_Chip);
            }
            certItemBean.setCryptoDevInfo(cryptoDevInfoEntry.getValue());
            certItemBeans.add(certItemBean);
        }
        return certItemBeans;
    }
	/**
	 * 显示列表逻辑
	 */
    private void getCertAndShow(){
        //适配器未处于刷新状态时，只恢复刷新标记
        if(recyclerViewAdapter!=null&&!recyclerViewAdapter.getIsRefresh()) {
            // The call that finds the adapter not refreshing is skipped and only restores the
            // flag, so the next call does the reload.
            recyclerViewAdapter.setIsRefresh(true);
            return;
        }
        noChip = findViewById(R.id.no_chip);
        // Cleared before rebuilding so repeated resumes do not duplicate items.
        recyclerViewAdapter.clear();
        certItemBeans = getCertItemBeans();
        if (certItemBeans==null || certItemBeans.size() == 0) {
            swipe.setVisibility(View.GONE);
            noChip.setVisibility(View.VISIBLE);
        } else {
            swipe.setVisibility(View.VISIBLE);
            noChip.setVisibility(View.GONE);
            recyclerViewAdapter.addAll(certItemBeans);
        }
    }

	/** 初始化界面控件 */
    private void initView() {
        swipe = findViewById(R.id.swipe);
		//下拉监听设置
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pullToRefresh();
            }
        });

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerViewAdapter=new RecyclerViewAdapter(this);
        recyclerView= findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(recyclerViewAdapter);

        // hideSettings returns false here, so the settings button is shown.
        if (hideSettings()) {
            rightBtn.setVisibility(View.GONE);
        } else {
            rightBtn.setVisibility(View.VISIBLE);
        }
    }

	/** 下拉更新接口 */
    private void pullToRefresh() {
        recyclerViewAdapter.refresh();
    }

	/** 是否隐藏设置按钮 */
    boolean hideSettings() {
        return false;
    }

	/** 设置响应 */
    @Override
    public void onClick(View v) {
        if (v.getId() == com.ralvalor.R.id.title_right_btn) {
            Intent intent = new Intent();
            intent.setClass(this, AboutActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // True only if every result is granted; an empty result array, as from an interrupted
        // request, stays false.
        boolean isGrant = false;

        // Example: [GRANTED, DENIED, GRANTED] sets true, then false at the second entry, and
        // stops.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_GRANTED){
                isGrant = true;
            } else {
                isGrant = false;
                break;
            }
        }
		//最后调用onRequestPermissionsResult
        onRequestPermissionsResult(isGrant);
    }

    private void onRequestPermissionsResult(final boolean isGrant) {
        // Blocks the onResume refresh until the posted runnable below has run.
        isResumeExe = false;
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                //要延迟执行
                isResumeExe = true;
                // -1 means the startup permission request, so the list is reloaded whether or not
                // it was granted; otherwise the phone request gets its result posted if granted,
                // or the settings dialog if denied.
                if (type == -1) {
                    getCertAndShow();
                } else {
                    if (isGrant) {
                        sendPhonePermissionResult();
                    } else {
                        showNoPhonePermissionDialog();
                    }
                }
            }
        }, 10);
    }

	/**
	 * 未授权权限提示
	 */
    public void showNoPhonePermissionDialog() {
        // Built once on first use and reused on later denials.
        if (baseErrorDialog == null) {
            initNoPermissionDialog();
        }
        baseErrorDialog.show();
    }

    private void initNoPermissionDialog() {
        baseErrorDialog = new BaseErrorDialog.BaseErrorBuilder((CertViewActivity.this))
                .setTitle(R.string.verify_permission_title)
                .setContent(getString(R.string.permission_content, "电话"))
                .setPositiveButton(cn.cloudwalk.libproject.R.string.text_confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        baseErrorDialog.dismiss();
                        gotoSetting();
                    }
                }).create();

        // Back and outside touches do not dismiss it; only the confirm button does.
        baseErrorDialog.setCanceledOnTouchOutside(false);
        baseErrorDialog.setCancelable(false);
        baseErrorDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                return false;
            }
        });
    }

    private void gotoSetting() {
        // Opens the system app-details page for this package.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, including the cancel button of the permission dialog, so pending
        // CertService work is cancelled.
        new CertService().cancelAll();
    }

    public void onAuthResult(AuthResult authResult) {
        // A null result is ignored and the list is left unchanged.
        if (authResult != null) {
            recyclerViewAdapter.update(authResult);
        }
    }

	//连续点击两次退出
    public static long lastClickTime;
    @Override
    public void onBackPressed() {
        if (lastClickTime == 0) {
            lastClickTime = System.currentTimeMillis();
            ModuleToast.show(this,R.string.click_one_more);
        } else {
            long currentTime = System.currentTimeMillis();
            // Example: presses at 5000 and 5600 ms are 600 ms apart, so the activity exits; at
            // 5000 and 6500 ms the toast shows again and 6500 becomes the new reference.
            if (currentTime - lastClickTime < 1000) {
                super.onBackPressed();
            } else {
                ModuleToast.show(this,R.string.click_one_more);
            }
            lastClickTime =currentTime;
        }
    }
    @Subscribe
    public void handleQueryFinished(QueryFinishEvent event) {
        // Stops the swipe spinner that a pull started, once the adapter's query reports it has
        // finished.
        swipe.setRefreshing(false);
    }
}
