/*
 * Shows one certificate's details and its server-side status for a chip passed in the launching
 * intent, and runs revoke, thaw, delete, renewal and write-back for it. onCreate reads the
 * ChipBean, fills the text fields and calls showCertState, which puts one status view into the
 * certStatus container; each status view also uses showBtn to pick the single action button shown.
 * Every action goes through the shared PIN dialog: a click stores the pending action in
 * operate_type, and verifyPinCode runs it only after DeviceWrapper accepts the PIN. Server replies
 * from CertService set the bean's CertState, swap the status view and post the bean on the main
 * Otto bus so other subscribers see the change.
 */
package com.ralvalor.safeclient.certcreation.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.squareup.otto.Subscribe;
import com.ralvalor.BusProvider;
import com.ralvalor.cryptodev.CryptoDevManager;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.dialog.BindIdentifyDialog;
import com.ralvalor.safeclient.certcreation.AppConfig;
import com.ralvalor.safeclient.certcreation.HttpResponseCallBack;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.bean.CertDetailInfo;
import com.ralvalor.safeclient.certcreation.bean.CertState;
import com.ralvalor.safeclient.certcreation.bean.ChipBean;
import com.ralvalor.safeclient.certcreation.bean.OkNetError;
import com.ralvalor.safeclient.certcreation.bean.request.CertInfoUpdateRequest;
import com.ralvalor.safeclient.certcreation.bean.request.CertStateRequest;
import com.ralvalor.safeclient.certcreation.bean.request.Info;
import com.ralvalor.safeclient.certcreation.bean.request.RevokedCertRequest;
import com.ralvalor.safeclient.certcreation.bean.request.UpdateInfo;
import com.ralvalor.safeclient.certcreation.bean.request.WriteFailInfo;
import com.ralvalor.safeclient.certcreation.bean.request.WriteFailRequest;
import com.ralvalor.safeclient.certcreation.bean.response.BaseErrorResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CommonResponse;
import com.ralvalor.safeclient.certcreation.device.DeviceWrapper;
import com.ralvalor.safeclient.certcreation.device.PKCS10Utils;
import com.ralvalor.safeclient.certcreation.event.RevokeResultEvent;
import com.ralvalor.safeclient.certcreation.event.WriteUpdateCertEvent;
import com.ralvalor.safeclient.certcreation.exception.CardNotExistException;
import com.ralvalor.safeclient.certcreation.service.CertService;
import com.ralvalor.safeclient.certcreation.service.ChipExecutorService;
import com.ralvalor.safeclient.certcreation.util.AnimUtil;
import com.ralvalor.safeclient.certcreation.util.ModuleLog;
import com.ralvalor.safeclient.certcreation.util.ModuleToast;
import com.ralvalor.safeclient.certcreation.util.Util;
import com.ralvalor.util.CommonUtil;
import com.ralvalor.util.TextUtils;

import java.io.IOException;

import okhttp3.Call;

/**
 * 证书详情页
 */
@Route(path = "/cert/cert_detail_info")
public class CertDetailInfoActivity extends BaseActivity {
    /**
     * Container that holds exactly one status layout at a time; every show* method calls
     * removeAllViews before addView so layouts never stack.
     */
    private FrameLayout certStatus;
    private TextView sn, ver, signAlg, user, issuer, notBefore, notAfter;
    /**
     * Action buttons; showBtn keeps at most one of them visible, except showCertNormal, which can
     * also show update next to the revoke button.
     */
    Button revoke, revoke_full, delete, update, refresh;

    /**
     * Chip data from the "chipBean" intent extra; its state and reason decide the first status
     * view, and the same object is mutated and posted on the bus after server or device results.
     */
    private ChipBean bean;
    /**
     * Parsed certificate fields shown on screen. writeCert replaces it with the certificate read
     * back from the container after a write, so later views and requests use the new values.
     */
    private CertDetailInfo certDetailInfo;
    /**
     * Device type derived from bean in onCreate; every DeviceWrapper and PKCS10Utils call passes
     * it to address the right chip.
     */
    private CryptoDevType chipBeanType;
    private CertService certService = new CertService();
    private Context context;
    /**
     * Card identifier from DeviceWrapper, sent with every CertService request and passed to the
     * reason and update screens.
     */
    private String cardID;

    /**
     * Created lazily by showPinDialog and reused afterwards, so the PIN entry and the listener are
     * set up only once.
     */
    private BindIdentifyDialog pinDialog;
    private final int REVOKE_CERT = 1;
    private final int DELETE_CERT = 2;
    private final int UPDATE_CERT_INFO = 3;
    /**
     * Pending action chosen by the last button click; verifyPinCode reads it after a correct PIN
     * and resets it to -1. It must be set before showPinDialog, since the dialog only calls back
     * into verifyPinCode.
     */
    private int operate_type = -1;
    /**
     * Gates the expiry dialog in showCertNormal; only this class reads it.
     */
    private boolean isShowUpdate = true;

    /**
     * Created on the thread that builds the activity, which Android does on the main thread, so
     * runnables posted here can touch views.
     */
    private Handler myHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set and initView run before showCertState and showData, because both
        // write to the views found there.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cert_detail);
        context = this;
        initView();
        // The cast assumes the launcher put a ChipBean under "chipBean"; a missing extra makes
        // bean null and the next line fails.
        bean = (ChipBean) getIntent().getSerializableExtra("chipBean");
        chipBeanType = Util.getChipBeanType(bean);
        certDetailInfo = bean.getCertDetailInfo();
        cardID = DeviceWrapper.getInstance().getCardID(chipBeanType);
        // Status view first, then the field texts; showCertState may open the expiry dialog, which
        // reads certDetailInfo, already set on the line above.
        showCertState();
        showData(certDetailInfo);
    }

    /**
     * Binds every view field; it is the only place they are assigned, so any method touching them
     * needs this to have run.
     */
    private void initView() {
        certStatus = findViewById(R.id.cert_detail_status);
        sn = findViewById(R.id.sn_text);
        ver = findViewById(R.id.ver_text);
        signAlg = findViewById(R.id.signAlg_text);
        user = findViewById(R.id.user_text);
        issuer = findViewById(R.id.issuer_text);
        notBefore = findViewById(R.id.indate_start);
        notAfter = findViewById(R.id.indate_end);
        revoke = findViewById(R.id.revoked_btn);
        delete = findViewById(R.id.delete_cert_btn);
        update = findViewById(R.id.update_cert_btn);
        refresh = findViewById(R.id.refresh_cert_btn);
        revoke_full = findViewById(R.id.revoked_full_btn);
    }

    /**
     * only show the single view.
     *
     * @param btn
     */
    private void showBtn(Button btn) {
        // All five buttons are hidden first so the one chosen below is the only visible one,
        // whatever a previous status view left showing.
        revoke.setVisibility(View.GONE);
        delete.setVisibility(View.GONE);
        update.setVisibility(View.GONE);
        refresh.setVisibility(View.GONE);
        revoke_full.setVisibility(View.GONE);

        // For revoke the config decides which variant appears: a value of 0 shows revoke, any
        // other value shows revoke_full, whose click is forwarded to revoke.
        if (btn == revoke) {
            //根据是否支持证书内容更新，显示注销按钮或整行注销按钮
            if (AppConfig.getInstance().getIsSupportCertContentUpdate() == 0) {
                revoke.setVisibility(View.VISIBLE);
            } else {
                revoke_full.setVisibility(View.VISIBLE);
            }
        }
        if (btn == delete) {
            delete.setVisibility(View.VISIBLE);
        }
        if (btn == update) {
            update.setVisibility(View.VISIBLE);
        }
        if (btn == refresh) {
            refresh.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the certificate fields into the text views. Subject and issuer names have every comma
     * turned into a line break, so "CN=A,O=B" is shown as two lines "CN=A" and "O=B". ver is
     * turned into text by string concatenation. subjectCn or issuerCn being null throws here.
     */
    private void showData(CertDetailInfo certDetailInfo) {
        sn.setText(certDetailInfo.sn);
        ver.setText("" + certDetailInfo.ver);
        signAlg.setText(certDetailInfo.alg);
        String userStr = certDetailInfo.subjectCn;
        String userContent = userStr.replaceAll(",", "\n");
        user.setText(userContent);
        String issuerStr = certDetailInfo.issuerCn;
        String issuerContent = issuerStr.replaceAll(",", "\n");
        issuer.setText(issuerContent);
        notBefore.setText(certDetailInfo.notBefore);
        notAfter.setText(certDetailInfo.notAfter);
    }

    /**
     * 加载中状态显示
     */
    private void showLoading(@StringRes int strId) {
        // A fresh loading layout is inflated on each call, with the given message and a rotating
        // icon, and replaces whatever status view was shown.
        View view = LayoutInflater.from(context).inflate(R.layout.cert_detail_loading, null);
        TextView tv = view.findViewById(R.id.checking_text);
        tv.setText(context.getResources().getString(strId));
        ImageView imageView = view.findViewById(R.id.loading_icon);
        AnimUtil.rotate(context, imageView);

        certStatus.removeAllViews();
        certStatus.addView(view);
    }

    /**
     * 证书正常
     */
    private void showCertNormal() {
        // Status view for a valid certificate, offering revoke and, when content update is not
        // supported, the update button as well.
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.cert_detail_normal, null);
        certStatus.removeAllViews();
        certStatus.addView(view);

        //判断证书是否过期，过期则提示续期
        if (AppConfig.getInstance().getIsSupportCertContentUpdate() == 0 && Util.certValidIsExpire(certDetailInfo) && isShowUpdate) {
            showNotifyDialog();
        }
        //按钮显示
        showBtn(revoke);
        if (AppConfig.getInstance().getIsSupportCertContentUpdate() != 0) {
            update.setVisibility(View.GONE);
        } else {
            update.setVisibility(View.VISIBLE);
        }
        // Each listener only records the pending action and asks for the PIN; the actual work
        // starts in verifyPinCode.
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                operate_type = UPDATE_CERT_INFO;
                showPinDialog();
            }
        });
        revoke.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operate_type = REVOKE_CERT;
                showPinDialog();
            }
        });
        // Delegates to revoke's listener at click time, so both buttons take the same REVOKE_CERT
        // path.
        revoke_full.setOnClickListener(v -> revoke.performClick());
    }

    /**
     * 证书注销或解冻的流程在中间状态时显示提示信息
     */
    private void showWaitRevoke(@StringRes int strId) {
        // Shows the given waiting message for a pending revoke, thaw or renewal, with refresh as
        // the only button; refresh asks the server for the current state again.
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.cert_detail_wait_agree_revoke, null);
        ((TextView) view.findViewById(R.id.revokeInfo1)).setText(strId);
        certStatus.removeAllViews();
        certStatus.addView(view);
        showBtn(refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryCertStateFromServer();
            }
        });
    }

    /**
     * 读写卡失败或者当前PKI的服务器不存在证书或者是证书已过期
     *
     * @param msgId1
     */
    private void showNoCurrentPki(@StringRes int msgId1, @StringRes int msgId2) {
        // Status view for a certificate this client cannot use, such as one not verified or
        // missing on the server; delete is the only action offered. Only msgId1 is put on screen.
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.cert_detail_verify_fail, null);
        TextView revokeInfo1 = view.findViewById(R.id.revokeInfo1);
        revokeInfo1.setText(msgId1);
        certStatus.removeAllViews();
        certStatus.addView(view);
        showBtn(delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operate_type = DELETE_CERT;
                showPinDialog();
            }
        });
    }

    /**
     * 统一进行提示：当前PKI不存在证书
     */
    private void showNoCurrentPki() {
        // Used when the bean is not verified; showCertState and the refresh handler in
        // showException both come here.
        showNoCurrentPki(R.string.cert_not_current_pki_1, R.string.cert_not_current_pki_2);
    }

    /**
     * 服务器已删除但PKI中存在
     */
    private void showServerNoCert() {
        // Server-side missing certificate, reached from query result "4"; the only action offered
        // is deleting the local container after a PIN check.
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.cert_detail_server_nocert, null);
        certStatus.removeAllViews();
        certStatus.addView(view);

        showBtn(delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operate_type = DELETE_CERT;
                showPinDialog();
            }
        });
    }

    /**
     * 证书同意注销后的显示
     */
    private void showAgreeRevoke() {
        // Shown once a revoke is accepted; deleting the container is the only action left, and
        // that also needs the PIN.
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.cert_detail_agree_revoke, null);
        TextView status = view.findViewById(R.id.revoked);
        status.setText(getResources().getString(R.string.detail_revoke_success));
        showBtn(delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                operate_type = DELETE_CERT;
                showPinDialog();
            }
        });
        certStatus.removeAllViews();
        certStatus.addView(view);
    }

    /**
     * 展示异常信息
     *
     * @param message
     */
    private void showException(String message) {
        // Error view with a free-text reason. Refresh re-checks locally for an unverified bean and
        // otherwise queries the server, so a network error can be retried.
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.cert_detail_error, null);
        TextView reason = view.findViewById(R.id.reason);
        reason.setText(message);
        showBtn(refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!bean.getIsVerify()) {
                    showNoCurrentPki();
                } else {
                    queryCertStateFromServer();
                }
            }
        });
        certStatus.removeAllViews();
        certStatus.addView(view);
    }


    /**
     * 续期提示
     */
    private void showNotifyDialog() {
        // Kept as the single entry for the renewal prompt; it opens the expiry dialog.
        showCertExpiredDialog();
    }

    /**
     * 弹出PIN码输入框
     */
    private void showPinDialog() {
        // The first call builds the dialog and sets its listener; later calls reuse the same
        // instance, so the PIN is typed into one dialog across retries.
        if (pinDialog == null) {
            pinDialog = new BindIdentifyDialog(context);
            pinDialog.setTitle(R.string.input_PIN);
            pinDialog.setNegativeButtonText(R.string.cancel);
            pinDialog.setPositiveButtonText(R.string.confirm);
            pinDialog.setModel(3);
            pinDialog.show();
            pinDialog.setClickListener(new BindIdentifyDialog
                    .ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    // Confirm passes the typed PIN on without closing the dialog; verifyPinCode
                    // decides whether to dismiss it or show an error tip.
                    verifyPinCode(pinDialog.getPinCode());
                }

                @Override
                public void doCancel() {
                    pinDialog.dismiss();
                    pinDialog.clearPin();
                }
            });
        }
        pinDialog.show();
    }

    /**
     * pin验证
     */
    private void verifyPinCode(String pinCode) {
        // Returns early, leaving the dialog open, when TextUtils.verifyString rejects the PIN
        // text.
        if (!TextUtils.verifyString(context, pinCode)) {
            return;
        }
        // A return of 0 means the device accepted the PIN; any other value is an error code handed
        // to the branches below.
        int pinVerify = DeviceWrapper.getInstance().verifyPin(chipBeanType, pinCode);
        //普通pin校验通过
        if (pinVerify == 0) {
            // Hides the soft keyboard before the dialog closes, so it does not stay up over the
            // next screen or loading view.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
            pinDialog.dismiss();
            pinDialog.clearPin();
            // Stores the accepted PIN in AppConfig before the action runs.
            fixCommonPin(pinCode);
            // Dispatch on the pending action: REVOKE_CERT opens the reason screen, DELETE_CERT
            // clears the device container, and any other value, UPDATE_CERT_INFO included, opens
            // the update screen with the card number and bean.
            if (operate_type == REVOKE_CERT) {
                startReasonActivity();
            } else if (operate_type == DELETE_CERT) {
                new ClearContainerTask().execute();
            } else {
                ARouter.getInstance().build("/cert/update")
                        .withString("cardNum", cardID)
                        .withSerializable("chipBean", bean)
                        .navigation(this);
            }
            // Reset so a later PIN entry without a new button click does not repeat this action.
            operate_type = -1;
        } else {//校验失败
            //判断pin的错误或者锁定
            if (pinErrorOrLocked(pinVerify)) {
                disposePinErrorOrLocked(pinVerify);
            } else {//其他错误码，按照原样显示
                pinDialog.dismiss();
                pinDialog.clearPin();
                handleErrorResponse(CryptoDevManager.getInstance().getErrorText(pinVerify));
            }
        }
    }

    private boolean pinErrorOrLocked(int pinVerify) {
        // True for codes 2001 to 2009 (both bounds are strict, so 2000 and 2010 are excluded) and
        // for 2020 and 2026; for example 2005 gives true and 2010 gives false.
        return (pinVerify > 2000 && pinVerify < 2010)
                || pinVerify == 2026 || pinVerify == 2020;
    }

    private void disposePinErrorOrLocked(int pinVerify) {
        // Reopens the same dialog, puts the device's error text as a tip under the PIN field, and
        // then rebuilds the status view from the bean's current state.
        showPinDialog();
        pinDialog.showPinTips(CryptoDevManager.getInstance().getErrorText(pinVerify));
        showCertState();
    }

    private void showCertState() {
        // An unverified bean always gets the no-PKI view whatever its state; verified beans get
        // the view mapped from CertState below. States without a case here leave the current
        // status view unchanged, and a null state would throw, as switching on a null enum does.
        if (!bean.getIsVerify()) {
            showNoCurrentPki();
        } else {
            switch (bean.getState()) {
                case NET_ERROR://断网重试
                    showException(getResources().getString(R.string.net_disconnected_text));
                    break;
                case SUCCESS://证书正常
                    showCertNormal();
                    break;
                case WAITING_AGREE_REVOKE://等待注销或者解冻
                    showWaitRevoke(R.string.data_need_verify_please_wait_1);
                    break;
                case AGREE_REVOKE://同意注销或者解冻
                    showAgreeRevoke();
                    break;
                case REJECT_REVOKE://拒绝注销或者解冻
                    showRejectRevoke(R.string.revoke_reject, bean.getReason());
                    break;
                case SERVER_NOCERT://服务器不存在证书信息
                    showNoCurrentPki(R.string.server_no_cert_local_has_cert, -1);
                    break;
                case CERT_OUT_OF_DATE:
                    showNoCurrentPki(R.string.cert_out_of_date, -1);
                    break;
            }
        }
    }

    /**
     * 注销时 跳转到选择原因页面
     */
    private void startReasonActivity() {
        // Opens the reason screen with request code 2, for the REVOKE type; its reply comes back
        // through onActivityResult.
        ARouter.getInstance().build("/cert/reason")
                .withInt("type", ReasonActivity.REVOKE)
                .withSerializable("chipBean", bean)
                .withString("cardId", cardID)
                .navigation(this, 2);
    }

    private void fixCommonPin(String pinCode) {
        // Writes the PIN into AppConfig only when it differs from the stored value; getPin must
        // not return null here.
        if (!AppConfig.getInstance().getPin().equals(pinCode)) {
            AppConfig.getInstance().setPin(pinCode);
        }
    }

    /**
     * Clears the chip's container. onPreExecute shows the deleting view, doInBackground calls
     * DeviceWrapper.clearContainer off the main thread, and onPostExecute marks the bean
     * DELETE_SUCCESS, posts it on the bus and closes this screen.
     */
    private class ClearContainerTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return DeviceWrapper.getInstance().clearContainer(chipBeanType);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading(R.string.is_deleting_cert);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The bus post carries the bean with its new state, so screens listening for ChipBean
            // can drop or refresh this certificate after the activity finishes.
            bean.setState(CertState.DELETE_SUCCESS);
            BusProvider.getMainProvider().post(bean);
            CertDetailInfoActivity.this.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode 1 is handled; the reason string from the returned intent goes to
        // recoveryCert. requestCode is not checked, and data must be non-null on this path.
        if (resultCode == 1) {
            String reason = data.getStringExtra("reason");
            recoveryCert(reason);
        }
    }

    @Subscribe
    public void handleRevokeResult(RevokeResultEvent event) {
        CertState state = event.getChipBean().getState();
        if (state == CertState.WAITING_AGREE_REVOKE) {
            showWaitRevoke(R.string.data_need_verify_please_wait_1);
        } else if (state == CertState.AGREE_REVOKE) {
            showAgreeRevoke();
        } else if (state == CertState.REJECT_REVOKE) {
            showRejectRevoke(R.string.revoke_reject, event.getReason());
        }
    }

    /** A renewed certificate from the update screen is written to the device here. */
    @Subscribe
    public void handleWriteUpdateCert(WriteUpdateCertEvent event) {
        // Shows the updating view before the write starts; writeCert returns at once on an empty
        // certificate, which leaves this loading view in place.
        showLoading(R.string.is_update_cert);
        writeCert(event.cert);
    }

    /**
     * 提示证书注销请求已被拒绝或者解冻请求已被拒绝
     *
     * @param msgId1
     * @param msg
     */
    private void showRejectRevoke(@StringRes int msgId1, String msg) {
        // The new layout is added before the lookups below because they use the activity-wide
        // findViewById; removing the old child first means the revokeInfo1 and reason views found
        // are the ones just added. The local revoke hides the button field of the same name.
        View view = LayoutInflater.from(this).inflate(R.layout.cert_detail_reject_revoke, null);
        certStatus.removeAllViews();
        certStatus.addView(view);
        TextView revoke = findViewById(R.id.revokeInfo1);
        revoke.setText(msgId1);
        //显示拒绝原因
        TextView reason = findViewById(R.id.reason);
        // The reason label is prefixed to the server message; a null msg is shown as the text
        // "null".
        String text = getResources().getString(R.string.reason) + msg;
        reason.setText(text);
        showBtn(refresh);
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryCertStateFromServer();
            }
        });
    }


    @Override
    protected int getTitleRes() {
        return R.string.cert_detail;
    }

    /**
     * 注销证书
     */
    private void revokeCert(String reason) {
        // Shows the loading view first; without a network it is replaced by the disconnected error
        // after one second, and no request is made.
        showLoading(R.string.is_revoking_cert);

        if (!CommonUtil.isNetworkConnected(context)) {
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showException(getResources().getString(R.string.net_disconnected_text));
                }
            }, 1000L);
            return;
        }
        RevokedCertRequest revokeRequest = new RevokedCertRequest();
        Info info = new Info();
        // The request body is the serial number, the chosen reason and the current time in
        // milliseconds, signed on the device over info.toString().
        if (certDetailInfo != null) {
            info.setSn(certDetailInfo.sn);
            info.setReason(reason);
            info.setTime(System.currentTimeMillis());
            revokeRequest.setInfo(info);
            String sign = DeviceWrapper.getInstance().signData(chipBeanType, info.toString());
            if (sign != null) {
                //错误返回的数据以errorCode开头
                if (sign.startsWith("errorCode")) {
                    showPinDialog();
                    return;
                } else {
                    revokeRequest.setSign(sign);
                }
            } else {
                ModuleToast.show(context, R.string.signFail);
            }

            // Reply results: "0" marks the bean WAITING_AGREE_REVOKE, "1" AGREE_REVOKE, each with
            // its view and a bus post; "2" shows the rejection with the server message but leaves
            // the bean state unchanged.
            certService.revokedCert(revokeRequest, cardID, new HttpResponseCallBack<CommonResponse>() {
                @Override
                public void onOtherException(Exception e) {
                    e.printStackTrace();
                    showException(getResources().getString(R.string.net_disconnected_text));
                }

                @Override
                public void onIoExceptionFailure(Call call, IOException e) {
                    showException(getResources().getString(R.string.net_disconnected_text));
                }

                @Override
                public void onSuccessfulResponse(Call call, CommonResponse commonResponse) {
                    String result = commonResponse.getResult();
                    //注销中
                    if (result.equals("0")) {
                        bean.setState(CertState.WAITING_AGREE_REVOKE);
                        showWaitRevoke(R.string.data_need_verify_please_wait_1);
                        BusProvider.getMainProvider().post(bean);
                        //注销成功
                    } else if (result.equals("1")) {
                        bean.setState(CertState.AGREE_REVOKE);
                        showAgreeRevoke();
                        BusProvider.getMainProvider().post(bean);
                        //注销拒绝
                    } else if (result.equals("2")) {
                        showRejectRevoke(R.string.revoke_reject, commonResponse.getMessage());
                    } else if (result.equals("5") || result.equals("6")) {
                    }
                }

                @Override
                public void onFailResponse(Call call, BaseErrorResponse baseErrorResponse) {
                    // Server error codes are turned into text by OkNetError and shown in the error
                    // view with refresh.
                    handleErrorResponse(baseErrorResponse.getErrCode());
                }

                @Override
                public void dismissDialog() {

                }
            });
        } else {
            ModuleLog.e("sn为空");
        }
    }

    /**
     * 解冻证书
     */
    private void recoveryCert(String reason) {
        // Same request shape and sign as revokeCert, sent through thawingCert; a null sign shows
        // signFail and stops before any request.
        showLoading(R.string.is_recoverying_cert);

        if (!CommonUtil.isNetworkConnected(context)) {
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showException(getResources().getString(R.string.net_disconnected_text));
                }
            }, 1000L);
            return;
        }

        RevokedCertRequest revokeRequest = new RevokedCertRequest();
        Info info = new Info();
        if (certDetailInfo != null) {
            info.setSn(certDetailInfo.sn);
            info.setReason(reason);
            info.setTime(System.currentTimeMillis());
            revokeRequest.setInfo(info);
            String sign = DeviceWrapper.getInstance().signData(chipBeanType, info.toString());
            if (sign == null) {
                showException(getResources().getString(R.string.signFail));
                return;
            }
            // An "errorCode" sign reopens the PIN dialog instead of sending the request.
            if (sign.startsWith("errorCode")) {
                showPinDialog();
                return;
            } else {
                revokeRequest.setSign(sign);
            }

            certService.thawingCert(revokeRequest, cardID, new HttpResponseCallBack<CommonResponse>() {
                @Override
                public void onOtherException(Exception e) {
                    e.printStackTrace();
                    showException(getResources().getString(R.string.net_disconnected_text));
                }

                @Override
                public void onIoExceptionFailure(Call call, IOException e) {
                    showException(getResources().getString(R.string.net_disconnected_text));
                }

                @Override
                public void onSuccessfulResponse(Call call, CommonResponse commonResponse) {
                    // Result "1" sets RECOVERY_SUCCESS, shows the normal view and posts the bean.
                    String result = commonResponse.getResult();
                    //解冻中
                    if (result.equals("0")) {
                        // Result "0" records RECOVERY_PROGRESS and shows the waiting view; the
                        // bean is posted so other screens see the pending thaw.
                        bean.setState(CertState.RECOVERY_PROGRESS);
                        showWaitRevoke(R.string.data_need_verify_please_wait_1);
                        BusProvider.getMainProvider().post(bean);
                        //解冻成功
                    } else if (result.equals("1")) {
                        bean.setState(CertState.RECOVERY_SUCCESS);
                        showCertNormal();
                        BusProvider.getMainProvider().post(bean);
                        //解冻拒绝
                    } else if (result.equals("2")) {
                        // A rejected thaw uses the recovery_fail message with the server's reason
                        // and leaves the bean state unchanged.
                        showRejectRevoke(R.string.recovery_fail, commonResponse.getMessage());
                    }
                }

                @Override
                public void onFailResponse(Call call, BaseErrorResponse baseErrorResponse) {
                    handleErrorResponse(baseErrorResponse.getErrCode());
                }

                @Override
                public void dismissDialog() {

                }
            });
        } else {
            ModuleLog.e("sn为空");
        }
    }

    /**
     * 查询证书在服务器中的注销状态
     */
    private void queryCertStateFromServer() {
        // Asks the server for the certificate's current state and redraws the status view from the
        // reply; an offline device gets the disconnected error after one second.
        showLoading(R.string.is_checking_cert);
        if (!CommonUtil.isNetworkConnected(context)) {
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showException(getResources().getString(R.string.net_disconnected_text));
                }
            }, 1000L);
            return;
        }
        CertStateRequest certStateRequest = new CertStateRequest();
        // Without certificate details the query is still sent, with an empty serial number.
        if (certDetailInfo != null) {
            certStateRequest.setSn(certDetailInfo.sn);
        } else {
            certStateRequest.setSn("");
        }
        certService.certStateQuery(certStateRequest, cardID, new HttpResponseCallBack<CommonResponse>() {
            @Override
            public void onOtherException(Exception e) {
                // A missing card gets its own message. Other exceptions are shown as the network
                // error is.
                if (e instanceof CardNotExistException) {
                    CertDetailInfoActivity.this.showException(getResources()
                            .getString(R.string.device_not_exist));
                } else {
                    e.printStackTrace();
                    showException(getResources().getString(R.string.net_disconnected_text));
                }
            }

            @Override
            public void onIoExceptionFailure(Call call, IOException e) {
                showException(getResources().getString(R.string.net_disconnected_text));
            }

            @Override
            public void onSuccessfulResponse(Call call, CommonResponse commonResponse) {
                // Result mapping: "0" waiting, "1" agreed, "2" rejected with the message saved as
                // the bean's reason, "3" normal, "4" missing on the server. Only "0" and "1" post
                // the bean on the bus; "3" and "4" change the screen only.
                String result = commonResponse.getResult();
                //注销中
                if (result.equals("0")) {
                    bean.setState(CertState.WAITING_AGREE_REVOKE);
                    showWaitRevoke(R.string.data_need_verify_please_wait_1);
                    BusProvider.getMainProvider().post(bean);
                    //注销成功
                } else if (result.equals("1")) {
                    bean.setState(CertState.AGREE_REVOKE);
                    showAgreeRevoke();
                    BusProvider.getMainProvider().post(bean);
                    //注销拒绝
                } else if (result.equals("2")) {
                    bean.setState(CertState.REJECT_REVOKE);
                    bean.setReason(commonResponse.getMessage());
                    showRejectRevoke(R.string.revoke_reject, commonResponse.getMessage());
                    //证书正常
                } else if (result.equals("3")) {
                    bean.setState(CertState.SUCCESS);
                    showCertNormal();
                    //服务器不存在证书信息
                } else if (result.equals("4")) {
                    showServerNoCert();
                } else if (result.equals("5") || result.equals("6") || result.equals("7") || result.equals("8")
                        || result.equals("9") || result.equals("10") || result.equals("11") || result.equals("12")
                        || result.equals("13") || result.equals("14")) {
                }
            }

            @Override
            public void onFailResponse(Call call, BaseErrorResponse baseErrorResponse) {
                handleErrorResponse(baseErrorResponse.getErrCode());
            }

            @Override
            public void dismissDialog() {

            }
        });
    }

    /**
     * 更新证书
     */
    private void updateCert() {
        // Renewal request: type "1", an empty reason, and a PKCS#10 request built on the device
        // for the current subjectCn, all signed over updateInfo.toString(); certDetailInfo must be
        // set, or the method returns after showing loading.
        showLoading(R.string.is_update_cert);

        if (!CommonUtil.isNetworkConnected(context)) {
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showException(getResources().getString(R.string.net_disconnected_text));
                }
            }, 1000L);
            return;
        }
        if (certDetailInfo == null) {
            return;
        }
        UpdateInfo updateInfo = new UpdateInfo();
        updateInfo.setSn(certDetailInfo.sn);
        updateInfo.setTime(System.currentTimeMillis());
        updateInfo.setType("1");
        updateInfo.setReason("");
        String p10 = PKCS10Utils.getInstance().getP10RequestBC(chipBeanType, certDetailInfo.subjectCn, false);
        updateInfo.setP10(p10);
        String sign = DeviceWrapper.getInstance().signData(chipBeanType, updateInfo.toString());
        CertInfoUpdateRequest certUpdateRequest = new CertInfoUpdateRequest();
        certUpdateRequest.setSign(sign);
        certUpdateRequest.setInfo(updateInfo);
        certService.updateOrDelayCert(certUpdateRequest, cardID, new HttpResponseCallBack<CommonResponse>() {
            @Override
            public void onOtherException(Exception e) {
                e.printStackTrace();
                showException(getResources().getString(R.string.net_disconnected_text));
            }

            @Override
            public void onIoExceptionFailure(Call call, IOException e) {
                showException(getResources().getString(R.string.net_disconnected_text));
            }

            @Override
            public void onSuccessfulResponse(Call call, CommonResponse commonResponse) {
                // Result "0" shows the renewal-waiting text, "1" carries the new certificate text
                // in the message and writes it to the chip, and "2" shows the renewal rejection
                // with the server's reason.
                String result = commonResponse.getResult();
                //申请续期中
                if (result.equals("0")) {
                    showWaitRevoke(R.string.update_info__need_verify_please_wait);
                    //申请续期成功（写证书等操作）
                } else if (result.equals("1")) {
                    String certStr = commonResponse.getMessage();
                    writeCert(certStr);
                    //申请续期拒绝
                } else if (result.equals("2")) {
                    showRejectRevoke(R.string.update_info_reject, commonResponse.getMessage());
                }
            }

            @Override
            public void onFailResponse(Call call, BaseErrorResponse baseErrorResponse) {
                handleErrorResponse(baseErrorResponse.getErrCode());
            }

            @Override
            public void dismissDialog() {

            }
        });
    }


    /**
     * 写证书
     *
     * @param cert
     */
    private void writeCert(final String cert) {
        // An empty or null certificate is ignored, with no device write and no change to the
        // screen.
        if (android.text.TextUtils.isEmpty(cert)) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Write and read-back run inside the runnable given to ChipExecutorService;
                // certDetailInfo is reassigned there, before the UI step is posted, so showData
                // and showCertNormal see the new certificate.
                final int result = DeviceWrapper.getInstance().writeCert(chipBeanType, cert);
                //重新读取证书更新UI
                certDetailInfo = DeviceWrapper.getInstance().readCertFromContainer(chipBeanType, AppConfig.getInstance().getContainerID());
                // View updates go through myHandler, 10 ms later, because views may only be
                // touched on the main thread.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //写卡成功
                        if (result == 0) {
                            showData(certDetailInfo);
                            showCertNormal();
                            bean.setState(CertState.AGREE_UPDATE);
                            bean.setCertDetailInfo(certDetailInfo);
                            BusProvider.getMainProvider().post(bean);
                        } else {
                            reportWriteCertResult(chipBeanType, DeviceWrapper.getInstance().getSn(chipBeanType, cert), "1");
                        }
                    }
                }, 10L);
            }
        };
        new ChipExecutorService().exe(runnable);
    }

    /**
     * 写证书结果上报
     *
     * @param type
     * @param sn
     * @param status
     */
    private void reportWriteCertResult(CryptoDevType type, String sn, String status) {
        // Tells the server that a certificate write failed: serial number, status and current
        // time, signed on the device over info.toString(). Every outcome ends in the error view,
        // since the write itself did not succeed.
        WriteFailRequest request = new WriteFailRequest();
        WriteFailInfo info = new WriteFailInfo();
        info.setSn(sn);
        info.setStatus(status);
        info.setTime(System.currentTimeMillis());
        request.setInfo(info);
        String sign = DeviceWrapper.getInstance().signData(type, info.toString());
        if (sign == null) {
            showException(getResources().getString(R.string.write_authentiation_fail));
            return;
        }
        if (sign.startsWith("errorCode")) {
            // Strips the 9-character "errorCode" prefix, so a sign of "errorCode1234" shows
            // "1234".
            showException(sign.substring(9));
            return;
        } else {
            request.setSign(sign);
        }
        certService.uploadWriteCertResult(request, cardID, new HttpResponseCallBack<CommonResponse>() {
            @Override
            public void onOtherException(Exception e) {
                e.printStackTrace();
                // Other exceptions reuse the IO handling, which passes nulls and does not read
                // them.
                onIoExceptionFailure(null, null);
            }

            @Override
            public void onIoExceptionFailure(Call call, IOException e) {
                int netRes;
                // Picks the message by checking the connection now: offline gives the disconnected
                // text, online gives the timeout text.
                if (!CommonUtil.isNetworkConnected(context)) {
                    netRes = R.string.net_disconnected_text;
                } else {
                    netRes = R.string.net_timeout;
                }
                showException(getResources().getString(netRes));
            }

            @Override
            public void onSuccessfulResponse(Call call, CommonResponse commonResponse) {
                showException(getResources().getString(R.string.write_authentiation_fail));
            }

            @Override
            public void onFailResponse(Call call, BaseErrorResponse baseErrorResponse) {
                handleErrorResponse(baseErrorResponse.getErrCode());
            }

            @Override
            public void dismissDialog() {

            }
        });
    }

    /**
     * 处理错误码，进行UI的显示
     *
     * @param errorCode
     */
    private void handleErrorResponse(String errorCode) {
        // Single path from a server or device error code to the error view with refresh;
        // OkNetError maps the code to readable text.
        showException(OkNetError.handleErrorCodeToMsg(this, errorCode));
    }

    /**
     * Builds the same signed renewal request as updateCert, but with the caller's type and reason.
     * certDetailInfo must be non-null, since it is read without a check.
     */
    private CertInfoUpdateRequest getCertInfoUpdateRequest(String type, String reason) {
        UpdateInfo updateInfo = new UpdateInfo();
        updateInfo.setSn(certDetailInfo.sn);
        updateInfo.setTime(System.currentTimeMillis());
        updateInfo.setType(type);
        updateInfo.setReason(reason);
        String p10 = PKCS10Utils.getInstance().getP10RequestBC(chipBeanType, certDetailInfo.subjectCn, false);
        updateInfo.setP10(p10);
        String sign = DeviceWrapper.getInstance().signData(chipBeanType, updateInfo.toString());
        CertInfoUpdateRequest certUpdateRequest = new CertInfoUpdateRequest();
        certUpdateRequest.setSign(sign);
        certUpdateRequest.setInfo(updateInfo);
        return certUpdateRequest;
    }

    private void showCertExpiredDialog() {
        // A new dialog is built on each call and stored in bindIdentifyDialog, replacing any
        // earlier one; back and outside touches cannot close it, so one of the two buttons must be
        // used.
        bindIdentifyDialog = new BindIdentifyDialog(context);
        bindIdentifyDialog.setTitle(R.string.verify_permission_title);
        bindIdentifyDialog.setMessage(R.string.cert_have_expired);
        bindIdentifyDialog.setModel(2);
        bindIdentifyDialog.setNegativeButtonText(R.string.close);
        bindIdentifyDialog.setPositiveButtonText(R.string.update);
        bindIdentifyDialog.setCancelable(false);
        bindIdentifyDialog.setCanceledOnTouchOutside(false);
        bindIdentifyDialog.show();
        bindIdentifyDialog.setClickListener(new BindIdentifyDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                // Both buttons only close the dialog; the positive button does not start a
                // renewal.
                bindIdentifyDialog.dismiss();
            }

            @Override
            public void doCancel() {
                //关闭对话框
                bindIdentifyDialog.dismiss();
            }
        });
    }

    /**
     * Holds the latest expiry dialog so its listener can dismiss it; assigned only in
     * showCertExpiredDialog.
     */
    private BindIdentifyDialog bindIdentifyDialog = null;
}
