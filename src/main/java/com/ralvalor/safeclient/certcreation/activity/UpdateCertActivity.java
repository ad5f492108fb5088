/*
 * Lets the user ask the server to extend a certificate, refresh its user information, or replace
 * its key pair, then reports the outcome and closes. A submit click checks that a reason was
 * typed, packs the chosen option into an UpdateEvent and passes it through requestUpdate to
 * update, which dispatches by type. Every request body is timestamped and signed through
 * DeviceWrapper. The extension and user-info paths share getCertInfoUpdateRequest, while the key
 * path builds its own request with a PKCS#10 made with the true flag. Server results become toasts
 * and Otto events, and the request builders read chipBean, chipBeanType and containerNum, which
 * onCreate sets.
 */
package com.ralvalor.safeclient.certcreation.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.ralvalor.ToastCommon;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.safeclient.certcreation.AppConfig;
import com.ralvalor.safeclient.certcreation.HttpResponseCallBack;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.bean.CertDetailInfo;
import com.ralvalor.safeclient.certcreation.bean.CertState;
import com.ralvalor.safeclient.certcreation.bean.ChipBean;
import com.ralvalor.safeclient.certcreation.bean.OkNetError;
import com.ralvalor.safeclient.certcreation.bean.UpdateEventCode;
import com.ralvalor.safeclient.certcreation.bean.request.CertInfoUpdateRequest;
import com.ralvalor.safeclient.certcreation.bean.request.UpdateCertPwd;
import com.ralvalor.safeclient.certcreation.bean.request.UpdateCertPwdReq;
import com.ralvalor.safeclient.certcreation.bean.request.UpdateInfo;
import com.ralvalor.safeclient.certcreation.bean.request.UpdateUserInfo;
import com.ralvalor.safeclient.certcreation.bean.request.UpdateUserInfoReq;
import com.ralvalor.safeclient.certcreation.bean.response.BaseErrorResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CertApplyRAStatusResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CommonResponse;
import com.ralvalor.safeclient.certcreation.device.DeviceWrapper;
import com.ralvalor.safeclient.certcreation.device.PKCS10Utils;
import com.ralvalor.safeclient.certcreation.event.UpdateEvent;
import com.ralvalor.safeclient.certcreation.util.EditTextUtil;
import com.ralvalor.safeclient.certcreation.util.ModuleLog;
import com.ralvalor.safeclient.certcreation.util.ModuleToast;
import com.ralvalor.safeclient.certcreation.util.OttoUtil;
import com.ralvalor.safeclient.certcreation.util.Util;
import com.ralvalor.util.CommonUtil;

import java.io.IOException;

import okhttp3.Call;

/**
 * Screen reached through ARouter at "/cert/update"; it needs a chipBean extra, because onCreate
 * dereferences it right after injection.
 */
@Route(path = "/cert/update", name = "更新证书信息")
public class UpdateCertActivity extends BaseActivity {



    /**
     * Views bound in init; the reason text is required, and the radio group picks which of the
     * three updates is sent.
     */
    private Button updateSubmitBtn;
    private RadioGroup updateRadioGroup;
    private EditText updateReasonText;

    /**
     * Injected by ARouter from the "chipBean" extra; onCreate reads its cert details and chip
     * type, and a pending-review result on the info path changes its state.
     */
    @Autowired(name = "chipBean")
    public ChipBean chipBean;

    /**
     * Injected from the "cardNum" extra and passed along with every service call here.
     */
    @Autowired(name = "cardNum")
    public String cardNum;


    /**
     * Taken from chipBean in onCreate; its sn and subjectCn go into each request built here.
     */
    public CertDetailInfo certDetailInfo;
    /**
     * Chip type derived from chipBean, passed to every signData and PKCS#10 call.
     */
    public CryptoDevType chipBeanType;
    /** Container of the certificate: the "containerNum" extra, else the configured one. */
    public int containerNum;

    /**
     * Holds the DN text from a user-info lookup whose result is "0"; it stays null until then.
     */
    private String newDN;




    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_update_cert);

        // Injection must run before chipBean is read below, otherwise the injected fields would
        // still be null.
        ARouter.getInstance().inject(this);

        // init only wires views and the listener; the listener reads certDetailInfo and
        // chipBeanType on a later click, after they are set below.
        init();
        certDetailInfo = chipBean.getCertDetailInfo();
        chipBeanType = Util.getChipBeanType(chipBean);
        containerNum = getIntent().getIntExtra("containerNum", AppConfig.getInstance().getContainerID());
    }

    protected int getTitleRes() {
        return R.string.updateCert_title;
    }


    private void init() {

        updateRadioGroup = findViewById(R.id.update_choose);
        updateReasonText = findViewById(R.id.update_reason_text);
        // Filters from EditTextUtil restrict what can be typed as the reason, which later goes
        // into signed request bodies.
        updateReasonText.setFilters(EditTextUtil.getDisableEmojFilter());
        updateSubmitBtn = findViewById(R.id.update_submit_btn);


        updateSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Returns -1 when no option is checked; then none of the branches below match, and
                // the click does nothing after the reason check.
                int updateChoose = updateRadioGroup.getCheckedRadioButtonId();
                UpdateEvent updateEvent = new UpdateEvent();
                // An empty reason stops here with a prompt, before any option is looked at.
                if (TextUtils.isEmpty(updateReasonText.getText().toString())) {
                    ModuleToast.show(context, R.string.cert_creation_update_reason_input);
                    return;
                }

                // The three checks are separate ifs, but a radio group has at most one checked id,
                // so at most one request goes out per click.
                if (updateChoose == R.id.delayRadio) {
                    updateEvent.setUpdateType(UpdateEventCode.DELAY_CERT.getType());
                    updateEvent.setReasonStr(updateReasonText.getText().toString());
                    requestUpdate(updateEvent);
                    ModuleLog.e("延期更新");
                }
                if (updateChoose == R.id.updateUserInfoRadio) {
                    updateEvent.setUpdateType(UpdateEventCode.USERINFO_UPDATE.getType());
                    updateEvent.setReasonStr(updateReasonText.getText().toString());
                    requestUpdate(updateEvent);
                    ModuleLog.e("用户信息更新");
                }
                if (updateChoose == R.id.updateCertPwdRadio) {
                    updateEvent.setUpdateType(UpdateEventCode.UPDATE_PWD.getType());
                    updateEvent.setReasonStr(updateReasonText.getText().toString());
                    requestUpdate(updateEvent);
                    ModuleLog.e("密钥更新");
                }
            }
        });
    }

    /**
     * Dispatches on the numeric event type; the type is also turned into a string because the
     * update info carries it as text.
     */
    private void update(UpdateEvent updateEvent) {
        int type = updateEvent.getUpdateType();
        String updateType = String.valueOf(type);
        String reason = updateEvent.getReasonStr();

        if (type == UpdateEventCode.USERINFO_UPDATE.getType()) {
            //获取用户信息，得到答复后再设置更新用户信息
            getUserInfo(updateType, reason);
        }
        if (type == UpdateEventCode.DELAY_CERT.getType()) {
            //设置更新用户信息，延期功能
            CertInfoUpdateRequest certInfoUpdateRequest = getCertInfoUpdateRequest(updateType, reason);
            updateUserInfoOrDelay(certInfoUpdateRequest);
        }
        // Key replacement uses its own request and endpoint instead of getCertInfoUpdateRequest.
        if (type == UpdateEventCode.UPDATE_PWD.getType()) {
            updateCertPwd(reason);
        }

    }

    /**
     * 获取用户信息
     * newDN 由响应回调写入，之后发送用户信息更新
     */
    private void getUserInfo(final String updateType, final String reason) {
        UpdateUserInfoReq userInfoReq = new UpdateUserInfoReq();
        UpdateUserInfo userInfo = new UpdateUserInfo();

        userInfo.setSn(certDetailInfo.sn);
        // Timestamp in milliseconds, set before signing so it is part of the signed string.
        userInfo.setTime(System.currentTimeMillis());

        // Uses the two-argument signData without containerNum, unlike the other requests here.
        String sign = DeviceWrapper.getInstance().signData(chipBeanType, userInfo.toString());
        userInfoReq.setInfo(userInfo);
        userInfoReq.setSign(sign);
        ModuleLog.e("获取用户信息： " + userInfoReq.toString());
        service.getUserInfo(userInfoReq, cardNum, new HttpResponseCallBack<CommonResponse>() {
            @Override
            public void onIoExceptionFailure(Call call, IOException e) {
                // Picks the message by connectivity: offline gives the disconnected text,
                // otherwise a timeout is assumed; no update request is sent on this path.
                int netRes;
                if (!CommonUtil.isNetworkConnected(context)) {
                    netRes = R.string.net_disconnected_text;
                } else {
                    netRes = R.string.net_timeout;
                }
                showException(getResources().getString(netRes));
            }

            @Override
            public void onOtherException(Exception e) {
                // Reuses the I/O handler with nulls; it reads neither argument, so any other
                // exception shows the same network message.
                onIoExceptionFailure(null, null);
            }

            @Override
            public void onSuccessfulResponse(Call call, CommonResponse commonResponse) {
                String result = commonResponse.getResult();
                ModuleLog.e("获取用户信息结果：" + result);
                // Only result "0" fills newDN; any other result still falls through to the update
                // below.
                if (result.equals("0")) {
                    newDN = commonResponse.getMessage();
                    ModuleLog.e("新的用户信息：" + newDN);
                }
                updateAfterUserInfo(updateType, reason);

            }

            @Override
            public void onFailResponse(Call call, BaseErrorResponse baseErrorResponse) {
                String errorCode = baseErrorResponse.getErrCode();
                ModuleLog.e("获取用户信息结果errorCode：" + errorCode);
                // A server error also goes on to the update instead of stopping, so a failed
                // lookup still produces an update request.
                updateAfterUserInfo(updateType, reason);
            }

            @Override
            public void dismissDialog() {

            }
        });
    }

    private void updateAfterUserInfo(String updateType, String reason) {
        // Warns when no DN was obtained but does not return, so the request is sent in either
        // case.
        if (newDN == null || newDN.equals("")) {
            ModuleToast.show(context, "获取用户信息失败");
        }
        updateUserInfoOrDelay(getCertInfoUpdateRequest(updateType, reason));
    }

    /**
     * 延期和更新用户信息
     */
    private void updateUserInfoOrDelay(CertInfoUpdateRequest certUpdateRequest) {
        ModuleLog.e("更新用户信息 " + certUpdateRequest.toString());
        service.updateOrDelayCert(certUpdateRequest, cardNum, new HttpResponseCallBack<CommonResponse>() {
            @Override
            public void onIoExceptionFailure(Call call, IOException e) {
                int netRes;
                if (!CommonUtil.isNetworkConnected(context)) {
                    netRes = R.string.net_disconnected_text;
                } else {
                    netRes = R.string.net_timeout;
                }
                showException(getResources().getString(netRes));
            }

            @Override
            public void onOtherException(Exception e) {
                onIoExceptionFailure(null, null);
            }

            @Override
            public void onSuccessfulResponse(Call call, CommonResponse commonResponse) {
                String result = commonResponse.getResult();
                ModuleLog.e("更新用户信息 result = " + result);

                // Result codes: "0" pending review, "1" issued now, "2" rejected, "45" under RA
                // review; any other value shows nothing but still closes the screen.
                if (result.equals("0")) {
                    ToastCommon.makeText(context,"等待审核");
                    OttoUtil.postCertUpdateResult(R.string.cert_creation_update_ing);
                    // The state is set before posting, so receivers of postCertOperate see
                    // WAITING_VERIFY for this container.
                    chipBean.setState(CertState.WAITING_VERIFY);
                    OttoUtil.postCertOperate(containerNum, chipBean);
                } else if (result.equals("1")) {
                    // On "1" the message holds the new certificate text, posted with false for
                    // writing into containerNum.
                    String certStr = commonResponse.getMessage();
                    ToastCommon.makeText(context,"证书更新成功");
                    OttoUtil.postWriteUpdateCert(chipBeanType, containerNum, certStr, false);
                } else if (result.equals("2")) {
                    // For a rejection the server's own message is shown, not a fixed string.
                    String message = commonResponse.getMessage();
                    ToastCommon.makeText(context,message);
                    OttoUtil.postCertUpdateResult(R.string.cert_creation_cert_update_ra_reject);
                } else if (result.equals("45")) {//证书更新RA审核中
                    ToastCommon.makeText(context, "证书更新RA审核中");
                    OttoUtil.postCertUpdateResult(R.string.cert_creation_update_ing);
                }

                // Every successful response closes the screen; failure responses and exceptions
                // leave it open so the user can try again.
                UpdateCertActivity.this.finish();
            }

            @Override
            public void onFailResponse(Call call, BaseErrorResponse baseErrorResponse) {
                // Turns the server error code into readable text through OkNetError.
                handleErrorResponse(baseErrorResponse.getErrCode());
            }

            @Override
            public void dismissDialog() {

            }
        });
    }


    /**
     * 密钥更新
     */
    private void updateCertPwd(String reason) {
        UpdateCertPwd updateCertPwd = new UpdateCertPwd();
        updateCertPwd.setSn(certDetailInfo.sn);
        updateCertPwd.setTime(System.currentTimeMillis());
        // The reason is carried inside the signed info, next to the sn and timestamp that identify
        // the certificate.
        updateCertPwd.setReason(reason);

        // The signature covers only updateCertPwd's string form, not the P10 that is set beside it
        // on the outer request.
        String sign = DeviceWrapper.getInstance().signData(chipBeanType, containerNum, updateCertPwd.toString());
        UpdateCertPwdReq updateCertPwdReq = new UpdateCertPwdReq();

        // Builds a fresh PKCS#10 request from the chip for the certificate's subject CN on a new key pair.
        String p10 = PKCS10Utils.getInstance(chipBeanType, containerNum).getP10RequestBC(chipBeanType, containerNum, certDetailInfo.subjectCn, true);
        updateCertPwdReq.setP10(p10);
        updateCertPwdReq.setSign(sign);
        updateCertPwdReq.setInfo(updateCertPwd);

        ModuleLog.e("更新密钥对 " + updateCertPwdReq.toString());

        service.updateCertPwd(updateCertPwdReq, cardNum, new HttpResponseCallBack<CertApplyRAStatusResponse>() {
            @Override
            public void onIoExceptionFailure(Call call, IOException e) {
                int netRes;
                if (!CommonUtil.isNetworkConnected(context)) {
                    netRes = R.string.net_disconnected_text;
                } else {
                    netRes = R.string.net_timeout;
                }
                showException(getResources().getString(netRes));
            }

            @Override
            public void onOtherException(Exception e) {
                onIoExceptionFailure(null, null);
            }

            @Override
            public void onSuccessfulResponse(Call call, CertApplyRAStatusResponse certApplyResponse) {
                String result = certApplyResponse.getResult();
                // Same result codes as the info path, but "0" leaves chipBean's state unchanged,
                // and "1" posts the certificate with true instead of false.
                if (result.equals("0")) {
                    ToastCommon.makeText(context, "证书更新审核中");
                    OttoUtil.postCertUpdateResult(R.string.cert_creation_update_ing);
                } else if (result.equals("1")) {
                    ToastCommon.makeText(context, "密钥更新成功");
                    OttoUtil.postWriteUpdateCert(chipBeanType, containerNum, certApplyResponse.getMessage(), true);
                } else if (result.equals("2")) {
                    ToastCommon.makeText(context, "证书更新被拒绝");
                    OttoUtil.postCertUpdateResult(R.string.cert_creation_cert_update_ra_reject);
                } else if (result.equals("45")) {//证书更新RA审核中
                    ToastCommon.makeText(context, "证书更新RA审核中");
                    OttoUtil.postCertUpdateResult(R.string.cert_creation_update_ing);
                }
                UpdateCertActivity.this.finish();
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
     * All error paths end here, so messages appear as module toasts.
     */
    private void showException(String message) {
        ModuleToast.show(this, message);
    }

    private void handleErrorResponse(String errorCode) {
        showException(OkNetError.handleErrorCodeToMsg(this, errorCode));
    }


    /**
     * Builds the signed body shared by extension and user-info updates; the P10 call passes false
     * where updateCertPwd passes true.
     */
    private CertInfoUpdateRequest getCertInfoUpdateRequest(String type, String reason) {
        UpdateInfo updateInfo = new UpdateInfo();
        updateInfo.setSn(certDetailInfo.sn);
        updateInfo.setTime(System.currentTimeMillis());
        updateInfo.setType(type);
        updateInfo.setReason(reason);
        String p10 = PKCS10Utils.getInstance(chipBeanType, containerNum).getP10RequestBC(chipBeanType, containerNum, certDetailInfo.subjectCn, false);
        updateInfo.setP10(p10);

        // Signed last, after every field including the P10 is set, so a field set after this line
        // would not be reflected in the signature.
        String sign = DeviceWrapper.getInstance().signData(chipBeanType, containerNum, updateInfo.toString());
        CertInfoUpdateRequest certUpdateRequest = new CertInfoUpdateRequest();
        certUpdateRequest.setSign(sign);
        certUpdateRequest.setInfo(updateInfo);
        return certUpdateRequest;
    }


    /**
     * Public entry point; all three click branches go through here to update.
     */
    public void requestUpdate(UpdateEvent updateEvent) {
        update(updateEvent);
    }

}
