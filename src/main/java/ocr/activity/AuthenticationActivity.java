/*
 * Shows the recognised name and ID number. When the next button is pressed, it sends the ID card
 * data, face image, device chip data and signing algorithm in one entity-authentication request,
 * keyed by the card ID of the saved device type. A successful answer saves the ID number and
 * reports the built result to the static OcrResultManager listener and the bus. It then either
 * warns of an automatic-verification mismatch or finishes the identification screens. A failure
 * answer is reported to the listener and opens the failure route.
 */
package ocr.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.safeclient.certcreation.AppConfig;
import com.ralvalor.safeclient.certcreation.HttpResponseCallBack;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.activity.BaseActivity;
import com.ralvalor.safeclient.certcreation.bean.ChipInfo;
import com.ralvalor.safeclient.certcreation.bean.request.CompareCardInfoAndFaceInfoRequest;
import com.ralvalor.safeclient.certcreation.bean.response.BaseErrorResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CommonResponse;
import com.ralvalor.safeclient.certcreation.bean.response.CompareResult;
import com.ralvalor.safeclient.certcreation.bean.result.AuthResult;
import com.ralvalor.safeclient.certcreation.device.DeviceWrapper;
import com.ralvalor.safeclient.certcreation.util.ApplyCertUtil;
import com.ralvalor.safeclient.certcreation.util.ModuleToast;
import com.ralvalor.safeclient.certcreation.util.OttoUtil;
import com.ralvalor.safeclient.certcreation.util.ShareperencesUtil;
import com.ralvalor.safeclient.certcreation.util.TypeUtil;
import com.ralvalor.safeclient.certcreation.util.Util;
import com.ralvalor.util.ActivityController;

import java.io.IOException;

import ocr.OcrResultManager;
import ocr.bean.IDCardInfo;
import okhttp3.Call;

/**
 * Entity authentication: submits the face image ("faceImg") and the ID card ("IDCardInfo") with the chip's data;
 * the answer goes to the list item (AuthResult) and closes the identification screens, a refusal opens the failure screen.
 */
public class AuthenticationActivity extends BaseActivity {
    private IDCardInfo info;
    private String faceImg;
    private CryptoDevType cardType;
    private String cardID;

    @Override
    protected int getTitleRes() {
        return R.string.authentication_title;
    }

    @Override
    protected boolean isOCRActivity() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_result);
        // The extras are read here, and info must be present because its name and number are shown
        // immediately.
        info = getIntent().getParcelableExtra("IDCardInfo");
        faceImg = getIntent().getStringExtra("faceImg");
        // cardType and cardID are fixed when the screen opens, so the request, the saved ID number
        // and the built result all use the device type chosen at that moment.
        cardType = TypeUtil.formatType(ShareperencesUtil.getCurrentDevType(this));
        cardID = DeviceWrapper.getInstance().getCardID(cardType);
        ((TextView) findViewById(R.id.tv_name)).setText(info.getName());
        ((TextView) findViewById(R.id.tv_id_num)).setText(info.getIdNum());
        findViewById(R.id.btn_next).setOnClickListener(v -> submit());
    }

    private void submit() {
        ChipInfo chip = new ChipInfo();
        // The converted card type number is sent as text by concatenating it with an empty string.
        chip.setCardType("" + Util.convertCardType(cardType.getType()));
        chip.setImei(DeviceWrapper.getInstance().getIMEI());
        chip.setImsi(DeviceWrapper.getInstance().getIMSI());
        chip.setPhone(ShareperencesUtil.getPhoneNum(this));
        CompareCardInfoAndFaceInfoRequest request = new CompareCardInfoAndFaceInfoRequest();
        request.setIdCardInfo(info);
        request.setChipInfo(chip);
        request.setFaceImg(faceImg);
        request.setCaAlg(AppConfig.getInstance().getCaAlg());
        // The loading indicator shown here is cleared when the callback's dismissDialog runs.
        showLoading();
        service.entityAuthentication(request, cardID, new HttpResponseCallBack<CommonResponse>() {
            @Override
            public void onOtherException(Exception e) {
                // Exceptions that are not IO failures are shown as a card device error.
                ModuleToast.show(context, R.string.card_device_error);
            }

            @Override
            public void onIoExceptionFailure(Call call, IOException e) {
                showRequestError();
            }

            @Override
            public void onSuccessfulResponse(Call call, CommonResponse response) {
                // Saves the ID number under cardType.getType() before the result is reported.
                ShareperencesUtil.saveIDCardNo(context, cardType.getType(), info.getIdNum());
                AuthResult result = ApplyCertUtil.buildAuthResult(cardType, cardID, response, null);
                // The static listener is optional; when none is set, the result still goes out on
                // the bus.
                if (OcrResultManager.resultListener != null) {
                    OcrResultManager.resultListener.onResult(result.getResult());
                }
                OttoUtil.postAuthResult(result);
                // On AUTO_VERIFY_NOT_MATCH, the identification screens stay open and only a toast
                // is shown. Any other successful result finishes every screen registered with
                // ActivityController.
                if (ApplyCertUtil.AUTO_VERIFY_NOT_MATCH.equals(response.getResult())) {
                    ModuleToast.show(context, R.string.auto_verify_not_match);
                } else {
                    ActivityController.getInstance().finishOcrActivities();
                }
            }

            @Override
            public void onFailResponse(Call call, BaseErrorResponse error) {
                // Here buildAuthResult gets a null response and the error, the reverse of the
                // success path. The resulting CompareResult goes to the listener and to the
                // failure screen, together with the card type.
                CompareResult result = ApplyCertUtil.buildAuthResult(cardType, cardID, null, error).getResult();
                if (OcrResultManager.resultListener != null) {
                    OcrResultManager.resultListener.onResult(result);
                }
                ARouter.getInstance().build("/cert/auth_fail").withSerializable("result", result)
                        .withSerializable("devType", cardType).navigation(context);
            }

            @Override
            public void dismissDialog() {
                dismissLoading();
            }
        });
    }
}
