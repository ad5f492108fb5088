package com.ralvalor.safeclient.certcreation.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.aircert.util.CommonUtil;
import com.aircert.util.ModuleLog;
import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralvalor.cryptodev.CryptoDevType;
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
import com.ralvalor.safeclient.certcreation.bean.response.BaseErrorResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CertApplyRAStatusResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CommonResponse;
import com.ralvalor.safeclient.certcreation.device.DeviceWrapper;
import com.ralvalor.safeclient.certcreation.device.PKCS10Utils;
import com.ralvalor.safeclient.certcreation.event.UpdateEvent;
import com.ralvalor.safeclient.certcreation.util.CryptoDevTypeUtil;
import com.ralvalor.safeclient.certcreation.util.EditTextUtil;
import com.ralvalor.safeclient.certcreation.util.ModuleToast;
import com.ralvalor.safeclient.certcreation.util.OttoUtil;

import java.io.IOException;

import okhttp3.Call;

@Route(path = "/cert/update", name = "更新证书信息")
public class UpdateCertActivity extends BaseActivity {

    private RadioGroup updateRadioGroup;
    private EditText updateReasonText;
    private Button updateSubmitBtn;

    @Autowired(name = "chipBean")
    public ChipBean chipBean;
    public CertDetailInfo certDetailInfo;
    public int containerNum;
    public CryptoDevType chipBeanType;
    /**
     * Both injected names match the extra keys that getIntentData reads by hand.
     */
    @Autowired(name = "cardNum")
    public String cardNum;
    private String newDN;

    @Override
    protected void getIntentData() {
        super.getIntentData();
        cardNum = getIntent().getStringExtra("cardNum");
        chipBean = (ChipBean) getIntent().getSerializableExtra("chipBean");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_cert);
        init();
        // chipBean must already hold the "chipBean" extra at this point; a missing extra ends in a
        // NullPointerException here, not in the click handler.
        certDetailInfo = chipBean.getCertBean();
        // The stored type is turned into a CryptoDevType once, and every signing and P10 call uses
        // that value.
        chipBeanType = CryptoDevTypeUtil.formatType(chipBean.getType());
    }

    protected int getTitleRes() {
        return R.string.cert_creation_updateCert_title;
    }

    private void init() {
        updateRadioGroup = findViewById(R.id.update_choose);
        updateReasonText = findViewById(R.id.update_reason_text);
        updateReasonText.setFilters(EditTextUtil.getDisableEmojFilter());
        updateSubmitBtn = findViewById(R.id.update_submit_btn);
        updateSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is -1 when no option is checked; then none of the branches below match and
                // the click does nothing, with no message.
                int updateChoose = updateRadioGroup.getCheckedRadioButtonId();
                UpdateEvent updateEvent = new UpdateEvent();
                // Only an empty reason is rejected, and before the choice is looked at; a reason
                // made only of spaces passes.
                if (TextUtils.isEmpty(updateReasonText.getText().toString())) {
                    ModuleToast.show(context, R.string.cert_creation_update_reason_input);
                    return;
                }
                // The three checks are independent, but the ids differ, so at most one runs per
                // click.
                if (updateChoose == R.id.delayRadio) {
                    updateEvent.setUpdateType(UpdateEventCode.DELAY_CERT.getType());
                    updateEvent.setReasonStr(updateReasonText.getText().toString());
                    reasonIsTemp(updateEvent);
                    ModuleLog.e("延期更新");
                }
                if (updateChoose == R.id.updateUserInfoRadio) {
                    updateEvent.setUpdateType(UpdateEventCode.USERINFO_UPDATE.getType());
                    updateEvent.setReasonStr(updateReasonText.getText().toString());
                    reasonIsTemp(updateEvent);
                    ModuleLog.e("用户信息更新");
                }
                if (updateChoose == R.id.updateCertPwdRadio) {
                    updateEvent.setUpdateType(UpdateEventCode.UPDATE_PWD.getType());
                    updateEvent.setReasonStr(updateReasonText.getText().toString());
                    reasonIsTemp(updateEvent);
                    ModuleLog.e("密钥更新");
                }
            }
        });
    }

    private void update(UpdateEvent updateEvent) {
        int type = updateEvent.getUpdateType();
        // The numeric code is sent as its decimal string and is the only difference between the
        // user-info and delay requests.
        String updateType = String.valueOf(type);
        String reason = updateEvent.getReasonStr();
        if (type == UpdateEventCode.USERINFO_UPDATE.getType()) {
            CertInfoUpdateRequest certInfoUpdateRequest = getCertInfoUpdateRequest(updateType, reason);
            updateUserInfoOrDelay(certInfoUpdateRequest);
        }
        if (type == UpdateEventCode.DELAY_CERT.getType()) {
            CertInfoUpdateRequest certInfoUpdateRequest = getCertInfoUpdateRequest(updateType, reason);
            updateUserInfoOrDelay(certInfoUpdateRequest);
        }
        if (type == UpdateEventCode.UPDATE_PWD.getType()) {
            updateCertPwd(reason);
        }
    }

    /**
     * 用户信息更新、延期信息更新
     *
     * @param certUpdateRequest
     */
    private void updateUserInfoOrDelay(CertInfoUpdateRequest certUpdateRequest) {
        ModuleLog.e("更新用户信息 " + certUpdateRequest.toString());
        service.updateOrDelayCert(certUpdateRequest,
                cardNum, new HttpResponseCallBack<CommonResponse>() {
                    @Override
                    public void onOtherException(Exception exception) {

                    }

                    @Override
                    public void onIoExceptionFailure(Call call, IOException e) {
                        // A lost connection and a timeout are told apart by checking connectivity
                        // after the failure; the screen stays open in both cases.
                        int netRes;
                        if (!CommonUtil.isNetworkConnected(context)) {
                            netRes = R.string.net_disconnected_text;
                        } else {
                            netRes = R.string.net_timeout;
                        }
                        showException(getResources().getString(netRes));
                    }

                    @Override
                    public void onSuccessfulResponse(Call call, CommonResponse commonResponse) {
                        String result = commonResponse.getResult();
                        ModuleLog.e("更新用户信息 result = "+result);
                        // A null result throws here. A code other than 0, 1, 2 or 45 shows
                        // nothing, yet the activity still finishes below.
                        if (result.equals("0")) {
                            ModuleToast.show(context, "等待审核");
                            OttoUtil.postCertUpdateResult(R.string.cert_creation_update_ing);
                            // Only this path marks the chip as waiting for review and posts it
                            // with containerNum; the key-pair path does not change the state.
                            chipBean.setState(CertState.WAITING_VERIFY);
                            OttoUtil.postCertOperate(containerNum, chipBean);
                        } else if (result.equals("1")) {
                            // On success the message carries the new certificate text, which is
                            // posted for writing with the flag false.
                            String certStr = commonResponse.getMessage();
                            ModuleToast.show(context, "更新用户信息or更新有效期成功");
                            OttoUtil.postWritUpdateCert(chipBeanType, containerNum, certStr, false);
                        } else if (result.equals("2")) {
                            String msg = commonResponse.getMessage();
                            ModuleToast.show(context, msg);
                            OttoUtil.postCertUpdateResult(R.string.cert_creation_cert_update_ra_reject);
                        } else if(result.equals("45")){//证书更新RA审核中
                            ModuleToast.show(context, "证书更新RA审核中");
                            OttoUtil.postCertUpdateResult(R.string.cert_creation_update_ing);
                        }

                        // Every successful response closes the screen, whatever the result code.
                        finish();
                    }

                    @Override
                    public void onFailResponse(Call call, BaseErrorResponse baseErrorResponse) {
                        // Error responses only show a message and leave the screen open, so the
                        // user can submit again.
                        String errorCode = baseErrorResponse.getErrCode();
                        handleErrorResponse(errorCode);
                    }

                    @Override
                    public void dismissDialog() {

                    }
                });
    }

    /**
     * 更新密钥对
     * @param reason
     */
    private void updateCertPwd(String reason) {
        UpdateCertPwd updateCertPwd = new UpdateCertPwd();
        updateCertPwd.setSn(certDetailInfo.sn);
        updateCertPwd.setTime(System.currentTimeMillis());
        updateCertPwd.setReason(reason);

        DeviceWrapper wrapper = DeviceWrapper.getInstance();
        // The signed text is updateCertPwd.toString() taken before the request is built, so sn,
        // time and reason must stay unchanged from here on.
        String sign = wrapper.signData(chipBeanType,containerNum,updateCertPwd.toString());

        UpdateCertPwdReq updateCertPwdReq = new UpdateCertPwdReq();
        // The last argument is true here but false in getCertInfoUpdateRequest; chipBeanType and
        // containerNum go to both the P10 and the signature, so they must name the same device.
        String p10 = PKCS10Utils.getInstance(chipBeanType,containerNum).getP10RequestBC(chipBeanType,containerNum,certDetailInfo.subjectCn,true);
        updateCertPwdReq.setP10(p10);
        updateCertPwdReq.setSign(sign);
        updateCertPwdReq.setInfo(updateCertPwd);
        ModuleLog.e("更新密钥对 "+updateCertPwdReq.toString());
        service.updateCertPwd(updateCertPwdReq, cardNum, new HttpResponseCallBack<CertApplyRAStatusResponse>() {
            @Override
            public void onOtherException(Exception e) {

            }

            @Override
            public void onIoExceptionFailure(Call call, IOException e) {
                // Same split as in updateUserInfoOrDelay: a disconnected device gets one message,
                // anything else is reported as a timeout.
                int netRes;
                if (!CommonUtil.isNetworkConnected(context)) {
                    netRes = R.string.net_disconnected_text;
                } else {
                    netRes = R.string.net_timeout;
                }
                showException(getResources().getString(netRes));
            }

            @Override
            public void onSuccessfulResponse(Call call, CertApplyRAStatusResponse certApplyResponse) {
                String result = certApplyResponse.getResult();
                if (result.equals("0")) {
                    ModuleToast.show(context, "证书更新审核中");
                    OttoUtil.postCertUpdateResult(R.string.cert_creation_update_ing);
                } else if (result.equals("1")) {
                    String certStr = certApplyResponse.getMessage();
                    ModuleToast.show(context, "更新密钥对成功");
                    // The flag is true here, unlike the user-info and delay path.
                    OttoUtil.postWritUpdateCert(chipBeanType, containerNum, certStr, true);
                } else if(result.equals("2")){
                    ModuleToast.show(context, "证书更新被拒绝");
                    OttoUtil.postCertUpdateResult(R.string.cert_creation_cert_update_ra_reject);
                }else if(result.equals("45")){//证书更新RA审核中
                    ModuleToast.show(context, "证书更新RA审核中");
                    OttoUtil.postCertUpdateResult(R.string.cert_creation_update_ing);
                }

                finish();
            }

            @Override
            public void onFailResponse(Call call, BaseErrorResponse baseErrorResponse) {
                String errorCode = baseErrorResponse.getErrCode();
                handleErrorResponse(errorCode);
            }

            @Override
            public void dismissDialog() {

            }
        });
    }

    /**
     * 显示一些异常请求
     *
     * @param message
     */
    private void showException(String message) {
        ModuleToast.show(this, message);
    }

    /**
     * 处理一些异常请求
     *
     * @param errorCode
     */
    private void handleErrorResponse(String errorCode) {
        // The error code is turned into a message text before it is shown as a toast.
        String msg = OkNetError.handleErrorCodeToMsg(this, errorCode);
        showException(msg);
    }

    private CertInfoUpdateRequest getCertInfoUpdateRequest(String type, String reason) {
        UpdateInfo updateInfo = new UpdateInfo();
        updateInfo.setSn(certDetailInfo.sn);
        updateInfo.setTime(System.currentTimeMillis());
        updateInfo.setType(type);
        updateInfo.setReason(reason);
        String p10 = PKCS10Utils.getInstance(chipBeanType, containerNum).getP10RequestBC(chipBeanType, containerNum, certDetailInfo.subjectCn, false);
        updateInfo.setP10(p10);
        DeviceWrapper wrapper = DeviceWrapper.getInstance();
        // The signature covers updateInfo.toString() as it stands after setP10 and the other
        // setters, so no field of updateInfo may change after this call.
        String sign = wrapper.signData(chipBeanType, containerNum, updateInfo.toString());
        CertInfoUpdateRequest certUpdateRequest = new CertInfoUpdateRequest();
        certUpdateRequest.setSign(sign);
        certUpdateRequest.setInfo(updateInfo);
        return certUpdateRequest;
    }


    /**
     * This only forwards to update; all three radio choices go through it.
     */
    public void reasonIsTemp(UpdateEvent updateEvent) {
        update(updateEvent);
    }

}
