/*
 * Runs one certificate application. It reads the current device type and card ID, builds a request
 * from stored identity data and cached photos, and sends it through CertService. The caller's
 * WhatHappen implementation receives the dialog, error and result callbacks. Exception and success
 * outcomes are also broadcast as an AuthResult through OttoUtil. handleSuccessResult maps the
 * server's result code to navigation events or a toast.
 */
package com.ralvalor.safeclient.certcreation.util;

import android.content.Context;
import android.text.TextUtils;

import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.safeclient.certcreation.AppConfig;
import com.ralvalor.safeclient.certcreation.HttpResponseCallBack;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.Selfie;
import com.ralvalor.safeclient.certcreation.activity.SelfieActivity;
import com.ralvalor.safeclient.certcreation.bean.request.IDCard;
import com.ralvalor.safeclient.certcreation.bean.request.SimpleChipInfo;
import com.ralvalor.safeclient.certcreation.bean.request.VerifyInfoSelfieRequest;
import com.ralvalor.safeclient.certcreation.bean.response.BaseErrorResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CommonResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CompareResult;
import com.ralvalor.safeclient.certcreation.bean.result.AuthResult;
import com.ralvalor.safeclient.certcreation.cache.ImageCache;
import com.ralvalor.safeclient.certcreation.device.DeviceWrapper;
import com.ralvalor.safeclient.certcreation.event.SpecificActivity;
import com.ralvalor.safeclient.certcreation.service.CertService;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;

/**
 * Description  申请证书逻辑
 */
public class ApplyCertUtil {

    /**
     * Result codes compared with CommonResponse.getResult in handleSuccessResult; WAIT and SUCCESS
     * lead to the same events there.
     */
    public static final String WAIT = "0";
    public static final String SUCCESS = "1";
    public static final String AUTO_VERIFY_NOT_MATCH = "2";

    /**
     * The dialog is shown first and is closed on two paths: the early return when no card ID is
     * found, or the callback's dismissDialog.
     */
    public static void start(Context context, final WhatHappen happen) {

        happen.showDialog();

        // The stored integer type is turned into a CryptoDevType; it is final so the anonymous
        // callback below can capture it.
        final CryptoDevType cardType = TypeUtil.formatType(ShareperencesUtil.getCurrentDevType(context));
        String cardNo = DeviceWrapper.getInstance().getCardID(cardType);
        // A null or empty card ID stops here, so no request is sent and no AuthResult is posted.
        if (TextUtils.isEmpty(cardNo)) {
            happen.cancelDialog();
            ModuleToast.show(context, R.string.card_device_error);
            return;
        }

        // ID number and sex are read per device type, while name and phone are read without a type
        // key.
        VerifyInfoSelfieRequest request = buildRequest(
                ShareperencesUtil.getIDCardNo(context, cardType.getType()),
                ShareperencesUtil.getName(context),
                ShareperencesUtil.getPhoneNum(context),
                ShareperencesUtil.getSex(context, cardType.getType()),
                cardType);
        new CertService().applyAuthentication(
                request,
                cardNo,
                new HttpResponseCallBack<CommonResponse>() {

                    @Override
                    public void onOtherException(Exception e) {
                        e.printStackTrace();
                        happen.IOError();

                        // With neither a response nor an error, buildAuthResult produces success
                        // false with empty result, message and error code.
                        OttoUtil.postAuthResult(buildAuthResult(cardType, cardNo, null, null));
                    }

                    @Override
                    public void onIoExceptionFailure(Call call, IOException e) {
                        happen.IOError();

                        OttoUtil.postAuthResult(buildAuthResult(cardType, cardNo, null, null));
                    }

                    @Override
                    public void onSuccessfulResponse(Call call, CommonResponse response) {
                        // The AuthResult is posted before the caller handles the response.
                        OttoUtil.postAuthResult(buildAuthResult(cardType, cardNo, response, null));

                        happen.handleResult(response);
                    }

                    @Override
                    public void onFailResponse(Call call, BaseErrorResponse baseErrorResponse) {
                        // Server error responses go only to the caller; this path posts no
                        // AuthResult.
                        happen.handleError(baseErrorResponse);
                    }

                    @Override
                    public void dismissDialog() {
                        happen.cancelDialog();
                    }

                }
        );
    }

    /**
     * 响应构建AuthResult
     *
     * @param response
     * @return
     */
    public static AuthResult buildAuthResult(CryptoDevType cardType, String cardNo,
                                             CommonResponse response, BaseErrorResponse baseErrorResponse) {
        CompareResult compareResult = new CompareResult();
        // If both a response and an error response are passed, the error response is used.
        if(response == null && baseErrorResponse == null){
            compareResult.setResult("");
            compareResult.setMessage("");
            compareResult.setErrCode("");
            compareResult.setSuccess(false);
        }else{
            if(baseErrorResponse != null){
                // The error code fills both result and errCode. The message is copied only when
                // non-empty, otherwise it is left unset.
                compareResult.setResult(baseErrorResponse.getErrCode());
                compareResult.setErrCode(baseErrorResponse.getErrCode());
                if(!TextUtils.isEmpty(baseErrorResponse.getMessage())){
                    compareResult.setMessage(baseErrorResponse.getMessage());
                }
                compareResult.setSuccess(false);
            }else{
                compareResult.setResult(response.getResult());
                compareResult.setMessage(response.getMessage());
                compareResult.setSuccess(true);
            }
        }

        // The card ID is stored as the identity in every case.
        compareResult.setIdentity(cardNo);
        AuthResult authResult = new AuthResult(cardType, compareResult);
        ModuleLog.d(authResult);
        return authResult;
    }

    /**
     * Both images are read from fixed ImageCache file paths and Base64 encoded. The ID photo is
     * also URL-encoded. The selfie is stored into the ImageCache singleton as a camera selfie and
     * then read back as the face image.
     */
    public static VerifyInfoSelfieRequest buildRequest(String idCardNum, String name, String phone, int sex,
                                                       CryptoDevType cardType) {
        VerifyInfoSelfieRequest verifyInfoRequest = new VerifyInfoSelfieRequest();

        IDCard idCard = new IDCard();
        idCard.setIdNum(idCardNum);
        idCard.setName(name);
        idCard.setSex(sex);
        // The one-argument URLEncoder.encode uses the platform's default charset.
        idCard.setPhoto(URLEncoder.encode(Base64Util.fromFile(ImageCache.PATH_ID_IMG)));

        SimpleChipInfo chipInfo = new SimpleChipInfo();
        chipInfo.setPhone(phone);
        chipInfo.setCardType("" + Util.convertCardType(cardType.getType()));

        // This replaces the selfie cached in the singleton, and the next line reads the new value.
        ImageCache.getInstance().setSelfie(Selfie.CAMERA,
                Base64Util.fromFile(ImageCache.PATH_SELFIE), true);

        verifyInfoRequest.setFaceImg(ImageCache.getInstance().getSelfie());
        verifyInfoRequest.setIdCardInfo(idCard);
        verifyInfoRequest.setChipInfo(chipInfo);
        // The CA algorithm comes from the shared AppConfig instance, not from the caller.
        verifyInfoRequest.setCaAlg(AppConfig.getInstance().getCaAlg());
        return verifyInfoRequest;
    }

    public static void handleSuccessResult(Context context, CommonResponse commonResponse) {
        String result = commonResponse.getResult();

        // result must be non-null because equals is called on it. Any code other than the three
        // constants does nothing.
        if (result.equals(WAIT)) {
            // Posts an event naming SelfieActivity, then a finish-activity event.
            OttoUtil.post(new SpecificActivity(SelfieActivity.class));
            OttoUtil.postFinishActivity();
        } else if (result.equals(SUCCESS)) {
            OttoUtil.post(new SpecificActivity(SelfieActivity.class));
            OttoUtil.postFinishActivity();
        } else if (result.equals(AUTO_VERIFY_NOT_MATCH)) {
            ModuleToast.show(context, R.string.auto_verify_not_match);
        }
    }

    /**
     * Supplied by the caller of start. showDialog runs first. cancelDialog runs on the no-card
     * path or on dismissDialog. IOError runs on I/O or other exceptions. handleResult receives a
     * successful response, and handleError a server error response.
     */
    public interface WhatHappen {
        void showDialog();

        void cancelDialog();

        void IOError();

        void handleResult(CommonResponse response);

        void handleError(BaseErrorResponse baseErrorResponse);
    }
}
