/*
 * Lets the user choose how identity-card data is captured (NFC reading, OCR scanning or manual
 * entry) and routes to the screen for the vendor set in server settings. onCreate reads card type,
 * number, phone and face image from the intent, and init shows only the options the configured
 * procedure allows. The Baidu OCR path runs two camera captures, front then back, through
 * onActivityResult and recIDCard, holding front-side fields in instance fields until the back
 * result is broadcast. Other vendors report results as Otto events whose handlers fill idCardInfo
 * and call next, which requests the missing side or opens the result screen once both sides are
 * present.
 */
package ocr.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.baidu.aip.fp.utils.FileUtil;
import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;
import com.baidu.ocr.ui.camera.CameraActivity;
import com.squareup.otto.Subscribe;
import com.ralvalor.a3rdplugin.demo.OCRCompany;
import com.ralvalor.a3rdplugin.demo.activity.ANRONGOCRActivity;
import com.ralvalor.a3rdplugin.demo.event.IDCardHeadResult;
import com.ralvalor.a3rdplugin.demo.event.IDCardTailResult;
import com.ralvalor.a3rdplugin.demo.event.OCREvent;
import com.ralvalor.a3rdplugin.demo.event.XDJAIDTailResult;
import com.ralvalor.a3rdplugin.demo.ocr.XDJAOCR;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.safeclient.certcreation.AppConfig;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.activity.BaseActivity;
import com.ralvalor.safeclient.certcreation.activity.BasicInfoActivity;
import com.ralvalor.safeclient.certcreation.event.ChooseBindwayEvent;
import com.ralvalor.safeclient.certcreation.event.ClearIDEvent;
import com.ralvalor.safeclient.certcreation.event.FinishActivity;
import com.ralvalor.safeclient.certcreation.event.FinishChooseEvent;
import com.ralvalor.safeclient.certcreation.event.SpecificActivity;
import com.ralvalor.safeclient.certcreation.util.DialogUtil;
import com.ralvalor.safeclient.certcreation.util.IntentUtil;
import com.ralvalor.safeclient.certcreation.util.ModuleToast;

import java.io.File;

import ocr.bean.IDCardInfo;

@Route(path = "/cert/choose_bind_way", name = "选择身份认证方式")
public class ChooseBindWayActivity
        extends BaseActivity
{
    /**
     * procedure and ocrCompany are read once when the instance is built; doIdentify re-reads the
     * vendor from AppConfig instead of using this cached copy.
     */
    private String procedure = AppConfig.getInstance().getServerSettingConfig().getProcedure();
    private String ocrCompany = AppConfig.getInstance().getServerSettingConfig().getOcrCompany();

    /**
     * Filled by ARouter.inject in onCreate from the "containerNum" extra; an int field defaults to
     * 0 before injection.
     */
    @Autowired(name = "containerNum")
    public int containerNum;

    @Override
    protected boolean hasActionBar() {
        return true;
    }


    @Override
    protected int getToolbarType() {
        return 0;
    }

    @Override
    protected int getTitleRes() {
        return R.string.cert_creation_choose_way;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_idenfity_way);

        // Must run before anything reads containerNum or faceImg, because those fields are
        // injected here.
        ARouter.getInstance().inject(this);

        cardType = IntentUtil.getCardType(getIntent());
        cardNo = IntentUtil.getCardNum(getIntent());
        phone = IntentUtil.getPhone(getIntent());

        onBindView();
        // With the procedure string that excludes NFC, the chooser is skipped and manual entry
        // opens directly; gotoBasicInfoActivity calls finish, but init below still runs on this
        // instance.
        if (AppConfig.getInstance().getServerSettingConfig().getProcedure().
                equals("标准流程（无NFC）")) {
            gotoBasicInfoActivity();
        }
        init();
        registerReceiver(baiduResult, new IntentFilter("com.ralvalor.baidu_ocr"));
    }

    /** The Baidu card, both sides, as recIDCard broadcasts it: filled as the other vendors' sides are. */
    private final BroadcastReceiver baiduResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            handleIDCardHeadResult(new IDCardHeadResult(i.getStringExtra("name"), i.getStringExtra("sex"),
                    i.getStringExtra("birthDay"), i.getStringExtra("nation"), i.getStringExtra("address"), i.getStringExtra("idNum")));
            handleIDCardTailResult(new IDCardTailResult(i.getStringExtra("issue"), i.getStringExtra("validDate")));
        }
    };

    @Override
    protected void onDestroy() {
        unregisterReceiver(baiduResult);
        super.onDestroy();
    }

    @Subscribe
    public void handleSpecificActivity(SpecificActivity activity){
        // Finishes only when the event's tag equals this class's fully qualified name, so a posted
        // event can close this one screen type.
        if (this.getClass().getName().equals(activity.getTag())) {
            this.finish();
        }
    }

    private void init() {
        final RelativeLayout iv_nfc = findViewById(R.id.layout_nfc);
        final RelativeLayout iv_ocr = findViewById(R.id.layout_ocr);
        RelativeLayout iv_manual_input = findViewById(R.id.layout_manual_input);
        final TextView ocr2nfc = findViewById(R.id.ocr2nfc);

        iv_nfc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNFC();
            }
        });
        iv_ocr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoOCR();
            }
        });
        iv_manual_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoBasicInfoActivity();
            }
        });

        // All three options start hidden and the checks below re-show them; e.g. with the no-OCR
        // procedure OCR stays hidden while NFC and manual entry show, and with the no-NFC
        // procedure only OCR shows.
        iv_ocr.setVisibility(View.GONE);
        iv_nfc.setVisibility(View.GONE);
        iv_manual_input.setVisibility(View.GONE);

        if (!procedure.equals("标准流程（无OCR）")) {
            iv_ocr.setVisibility(View.VISIBLE);
        }
        if (!procedure.equals("标准流程（无NFC）")) {
            iv_nfc.setVisibility(View.VISIBLE);
        }
        if (AppConfig.getInstance().getServerSettingConfig().getProcedure().
                equals("标准流程（无OCR）")) {
            iv_manual_input.setVisibility(View.VISIBLE);
        }

        // Without an NFC vendor (nfcCompany 2) the NFC entry goes too. The toggle swaps the NFC and
        // OCR entries; it is hidden when only one of them exists.
        if (AppConfig.getInstance().getNfcCompany() == 2) {
            iv_nfc.setVisibility(View.GONE);
        }
        if (AppConfig.getInstance().getOcrCompany() == 3 || AppConfig.getInstance().getNfcCompany() == 2) {
            ocr2nfc.setVisibility(View.GONE);
        }
        ocr2nfc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (read_card_way == NFC_STYLE) {
                    read_card_way = OCR_STYLE;
                    iv_nfc.setVisibility(View.GONE);
                    iv_ocr.setVisibility(View.VISIBLE);
                } else {
                    read_card_way = NFC_STYLE;
                    iv_ocr.setVisibility(View.GONE);
                    iv_nfc.setVisibility(View.VISIBLE);
                }
            }
        });

        // Starts the Baidu token fetch early so a token is likely ready when OCR is tapped;
        // baiduOCR restarts the fetch if it is not.
        if (ocrCompany.equals("百度")) {
            initBaiduOCRSDK();
        }
    }

    /**
     * Forwards card type, number and phone from the incoming intent plus faceImg and containerNum,
     * then finishes so back navigation skips this chooser.
     */
    private void gotoBasicInfoActivity() {
        Intent intent = new Intent(this, BasicInfoActivity.class);
        intent = IntentUtil.putInfo(intent, cardType, cardNo);
        intent = IntentUtil.putPhone(intent, phone);
        Bundle others = new Bundle();
        others.putString("faceImg", faceImg);
        others.putInt("containerNum", containerNum);
        intent.putExtras(others);
        startActivity(intent);
        finish();
    }
    private void gotoOCR() {
        doIdentify(false);
    }

    private final int NFC_STYLE = 1;
    private final int OCR_STYLE = 2;

    private int read_card_way = NFC_STYLE;

    @Autowired(name = "faceImg")
    public String faceImg = "";
    /**
     * Reads faceImg straight from the extras, overriding what injection set, and keeps the empty
     * default when the key is absent.
     */
    private void onBindView(){
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("faceImg")) {
            faceImg = bundle.getString("faceImg");
        }
    }
    private void gotoNFC() {
        doIdentify(true);
    }

    /**
     * Dispatches on a vendor string read fresh from config; a vendor matching no case falls
     * through both switches and nothing happens. The NFC broadcast branch passes only faceImg, not
     * containerNum.
     */
    @SuppressLint("StringFormatMatches")
    private void doIdentify(boolean isNFC) {

        if (isNFC) { //NFC 通知
            String nfcCompany = AppConfig.getInstance().getServerSettingConfig().getNfcCompany();
            switch (nfcCompany) {
                case "信大捷安":
                    Intent intentXdja = new Intent(this, XDJANFCActivity.class);
                    Bundle othersXdja = new Bundle();
                    othersXdja.putString("faceImg", faceImg);
                    othersXdja.putInt("containerNum", containerNum);
                    intentXdja.putExtras(othersXdja);
                    startActivity(intentXdja);
                    break;
                case "亿数":
                    Intent intent = new Intent("com.ralvalor.yishunfc");
                    intent.setPackage(getPackageName());
                    Bundle bundle = new Bundle();
                    bundle.putString("faceImg", faceImg);
                    intent.putExtras(bundle);
                    sendBroadcast(intent);
                    break;
            }
        } else { //OCR 通知
                String ocrCompany = AppConfig.getInstance().getServerSettingConfig().getOcrCompany();
                switch (ocrCompany) {
                    case "信大捷安":
                        // When the XDJAOCR app is missing it is copied for installation instead of
                        // scanning, so the user has to tap again afterwards.
                        if (!XDJAOCR.isInstall(context)) {
                            XDJAOCR.copyXDJAOCRAPK(context);
                        } else {
                            OCRCompany.XDJA(this, 0);
                        }
                        break;
                    case "安荣":
                        // Two checks run before scanning: the package must be installed, then
                        // isVersionOK must pass. Either failure shows a dialog whose confirm opens
                        // the app store, then returns; "1.8" is only shown in the message, the
                        // real test lives in isVersionOK.
                        if (!ANRONGOCRActivity.isApplicationInstalled(context, "com.anrongtec.ocr")) {
                            showAnrongDialog(getString(R.string.not_install_anrong_ocr));
                            return;
                        }
                        if (!ANRONGOCRActivity.isVersionOK(context)) {
                            String targetVersion = "1.8";
                            String currentVersion = ANRONGOCRActivity.getVersion(context, "com.anrongtec.ocr");
                            showAnrongDialog(String.format(getString(R.string.wrong_ocr_version_1), targetVersion, currentVersion));
                            return;
                        }
                        OCRCompany.ANRONG(this, 1);
                        break;
                    case "百度":
                        baiduOCR();
                        break;
                    case "云从":
                        // This vendor's flow is reached by route path with faceImg and
                        // containerNum as extras; everything after that is handled by the target
                        // screen.
                        ARouter.getInstance()
                                .build("/cert/yuncong_ocr")
                                .withString("faceImg", faceImg)
                                .withInt("containerNum", containerNum)
                                .navigation(context);
                        break;

                }
        }
    }

    @Subscribe
    public void handleOCREvent(OCREvent event) {
        if ((Object) event instanceof XDJAOCR) {
            XDJAOCR.install(this, true);
        }
    }
    private void baiduOCR(){

        // Scanning needs a non-empty access token; without one the fetch is restarted and the user
        // is asked to retry, so a first tap can do nothing but show the toast.
        AccessToken accessToken = OCR.getInstance().getAccessToken();
        if (accessToken == null
                || TextUtils.isEmpty(accessToken.getAccessToken())){

            initBaiduOCRSDK();
            Toast.makeText(this, "OCR token 正在拉取，请稍后再试 ", Toast.LENGTH_SHORT).show();

        }else{

            // Opens the SDK camera for the front side; the back capture reuses this output path
            // and request code, and onActivityResult tells them apart by the contentType extra the
            // camera returns.
            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("outputFilePath",
                    FileUtil.getSaveFile(getApplication()).getAbsolutePath());
            intent.putExtra("contentType",
                    "IDCardFront");
            intent.putExtra("nativeToken",
                    OCR.getInstance().getLicense());
            intent.putExtra("nativeEnable",
                    true);
            startActivityForResult(intent, REQUEST_CODE_CAMERA);

        }
    }

    /**
     * Shared by both the front and back captures.
     */
    private static final int REQUEST_CODE_CAMERA = 102;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures or results without data are ignored. The image path is recomputed
        // from FileUtil rather than read from the result, which works because both launches write
        // to that same path.
        if (requestCode == REQUEST_CODE_CAMERA &&
                resultCode == Activity.RESULT_OK &&
                null != data) {
            String contentType = data.getStringExtra("contentType");
            String savePath = FileUtil.getSaveFile(getApplicationContext()).getAbsolutePath();
            if (!TextUtils.isEmpty(contentType)) {
                if ("IDCardFront".equals(contentType)) {
                    recIDCard("front", savePath);
                } else if ("IDCardBack".equals(contentType)) {
                    recIDCard("back", savePath);
                }
            }
        }
    }

    /**
     * Front-side fields kept between the front and back recognitions; they are set only when a
     * front result arrives, so a back broadcast sends nulls if the front step never completed.
     */
    private String name;
    private String sex;
    private String birthDay;
    private String nation;
    private String address;
    private String idNum;

    /**
     * The SDK callback arrives asynchronously. A front result stores six fields and opens the back
     * camera; a back result combines them with issue authority and expiry date into a broadcast.
     * The image file is deleted as soon as any non-null result comes back, before the next capture
     * writes to the same path.
     */
    private void recIDCard(final String idCardSide, final String filePath){
        IDCardParams param = new IDCardParams();
        param.setImageFile(new File(filePath));
        param.setIdCardSide(idCardSide);
        param.setDetectDirection(true);

        OCR.getInstance().recognizeIDCard(param, new OnResultListener<IDCardResult>() {
            @Override
            public void onResult(IDCardResult result) {
                if (result!=null){
                    Log.d("idcard",filePath);
                    File file = new File(filePath);
                    file.delete();
                    if (idCardSide.equals("front")){

                        name = result.getName().getWords();
                        sex = result.getGender().getWords();
                        birthDay = result.getBirthday().getWords();
                        nation = result.getEthnic().getWords();
                        address = result.getAddress().getWords();
                        idNum = result.getIdNumber().getWords();

                        toBackSide();

                    }else if (idCardSide.equals("back")){

                        Intent intent = new Intent();
                        intent.putExtra("name", name);
                        intent.putExtra("sex", sex);
                        intent.putExtra("birthDay", birthDay);
                        intent.putExtra("nation", nation);
                        intent.putExtra("address", address);
                        intent.putExtra("idNum", idNum);
                        intent.putExtra("issue", result.getIssueAuthority().getWords());
                        intent.putExtra("validDate", result.getExpiryDate().getWords());

                        intent.setAction("com.ralvalor.baidu_ocr");
                        // setPackage limits delivery to receivers inside this app; filePath is
                        // still sent although that file was deleted above.
                        intent.setPackage(getPackageName());
                        intent.putExtra("filePath", filePath);
                        Bundle other = new Bundle();
                        other.putString("faceImg", faceImg);
                        intent.putExtras(other);
                        sendBroadcast(intent);

                    }

                }
            }

            @Override
            public void onError(OCRError error) {
                // The toast is posted through runOnUiThread because the callback is not assumed
                // to be on the UI thread; any error other than the network one means no card was read.
                final int text = error.getErrorCode() == 283504 ? R.string.cert_creation_network_err : R.string.nfc_no_card;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ModuleToast.show(context, text);
                    }
                });

            }
        });
    }

    /**
     * Same token guard as baiduOCR. If the token is missing here the front fields stay stored, but
     * tapping OCR again restarts at the front capture.
     */
    private void toBackSide(){


        AccessToken accessToken = OCR.getInstance().getAccessToken();
        if (accessToken == null
                || TextUtils.isEmpty(accessToken.getAccessToken())){

            initBaiduOCRSDK();
            Toast.makeText(this, "OCR token 正在拉取，请稍后再试 ", Toast.LENGTH_SHORT).show();

        }else{

            Intent intent = new Intent(this, CameraActivity.class);
            intent.putExtra("outputFilePath",
                    FileUtil.getSaveFile(getApplication()).getAbsolutePath());
            intent.putExtra("contentType",
                    "IDCardBack");
            intent.putExtra("nativeToken",
                    OCR.getInstance().getLicense());
            intent.putExtra("nativeEnable",
                    true);
            startActivityForResult(intent, REQUEST_CODE_CAMERA);

        }
    }

    /**
     * Asynchronous; the SDK keeps the token itself, so the callback's value is discarded and
     * callers check OCR.getInstance().getAccessToken() instead.
     */
    private void initBaiduOCRSDK(){
        OCR.getInstance().initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken result) {
                result.getAccessToken();
            }

            @Override
            public void onError(OCRError error) {
                if (error.getErrorCode() == 283504){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ModuleToast.show(context, R.string.cert_creation_network_err);
                        }
                    });
                }
            }
        }, getApplicationContext());
    }

    private void showAnrongDialog(String text) {
        // The dialog's confirm action sends the user to the store to get the missing or outdated
        // app.
        DialogUtil.install(this, text, new DialogUtil.DialogInterface() {
            @Override
            public void onSuccess(Object... objects) {
                ANRONGOCRActivity.goToAppStore(context);
            }
        });
    }
    /**
     * Packs the same two extras that onCreate injects and onBindView reads; callers needing card
     * type, number or phone must add them separately through IntentUtil.
     */
    public static Intent buildIntent(Context context, int containerNum, String faceImg) {
        Intent intent = new Intent(context, ChooseBindWayActivity.class);
        Bundle others = new Bundle();
        others.putString("faceImg", faceImg);
        others.putInt("containerNum", containerNum);
        intent.putExtras(others);
        return intent;
    }

    public static Intent buildIntent(Context context, String faceImg) {
        Intent intent = new Intent(context, ChooseBindWayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("faceImg", faceImg);
        intent.putExtras(bundle);
        return intent;
    }

    private CryptoDevType cardType;
    private String cardNo;
    private String phone;
    /**
     * Collects both card sides from event-driven vendors; next checks the name for the front side
     * and the issue office for the back to decide what is still missing. handleClearID replaces it
     * with an empty instance.
     */
    private IDCardInfo idCardInfo = new IDCardInfo();

    @Override
    protected boolean isDialogCancelable() {
        return false;
    }

    @Subscribe
    public void handleIDCardHeadResult(IDCardHeadResult result) {
        if (idCardInfo == null) {
            idCardInfo = new IDCardInfo();
        }
        idCardInfo.setName(result.getXm());
        // "男" maps to 1 and any other string to 2; the photo is stored as an empty string.
        idCardInfo.setSex(result.getXb().equals("男") ? 1 : 2);
        idCardInfo.setBirthDate(result.getCsrq());
        idCardInfo.setNation(result.getMz());
        idCardInfo.setAddr(result.getCsdz());
        idCardInfo.setIdNum(result.getSfzh());
        idCardInfo.setPhoto("");
        next();
    }

    @Subscribe
    public void handleIDCardTailResult(IDCardTailResult result) {
        // Sets only back-side fields; next then decides from which fields are filled whether
        // another side is needed.
        idCardInfo.setIssueOffice(result.getDepartment());
        idCardInfo.setValidDate(result.getValidDate());
        next();
    }

    @Subscribe
    public void handleXDJAIDTailResult(XDJAIDTailResult result) {
        idCardInfo.setIssueOffice(result.getQfjg());
        String value = result.getYxqx();
        // The validity string is normalised through formatValidDate before it is stored.
        value = XDJAOCR.formatValidDate(value);
        //处理前后无先，若后先于前，先处理前，不为空处理后
        if (idCardInfo == null) {
            idCardInfo = new IDCardInfo();
        }
        idCardInfo.setValidDate(value);

        // A name already present means both sides are filled, so next can forward; otherwise the
        // front scan is requested again after 3 seconds.
        if (!TextUtils.isEmpty(idCardInfo.getName())) {
            next();
        } else {
            // 正反面获取过程失败，重新获取，【目前只给正面操作】
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    OCRCompany.XDJA(ChooseBindWayActivity.this, 0);
                }
            }, 3000);
        }
    }

    @Override
    public void next() {
        // Nothing proceeds without a face image. Example with OCRCompany.ANRONG: empty name gives
        // scan(1); after a head result the issue office is still empty, giving scan(2); after a
        // tail result both are set and AnrongOCRIDActivity opens. In the XDJAOCR branch an empty
        // issue office requests side 1 after 3 seconds.
        if (TextUtils.isEmpty(faceImg)) {
            return;
        }
        if (idCardInfo == null) {
            return;
        }
        if (TextUtils.isEmpty(idCardInfo.getName()) && ocrCompany.equals("安荣")) {
            scan(1); //正面
            return;
        }
        if (TextUtils.isEmpty(idCardInfo.getIssueOffice())) {    //安荣时，验证完正面，需要请求后面
            if (ocrCompany.equals("安荣")) {
                scan(2);    //反面
            } else if (ocrCompany.equals("信大捷安")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OCRCompany.XDJA(ChooseBindWayActivity.this, 1);
                    }
                }, 3000);
            }
            return;
        }
        // Anrong has its own result screen, XDJA's serves Baidu too; the OCRCompany.ANRONG bundle
        // carries no containerNum.
        if (ocrCompany.equals("安荣")) {
            Bundle othersBundle = new Bundle();
            othersBundle.putString("faceImg", faceImg);
            othersBundle.putParcelable("identify_info", idCardInfo);
            Intent intent = new Intent(this, AnrongOCRIDActivity.class);
            intent.putExtras(othersBundle);
            startActivity(intent);
        } else if (ocrCompany.equals("信大捷安") || ocrCompany.equals("百度")) {
            Bundle othersBundle = new Bundle();
            othersBundle.putString("faceImg", faceImg);
            othersBundle.putParcelable("identify_info", idCardInfo);
            Intent intent = new Intent(this, XDJAOCRIDCardActivity.class);
            othersBundle.putInt("containerNum", containerNum);
            intent.putExtras(othersBundle);
            startActivity(intent);
        }
    }

    /**
     * Shows a loading indicator for 2 seconds, then launches the vendor scan for the given side (1
     * front, 2 back); new Handler() binds to the calling thread's looper, so this must be called
     * on the main thread.
     */
    private void scan(int side) {  //重新扫
        showLoading();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                OCRCompany.ANRONG(context, side);
            }
        }, 2000);   //请求后等待
    }

    @Subscribe
    public void handleClearID(ClearIDEvent event) {
        // Drops collected data so the next scan sequence starts from empty fields.
        idCardInfo = null;
        idCardInfo = new IDCardInfo();
    }

    @Override
    protected boolean isOCRActivity() {
        return true;
    }

    /**
     * Three separate bus events all simply close this screen.
     */
    @Subscribe
    public void handleChooseBindway(ChooseBindwayEvent event) {
        finish();
    }

    @Subscribe
    public void handleFinishActivity(FinishActivity event) {
        finish();
    }
    @Subscribe
    public void handleFinishChooseEvent(FinishChooseEvent event) {
        finish();
    }
}
