/*
 * Collects a reason and sends a signed certificate revocation request for the chip passed in
 * through ARouter. The request info, made of serial number, reason and time, is signed on the
 * device through DeviceWrapper. A signing result starting with "errorCode" opens a PIN dialog
 * instead of sending. When a response arrives, chipBean's state is set from the result code, the
 * bean is posted on the main bus and through OttoUtil together with the reason, and the screen
 * closes. A text watcher keeps the reason at 40 characters.
 */
package com.ralvalor.safeclient.certcreation.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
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
import com.ralvalor.safeclient.certcreation.bean.request.Info;
import com.ralvalor.safeclient.certcreation.bean.request.RevokedCertRequest;
import com.ralvalor.safeclient.certcreation.bean.response.BaseErrorResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CommonResponse;
import com.ralvalor.safeclient.certcreation.device.DeviceWrapper;
import com.ralvalor.safeclient.certcreation.util.ModuleLog;
import com.ralvalor.safeclient.certcreation.util.ModuleToast;
import com.ralvalor.safeclient.certcreation.util.OttoUtil;
import com.ralvalor.safeclient.certcreation.util.Util;
import com.ralvalor.util.TextUtils;

import java.io.IOException;

import okhttp3.Call;

/**
 * 填写理由界面
 */
@Route(path = "/cert/reason", name = "原因")
public class ReasonActivity extends BaseActivity {

    /**
     * Values to compare with the "type" intent extra, which onCreate reads with a default of 0.
     */
    public static final int RECOVERY = 1;
    public static final int REVOKE = 2;
    private EditText reasonET;
    int type;


    /**
     * Derived from chipBean in onCreate through Util.getChipBeanType and used for signing and PIN
     * checks.
     */
    CryptoDevType cardType;
    public CertDetailInfo certDetailInfo;

    /**
     * 智能卡id
     */
    @Autowired(name = "cardId")
    public String cardID;

    /**
     * 芯片信息
     */
    @Autowired(name = "chipBean")
    public ChipBean chipBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reason);
        ARouter.getInstance().inject(this);
        // chipBean has to come with the route, because it is read straight after injection.
        certDetailInfo = chipBean.getCertDetailInfo();
        cardType = Util.getChipBeanType(chipBean);
        type = getIntent().getIntExtra("type", 0);
        if (type == REVOKE) {
        }
        reasonET = findViewById(R.id.reason);
        reasonET.addTextChangedListener(textWatcher);
        submit = findViewById(R.id.submit);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty reason shows a toast and sends nothing. Otherwise the keyboard is
                // hidden before the request starts.
                if (reasonET.getText().length() > 0) {
                    hideSoft();
                    revokeCert();

                } else {
                    ModuleToast.show(context, R.string.reason_input);
                }
            }
        });
    }

    private void revokeCert() {
        // Loading is shown before buildRequest because signing on the device happens inside that
        // call.
        showLoading();
        final RevokedCertRequest revokedCertRequest = buildRequest();

        /**
         * 如果请求体为空（证书编号为空或需要输入PIN码），直接返回
         */
        if(revokedCertRequest == null) {
            dismissLoading();
            return;
        }

        service.revokedCert(revokedCertRequest,  cardID,new HttpResponseCallBack<CommonResponse>() {
            @Override
            public void onOtherException(Exception e) {
                e.printStackTrace();
                dismissLoading();
            }

            @Override
            public void onIoExceptionFailure(Call call, IOException e) {
                dismissLoading();
                ModuleToast.show(ReasonActivity.this, "网络异常");
            }

            @Override
            public void onSuccessfulResponse(Call call, CommonResponse commonResponse) {
                // "0" means waiting for approval, "1" approved and "2" rejected. Any other code
                // leaves the state unchanged, but the bean is still posted and the screen still
                // finishes.
                String errCode = commonResponse.getResult();
                if (errCode.equals("0")) {
                    chipBean.setState(CertState.WAITING_AGREE_REVOKE);
                } else if (errCode.equals("1")) {
                    chipBean.setState(CertState.AGREE_REVOKE);
                } else if (errCode.equals("2")) {
                    chipBean.setState(CertState.REJECT_REVOKE);
                } else if (errCode.equals("5") || errCode.equals("6")) {

                }
                BusProvider.getMainProvider().post(chipBean);
                OttoUtil.postRevokeResult(chipBean,reasonET.getText().toString());
                finish();
            }

            @Override
            public void onFailResponse(Call call, BaseErrorResponse commonResponse) {
                // The error code is turned into a message, and the screen stays open so the user
                // can try again.
                ModuleToast.show(ReasonActivity.this, OkNetError.handleErrorCodeToMsg(ReasonActivity.this, commonResponse.getErrCode()));
            }


            @Override
            public void dismissDialog() {
                dismissLoading();
            }


        });
    }

    /**
     * 创建撤销证书的请求实体
     */
    private RevokedCertRequest buildRequest() {
        // Returns null when there are no certificate details, or when signing asks for the PIN. In
        // both cases revokeCert sends nothing.
        RevokedCertRequest requestBody = new RevokedCertRequest();
        Info info = new Info();
        if (certDetailInfo != null) {
            info.setSn(certDetailInfo.sn);
            info.setReason(reasonET.getText().toString());
            // The time is in milliseconds since the epoch and is part of the signed info.
            info.setTime(System.currentTimeMillis());
            requestBody.setInfo(info);

            // The string form of info is signed, so the signature covers the serial, reason and
            // time set just above.
            String signData = DeviceWrapper.getInstance().signData(cardType, info.toString());
            if (signData != null) {
                // A result starting with "errorCode" means the device wants the PIN, so the dialog
                // opens and no request is built.
                if (signData.startsWith("errorCode")) {
                    showPinDialog();
                    return null;
                } else {
                    requestBody.setSign(signData);
                }
            } else {
                ModuleToast.show(context, R.string.signFail);
            }
        } else {
            ModuleLog.e("sn为空");
            return null;
        }

        return requestBody;
    }

    private BindIdentifyDialog pinDialog = null;
    /**
     * Each call builds a new dialog and replaces pinDialog. Confirm checks the typed PIN, and
     * cancel only closes the dialog.
     */
    private void showPinDialog() {
        pinDialog = new BindIdentifyDialog(context);
        pinDialog.setTitle(R.string.input_PIN);
        pinDialog.setNegativeButtonText(R.string.cancel);
        pinDialog.setPositiveButtonText(R.string.confirm);
        pinDialog.setModel(3);
        pinDialog.show();
        pinDialog.setClickListener(new BindIdentifyDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                verifyPinCode(pinDialog.getPinCode());
            }

            @Override
            public void doCancel() {
                pinDialog.dismiss();
            }
        });
    }

    private void verifyPinCode(String pinCode) {
        ModuleLog.e("verifyPinCode");
        if (!TextUtils.verifyString(context, pinCode)) {
            return;
        }

        int errorCode = DeviceWrapper.getInstance().verifyPin(cardType, pinCode);

        // A correct PIN closes the dialog and updates the stored PIN, but the revocation is not
        // resent; the user has to press submit again.
        if (errorCode == 0) {
            if (pinDialog.isShowing()) {
                pinDialog.dismiss();
            }
            if (!AppConfig.getInstance().getPin().equals(pinCode)) {
                AppConfig.getInstance().setPin(pinCode);
            }
        } else if (errorCode > 2000 && errorCode < 2010 || errorCode == 2026 || errorCode == 2020) {
            // The old dialog is closed. The tip goes on the new dialog, because showPinDialog()
            // reassigns pinDialog.
            pinDialog.dismiss();
            showPinDialog();
            ModuleLog.e("pinResult = " + errorCode);
            pinDialog.showPinTips(CryptoDevManager.getInstance().getErrorText(errorCode));
        } else {
            pinDialog.dismiss();
        }
    }

    /**
     * The decor view's token is used, so the keyboard hides whichever field has focus. When no
     * input service is found, nothing happens.
     */
    private void hideSoft() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    private Button submit;

    @Override
    protected int getTitleRes() {
        return R.string.revoke_cert;
    }


    private TextWatcher textWatcher = new TextWatcher() {
        private CharSequence temp;//变化后的文本
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }


        @Override
        public void afterTextChanged(Editable editable) {
            //理由的长度超过40时删除多余字符
            selectionStart = reasonET.getSelectionStart();
            selectionEnd = reasonET.getSelectionEnd();
            // Past 40 characters, a toast is shown and the one character before the cursor is
            // removed. For example, typing a 41st character at the end deletes it. setText then
            // runs this watcher again on the shorter text, which does nothing.
            if (temp.length() > 40) {
                ModuleToast.show(ReasonActivity.this, R.string.reason_text_length);
                editable.delete(selectionStart - 1, selectionEnd);
                int tempSelection = selectionEnd;
                reasonET.setText(editable);
                reasonET.setSelection(tempSelection);
            }
        }
    };
}
