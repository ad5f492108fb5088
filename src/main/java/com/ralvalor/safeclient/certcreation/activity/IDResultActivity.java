/*
 * Shows identity card details taken from an OCR result or from plain intent extras and, when the
 * next button is pressed, sends an entity authentication request that combines the card details,
 * the device's chip details and a face image. onCreate must run first, because it sets the card
 * info and the device type that buildRequest and every callback in start read. Each outcome of the
 * request is posted over Otto as an AuthResult for the same device type and card ID. When the
 * loading dialog is dismissed, the screen closes.
 */
package com.ralvalor.safeclient.certcreation.activity;

import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralvalor.a3rdplugin.demo.event.IDCardHeadResult;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.safeclient.certcreation.AppConfig;
import com.ralvalor.safeclient.certcreation.HttpResponseCallBack;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.bean.ChipInfo;
import com.ralvalor.safeclient.certcreation.bean.request.CompareCardInfoAndFaceInfoRequest;
import com.ralvalor.safeclient.certcreation.bean.response.BaseErrorResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CommonResponse;
import com.ralvalor.safeclient.certcreation.device.DeviceWrapper;
import com.ralvalor.safeclient.certcreation.util.ApplyCertUtil;
import com.ralvalor.safeclient.certcreation.util.ModuleLog;
import com.ralvalor.safeclient.certcreation.util.ModuleToast;
import com.ralvalor.safeclient.certcreation.util.OttoUtil;
import com.ralvalor.safeclient.certcreation.util.ShareperencesUtil;
import com.ralvalor.safeclient.certcreation.util.TypeUtil;
import com.ralvalor.safeclient.certcreation.util.Util;

import java.io.IOException;

import ocr.bean.IDCardInfo;

import okhttp3.Call;

/**
 * The ARouter path lets other modules open this screen by path instead of by class.
 */
@Route(path = "/cert/id", name = "身份证信息")
public class IDResultActivity extends BaseActivity {
    TextView tvIdNum;
    TextView tvName;

    Button btnNext;


    /**
     * Filled in onCreate from one of two sources; buildRequest sends it, and the success callback
     * reads its ID number when saving.
     */
    private IDCardInfo info;

    //todo 面部识别后的base64图片
    private String face = "ASDASDASDA";

    /**
     * Set once in onCreate and reused by buildRequest and by every AuthResult built in the
     * callbacks.
     */
    CryptoDevType cardType;//默认证书类型
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_result);
        // The device type saved in preferences decides which card ID and card type go into the
        // request.
        cardType = TypeUtil.formatType(ShareperencesUtil.getCurrentDevType(this));

        tvIdNum = findViewById(R.id.tv_id_num);
        tvName = findViewById(R.id.tv_name);
        // The OCR result arrives as a Parcelable extra under the key result; when that extra is
        // absent this is null and the else branch runs.
        IDCardHeadResult result = getIntent().getParcelableExtra("result");
        if (result != null) {
            //OCR 传回的识别结果
            tvIdNum.setText(result.getSfzh());
            tvName.setText(result.getXm());
            // The next button is wired only when an OCR result is present. Intent extras alone
            // leave it without a listener.
            btnNext = findViewById(R.id.btn_next);

            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    start();
                }
            });
            info = new IDCardInfo();
            info.setName(result.getXm());
            info.setSex(1);//todo 需要修改getMz int
            info.setIdNum(result.getSfzh());
            info.setBirthDate(result.getCsrq());
            info.setNation(result.getMz());
            info.setAddr(result.getCsdz());
            info.setIdNum(result.getSfzh());
            info.setIssueOffice("周口市公安局泛区分局");
            info.setValidDate("2009.09.04-2019.09.04");//表示不清楚字段内容
            // The same face string is also sent as the request's face image in buildRequest.
            info.setPhoto(face);
        } else {
            // Without an OCR result only the name, ID number and address come from the intent
            // extras.
            info = new IDCardInfo();
            info.setName(getIntent().getStringExtra("name"));
            info.setIdNum(getIntent().getStringExtra("cardNum"));
            info.setAddr(getIntent().getStringExtra("address"));

        }
        ModuleLog.d(face);
    }

    /**
     * Built once, when the class is first loaded, from the external storage root followed by
     * faceapp.
     */
    public static String dirName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/faceapp";

    private void start() {


        CompareCardInfoAndFaceInfoRequest request = buildRequest();
        // The card ID is read before the request is sent, so every callback reports on the same
        // device.
        final String cardID = DeviceWrapper.getInstance().getCardID(cardType);
        // The loading dialog shown here is closed only through the dismissDialog callback, which
        // also finishes the activity.
        showLoading();
        ModuleLog.d(request);

        HttpResponseCallBack<CommonResponse> callBack = new HttpResponseCallBack<CommonResponse>() {
            @Override
            public void onOtherException(Exception e) {
                e.printStackTrace();
                requestError();
                // Both exception paths post an AuthResult with a null response and a null error,
                // so subscribers learn that the request failed but get no server detail.
                OttoUtil.postAuthResult(ApplyCertUtil.buildAuthResult(cardType, cardID, null, null));
            }

            @Override
            public void onIoExceptionFailure(Call call, IOException e) {
                requestError();
                OttoUtil.postAuthResult(ApplyCertUtil.buildAuthResult(cardType, cardID, null, null));
                ModuleLog.e("result io");
            }

            @Override
            public void onSuccessfulResponse(Call call, CommonResponse commonResponse) {
                requestSuccess();
                // The ID number is saved per device type only after a successful response.
                ShareperencesUtil.saveIDCardNo(IDResultActivity.this, cardType.getType(), info.getIdNum());
                OttoUtil.postAuthResult(ApplyCertUtil.buildAuthResult(cardType, cardID, commonResponse, null));
                ModuleLog.e("result success");
            }

            @Override
            public void onFailResponse(Call call, BaseErrorResponse baseErrorResponse) {
                requestFail();
                ModuleLog.e("result fail");
                ModuleLog.d(baseErrorResponse);
                // Only this path passes the server's error response into the AuthResult, as its
                // fourth argument.
                OttoUtil.postAuthResult(ApplyCertUtil.buildAuthResult(cardType, cardID, null, baseErrorResponse));
            }

            @Override
            public void dismissDialog() {
                dismissLoading();
                // Dismissing the loading dialog also closes this screen.
                finish();
            }
        };
        // service is not declared in this class; the request goes out with the card ID read before
        // the loading dialog, and the five callbacks above handle what comes back.
        service.entityAuthentication(request, cardID, callBack);
    }

    private void requestSuccess() {
    }

    private void requestFail() {
        // The toast appears only when the server answers with a failure; exceptions go through
        // showRequestError instead.
        ModuleToast.show(this, R.string.identify_failed);
    }

    private void requestError() {
        showRequestError();
    }

    private CompareCardInfoAndFaceInfoRequest buildRequest() {
        CompareCardInfoAndFaceInfoRequest request = new CompareCardInfoAndFaceInfoRequest();
        //构建chip 对象
        ChipInfo chip = new ChipInfo();
        // IMEI and IMSI come from the device wrapper singleton, while the phone number is read
        // from saved preferences.
        DeviceWrapper deviceWrapper = DeviceWrapper.getInstance();
        // The device type is sent as the decimal string of the converted value.
        chip.setCardType("" + Util.convertCardType(cardType.getType()));
        chip.setImei(deviceWrapper.getIMEI());
        chip.setImsi(DeviceWrapper.getInstance().getIMSI());
        chip.setPhone(ShareperencesUtil.getPhoneNum(this));

        request.setIdCardInfo(info);
        request.setChipInfo(chip);
        request.setFaceImg(face);
        // The CA algorithm comes from the app-wide config singleton rather than from the chosen
        // device.
        request.setCaAlg(AppConfig.getInstance().getCaAlg());
        ModuleLog.e("实体认证请求参数："+request.toString());
        return request;
    }

}
