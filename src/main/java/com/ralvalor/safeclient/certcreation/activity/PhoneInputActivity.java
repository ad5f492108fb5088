/*
 * Collects a phone number, has the server send and then check an SMS code, and moves on to a
 * selfie screen or a liveness screen. During setup, initView checks the PIN stored in AppConfig
 * against the crypto device through DeviceWrapper, and a nonzero result opens a PIN dialog whose
 * confirm handler checks the typed PIN and stores it when it passes. The request button first
 * validates the number with the server, and only a "0" result leads to the SMS request and a
 * countdown on the button. Submitting checks the code, and a "0" result calls next(). When
 * liveCompany is 2, extra name, gender and ID fields are shown, checked and saved, and that
 * setting also picks the next screen.
 */
package com.ralvalor.safeclient.certcreation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.ralvalor.cryptodev.CryptoDevManager;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.cryptodev.driver.xdja.XdjaError;
import com.ralvalor.dialog.BindIdentifyDialog;
import com.ralvalor.safeclient.certcreation.AppConfig;
import com.ralvalor.safeclient.certcreation.HttpResponseCallBack;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.bean.request.RequestSMSCodeRequest;
import com.ralvalor.safeclient.certcreation.bean.request.VerifyPhoneRequest;
import com.ralvalor.safeclient.certcreation.bean.request.VerifySMSCodeRequest;
import com.ralvalor.safeclient.certcreation.bean.response.BaseErrorResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CommonResponse;
import com.ralvalor.safeclient.certcreation.bean.result.VerifyPhoneResult;
import com.ralvalor.safeclient.certcreation.bean.result.VerifySMSCodeResult;
import com.ralvalor.safeclient.certcreation.cache.ImageCache;
import com.ralvalor.safeclient.certcreation.device.DeviceWrapper;
import com.ralvalor.safeclient.certcreation.util.KeyboardUtils;
import com.ralvalor.safeclient.certcreation.util.ModuleLog;
import com.ralvalor.safeclient.certcreation.util.ModuleToast;
import com.ralvalor.safeclient.certcreation.util.ShareperencesUtil;
import com.ralvalor.safeclient.certcreation.util.ValidUtil;
import com.ralvalor.util.TextUtils;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import ocr.activity.LiveStartActivity;

import okhttp3.Call;

@Route(path = "/cert/phone_info", name = "输入手机号")
public class PhoneInputActivity extends BaseActivity implements View.OnClickListener {

    private EditText etPhone;
    private Button requestSMSCode;
    private EditText etSMSCode;
    private TextView title;
    private LinearLayout standard;
    private EditText etName;
    private RadioGroup gender;
    private EditText etId;
    private BindIdentifyDialog pinDialog;

    /**
     * Seconds still shown on the SMS button. countDown lowers it once per tick, and resets it to
     * COUNT_DOWN once it drops below zero, so a later countdown starts again at 60.
     */
    private int count = 60;
    private final int COUNT_DOWN = 60;

    /**
     * Replaced on every countDown() call; onDestroy cancels whichever timer was created last.
     */
    private Timer timer;

    /**
     * Filled by ARouter.inject from the route extras and null before that runs. cardType is used
     * for PIN checks and saved on navigation; cardNum goes with every service call.
     */
    @Autowired(name = "cardType")
    public CryptoDevType cardType;

    @Autowired(name = "cardNum")
    public String cardNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_input);
        // Injection has to come before initView, which checks the PIN with cardType.
        ARouter.getInstance().inject(this);
        initView();

        // Runs after initView because it uses etPhone and btn_submit, which initView looks up.
        setHint();

    }

    @Override
    public String nextActivity() {
        return "/cert/selfie";
    }

    private void setHint() {
        // Project 0 only sets a hint, so submit stays enabled. Other projects attach textWatcher
        // and start with submit disabled until enough text is typed.
        if (AppConfig.getInstance().getProject()==0) {
            etPhone.setHint(R.string.valid_phone_hint_guangdong);
        } else {
            etPhone.setHint(R.string.valid_phone_hint_others);
            etPhone.addTextChangedListener(textWatcher);
            btn_submit.setEnabled(false);
        }
    }

    private Button btn_submit;

    @Override
    protected void onResume() {
        super.onResume();
        // isNext is set in route(), so this runs when the user comes back from the next screen.
        // The phone field is cleared and submit is disabled until new input arrives; project 0 has
        // no watcher to enable it again, so there it stays enabled.
        if (isNext) {
            etPhone.setText("");
            // The boolean keeps project 0 enabled, because no watcher there would turn the button
            // back on.
            btn_submit.setEnabled(AppConfig.getInstance().getProject() == 0);
            isNext = false;
        }

        // The image cache is emptied on every resume, including the first one after onCreate.
        ImageCache.getInstance().clear();
    }


    /**
     * onTextChanged keeps the new text, and afterTextChanged enables submit only at six or more
     * characters. For example, "12345" leaves it disabled and "123456" enables it. The watcher is
     * attached only for projects other than 0.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        private CharSequence temp;//变化后的文本
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if(temp.length() < 6) {
               btn_submit.setEnabled(false);
            } else {
                btn_submit.setEnabled(true);
            }
        }
    };

    private void initView() {
        /**
         * 检验PIN码是否被锁住
         */
        int errorCode = DeviceWrapper.getInstance().verifyPin(cardType, AppConfig.getInstance().getPin());
        // A nonzero code means the saved PIN was refused. The code goes to XdjaError.errorToXdja,
        // and its message is looked up before the PIN dialog opens over the screen.
        if (errorCode != 0) {
            XdjaError.errorToXdja(errorCode);
            String msg = CryptoDevManager.getInstance().getErrorText(errorCode);
            showPinDialog(msg);
        }
        title = findViewById(R.id.info_title);
        etPhone = findViewById(R.id.et_phone);
        etSMSCode = findViewById(R.id.et_sms_code);
        requestSMSCode = findViewById(R.id.request_sms_code);
        btn_submit = findViewById(R.id.btn_submit);
        // The info views depend on liveCompany, so they are set up after the shared views are
        // found.
        initInfoView();
    }

    private void initInfoView() {
        // For any value other than 2, only the title is set. etName, gender and etId stay null, so
        // valid() and saveValue() touch them only under the same liveCompany == 2 check.
        if (AppConfig.getInstance().getLiveCompany() != 2) {
            title.setText(R.string.apply_cert);
            return;
        }
        // The standard block is looked up and made visible only while the field is still null.
        if (standard == null) {
            standard = findViewById(R.id.standard);
            standard.setVisibility(View.VISIBLE);
        }
        etName = findViewById(R.id.et_name);
        gender = findViewById(R.id.gender);
        etId = findViewById(R.id.et_id);
        // Brings up a numeric keyboard for the ID field while the field still accepts any stored
        // text.
        etId.setRawInputType(InputType.TYPE_CLASS_NUMBER);
    }
    private void showPinDialog() {
        showPinDialog("");
    }

    /**
     * Each call builds a new dialog and replaces pinDialog. Confirm passes the typed PIN to
     * verifyPinCode, and cancel only closes the dialog.
     */
    private void showPinDialog(String text) {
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
        // When verifyString rejects the PIN, nothing else happens and the dialog stays open.
        if (!TextUtils.verifyString(context, pinCode)) {
            return;
        }

        int errorCode = DeviceWrapper.getInstance().verifyPin(cardType, pinCode);

        // On success the dialog closes, and AppConfig is updated only when the PIN differs from
        // the stored one, so later device calls use the PIN that passed.
        if (errorCode == 0) {
            if (pinDialog.isShowing()) {
                pinDialog.dismiss();
            }
            if (!AppConfig.getInstance().getPin().equals(pinCode)) {
                AppConfig.getInstance().setPin(pinCode);
            }
        } else if (errorCode > 2000 && errorCode < 2010 || errorCode == 2026 || errorCode == 2020) {
            // Codes 2001 to 2009, 2020 and 2026 close the dialog and open a new one for another
            // try. The tip is shown on that new dialog, because showPinDialog() reassigns pinDialog.
            pinDialog.dismiss();
            showPinDialog();
            ModuleLog.e("pinResult = " + errorCode);
            pinDialog.showPinTips(CryptoDevManager.getInstance().getErrorText(errorCode));
        } else {
            pinDialog.dismiss();
        }
    }

    @Override
    protected int getTitleRes() {
        // -1 is returned instead of a string resource id for the title.
        return -1;
    }

    /**
     * The keyboard is hidden, then the SMS code is checked; next() runs when it matches.
     */
    public void submit(View view) {
        KeyboardUtils.hideKeyboard(etPhone);
        verifySMSCode();
    }

    /**
     * Set by route() and cleared by onResume, so the reset there runs once per trip forward.
     */
    private boolean isNext = false;

    @Override
    public void next() {
        super.next();

        KeyboardUtils.hideKeyboard(etPhone);
    }

    @Override
    public void route(){
        // The next screen is chosen by liveCompany: 2 goes to the selfie route, and any other
        // value goes to LiveStartActivity.
        super.route();
        if(AppConfig.getInstance().getLiveCompany() == 2)  {
            startSelfieActivity();
        } else  {
            startLiveStartActivity();
        }
        isNext =  true;
    }

    private void startSelfieActivity() {
        // The card number and device type are saved to shared preferences before navigating, and
        // the selfie screen gets type TYPE_SELFIE as an extra.
        ShareperencesUtil.saveDevCardID(this, cardNum);
        ShareperencesUtil.saveCurrentDevType(this, cardType.getType());
        ARouter.getInstance().build(nextActivity()).withInt("type", SelfieActivity.TYPE_SELFIE).navigation(this);
        // Slide-in animation for the new screen; it must follow the navigation call to apply to
        // it.
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    private void startLiveStartActivity() {
        Intent intent = new Intent(this, LiveStartActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.left_in, R.anim.left_out);
    }

    /**
     * Sends the current phone and code text together with cardNum. A "0" result shows a toast and
     * calls next(); any other result code is turned into a message by VerifySMSCodeResult.
     */
    private void verifySMSCode() {
        VerifySMSCodeRequest verifySMSCodeRequest = new VerifySMSCodeRequest(etPhone.getText().toString(),
                etSMSCode.getText().toString());

        service.verifySMSCode(verifySMSCodeRequest, cardNum, new HttpResponseCallBack<CommonResponse>() {

            @Override
            public void onOtherException(Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onIoExceptionFailure(Call call, IOException e) {
                ModuleLog.d(e);
            }

            @Override
            public void onSuccessfulResponse(Call call, CommonResponse commonResponse) {
                String errCode = commonResponse.getResult();
                if (errCode.equals("0")) {
                    ModuleToast.show(PhoneInputActivity.this, R.string.verify_success);
                    next();
                } else {
                    ModuleToast.show(PhoneInputActivity.this, new VerifySMSCodeResult().getErrText(errCode));
                }
            }


            @Override
            public void onFailResponse(Call call, BaseErrorResponse commonResponse) {

            }


            // Hides the loading indicator however the call ends.
            @Override
            public void dismissDialog() {
                dismissLoading();
            }
        });
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.request_sms_code) {
            request();
        }
    }

    /**
     * An empty number shows a toast and sends no request.
     */
    private void request() {
        final String phoneNum = etPhone.getText().toString();
        if (android.text.TextUtils.isEmpty(phoneNum)) {
            ModuleToast.show(context, R.string.not_null_phone_num);
            return;
        }

        verifyPhoneNum(phoneNum);

    }

    /**
     * The loading indicator is shown before the call and hidden through dismissDialog. A "0"
     * result chains straight into requestSMSCode with the same number. Other result codes go
     * through VerifyPhoneResult to a string resource. An IO failure calls showRequestError, and a
     * server error shows the send-failed toast.
     */
    private void verifyPhoneNum(final String phoneNum) {
        VerifyPhoneRequest verifyPhoneRequest = new VerifyPhoneRequest(phoneNum);
        showLoading();
        service.verifyPhoneNum(verifyPhoneRequest, cardNum, new HttpResponseCallBack<CommonResponse>() {
            @Override
            public void onOtherException(Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onIoExceptionFailure(Call call, IOException e) {
                showRequestError();
            }

            @Override
            public void onSuccessfulResponse(Call call, CommonResponse commonResponse) {
                String errCode = commonResponse.getResult();
                if (errCode.equals("0")) {
                    requestSMSCode(phoneNum);
                } else {
                    ModuleToast.show(context,getString(new VerifyPhoneResult().getErrText(errCode)));
                }
            }


            @Override
            public void onFailResponse(Call call, BaseErrorResponse commonResponse) {
                ModuleToast.show(context, R.string.verify_code_send_fail);
            }

            @Override
            public void dismissDialog() {
                dismissLoading();
            }

        });
    }

    /**
     * A successful response starts the countdown. A failed one shows the generic send-failed
     * toast, then handleRequestSMSError may show a more specific one.
     */
    private void requestSMSCode(String phoneNum) {
        RequestSMSCodeRequest SMSCodeRequest = new RequestSMSCodeRequest(phoneNum);

        service.requestSMSCode(SMSCodeRequest, cardNum, new HttpResponseCallBack<CommonResponse>() {


            @Override
            public void onOtherException(Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onIoExceptionFailure(Call call, IOException e) {
                showRequestError();
            }

            @Override
            public void onSuccessfulResponse(Call call, CommonResponse commonResponse) {
                countDown();
                ModuleToast.show(context, R.string.verify_code_send_success);
            }


            @Override
            public void onFailResponse(Call call, BaseErrorResponse commonResponse) {
                ModuleToast.show(context, R.string.verify_code_send_fail);

                handleRequestSMSError(commonResponse);
            }

            @Override
            public void dismissDialog() {
                dismissLoading();
            }

        });
    }

    /**
     * Ticks start at once and repeat every 1000 ms on the Timer thread, and each tick posts its UI
     * work to the main thread. For example, the first tick shows "60秒" and leaves count at 59. The
     * tick that shows "0秒" makes count -1, which resets it to 60, restores the label, makes the
     * button clickable and cancels the timer. That is 61 ticks, with the button unclickable the
     * whole time.
     */
    private void countDown() {
        timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {


                    @Override
                    public void run() {
                        requestSMSCode.setText(count + "秒");
                        requestSMSCode.setClickable(false);
                        count--;
                        if (count < 0) {
                            count = COUNT_DOWN;
                            requestSMSCode.setText(R.string.request_sms_code);
                            requestSMSCode.setClickable(true);
                            timer.cancel();

                        }
                    }


                });

            }
        }, 0, 1000);

    }

    /**
     * The error message string is matched against two known keys. Any other message gets no extra
     * toast beyond the generic one already shown.
     */
    private void handleRequestSMSError(BaseErrorResponse commonResponse) {
        String errorCode = commonResponse.getMessage();
        commonResponse.getErrCode();
        if (errorCode.equals("transcend_sms_send_times")) {
            ModuleToast.show(this, R.string.verify_code_freq);
        } else if (errorCode.equals("fail_send_message")) {
            ModuleToast.show(this, R.string.verify_code_send_fail);
        }
    }

    @Override
    protected boolean isOCRActivity() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops later ticks from updating the button after the screen is gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }


    @Override
    public boolean valid() {
        // Only when liveCompany is 2 are name, phone and ID checked, in that order, and the first
        // failure returns false. A bad phone shows no toast here. For any other value, valid()
        // returns true.
        if (AppConfig.getInstance().getLiveCompany() == 2) {
            String name = etName.getText().toString();
            if (!ValidUtil.name(name)) {
                ModuleToast.show(context, R.string.not_null_name);
                return false;
            }

            String phone = etPhone.getText().toString();
            if (!ValidUtil.phone(phone)) {
                return false;
            }

            String id = etId.getText().toString();
            if (!ValidUtil.idNum(id)) {
                ModuleToast.show(context, R.string.error_id_size);
                return false;
            }
        }

        return true;
    }

    @Override
    public void saveValue() {
        if (AppConfig.getInstance().getLiveCompany() == 2) {
            ShareperencesUtil.saveIDCardNo(PhoneInputActivity.this, cardType.getType(), etId.getText().toString());
            // Sex is stored as 1 when the male button is checked and 2 otherwise, including when
            // nothing is checked.
            ShareperencesUtil.saveSex(this, cardType.getType(), gender.getCheckedRadioButtonId() == R.id.male ? 1 : 2);
            ShareperencesUtil.saveName(this, etName.getText().toString());
        }
        // The phone is saved for every liveCompany value.
        ShareperencesUtil.savePhone(context, etPhone.getText().toString());
    }


}
