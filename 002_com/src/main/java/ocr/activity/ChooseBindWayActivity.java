package ocr.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.ralvalor.a3rdplugin.demo.OCR;
import com.ralvalor.a3rdplugin.demo.activity.ANRONGOCRActivity;
import com.ralvalor.a3rdplugin.demo.event.IDCardHeadResult;
import com.ralvalor.a3rdplugin.demo.event.IDCardTailResult;
import com.ralvalor.safeclient.certcreation.AppConfig;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.activity.BaseActivity;
import com.ralvalor.safeclient.certcreation.event.ChooseBindwayEvent;
import com.ralvalor.safeclient.certcreation.event.ClearIDEvent;
import com.ralvalor.safeclient.certcreation.event.FinishChooseEvent;
import com.ralvalor.safeclient.certcreation.util.DialogUtil;

import ocr.bean.IDCardInfo;

public class ChooseBindWayActivity extends BaseActivity {

	/**
	 * 是否有标题栏
	 */
	@Override
	protected boolean hasActionBar(){
		return true;
	}

	//配置工具栏的样式
	@Override
	protected int getToolbarType() {
		return 0;
	}

	@Override
	protected int getTitleRes() {
		return R.string.choose_way;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_idenfity_way);
		init();
		onBindView();
	}

	private void init(){
		final RelativeLayout iv_ocr = (RelativeLayout) findViewById(R.id.iv_ocr);
		final RelativeLayout iv_nfc = (RelativeLayout) findViewById(R.id.iv_nfc);
		final TextView ocr2nfc = (TextView) findViewById(R.id.ocr2nfc);

		// 该OCR配置下只显示NFC读卡
		if (AppConfig.getInstance().getOcrCompany() == 3) {
			iv_ocr.setVisibility(View.GONE);
			iv_nfc.setVisibility(View.VISIBLE);
			ocr2nfc.setVisibility(View.GONE);
		}

		iv_ocr.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gotoOCR();
			}
		});

		// OCR功能有，NFC功能没有，那么就直接把NFC读卡砍掉。
		if (AppConfig.getInstance().getNfcCompany() == 2) {
			iv_nfc.setVisibility(View.GONE);
			ocr2nfc.setVisibility(View.GONE);
			iv_ocr.setVisibility(View.VISIBLE);
		}
		iv_nfc.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gotoNFC();
			}
		});
		ocr2nfc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle flips between showing the NFC and the OCR entry; the NFC entry is
				// shown first.
				if (read_card_way == NFC_STYLE) {
					read_card_way = OCR_STYLE;
					iv_nfc.setVisibility(View.GONE);
					iv_ocr.setVisibility(View.VISIBLE);
				}else {
					read_card_way = NFC_STYLE;
					iv_ocr.setVisibility(View.GONE);
					iv_nfc.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void gotoOCR(){
			doIdentify(false);
	}

	private String faceImg = "";


	private final int NFC_STYLE = 1;
	private final int OCR_STYLE = 2;

	private int read_card_way = NFC_STYLE;

	private void onBindView()
	{
		final Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("faceImg")) {
			faceImg = bundle.getString("faceImg");
		}
	}

	private void gotoNFC(){
			doIdentify(true);
	}

	private void doIdentify(boolean isNFC) {

		if (isNFC) {
			// Only NFC company 0 launches a reader; other values make the tap do nothing.
			switch (AppConfig.getInstance().getNfcCompany()) {
				case 0:
					startActivity(new Intent(this, XDJANFCActivity.class));
					break;
				default:
					break;
			}
		} else {
			switch (AppConfig.getInstance().getOcrCompany()) {
				case 0:
					OCR.XDJA(this);
					break;
				case 1:
					Intent intent = new Intent(ChooseBindWayActivity.this, OcrActivity.class);
					Bundle others = new Bundle();
					others.putString("faceImg", faceImg);
					intent.putExtras(others);
					startActivity(intent);
					break;
				case 2:
					// Stops before scanning when the OCR app is missing or outdated; the dialog
					// offers the app store.
					if (!ANRONGOCRActivity.isApplicationInstalled(context, "com.anrongtec.ocr")) {
						showAnrongDialog(getString(R.string.not_install_anrong_ocr));
						return;
					}

					if (!ANRONGOCRActivity.isVersionOK(context)) {
						// The version in the message is fixed text; isVersionOK decides the check
						// on its own.
						final String targetVersion = "1.8";
						final String currentVersion = ANRONGOCRActivity.getVersion(context, "com.anrongtec.ocr");
						showAnrongDialog(String.format(getString(R.string.wrong_ocr_version_1), targetVersion, currentVersion));
						return;
					}

					OCR.ANRONG(this, 1);
					break;
				default:
					break;
			}
		}
	}

	private void showAnrongDialog(String text) {
		DialogUtil.install(this, text, new DialogUtil.DialogInterface() {
			@Override
			public void onSuccess(Object... objects) {
				ANRONGOCRActivity.goToAppStore(context);
			}
		});
	}

	public static Intent buildIntent(Context context, String faceImg) {
		Intent intent = new Intent(context, ChooseBindWayActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("faceImg", faceImg);
		intent.putExtras(bundle);
		return intent;
	}

	private IDCardInfo idCardInfo = new IDCardInfo();

	@Override
	protected boolean setDialogCancelable() {
		return false;
	}

	@Subscribe
	public void handleIDCardHeadResult(IDCardHeadResult result){
		idCardInfo.setName(result.getXm());
		// Any value other than "男" maps to 2; a null value throws.
		idCardInfo.setSex(result.getXb().equals("男") ? 1 : 2);  //默认是女
		idCardInfo.setBirthDate(result.getCsrq());
		idCardInfo.setNation(result.getMz());
		idCardInfo.setAddr(result.getCsdz());
		idCardInfo.setIdNum(result.getSfzh());
		idCardInfo.setPhoto("");
		// Each side's result calls next, which asks for whichever side is still missing.
		next();
	}

	@Subscribe
	public void handleIDCardTailResult(IDCardTailResult result){
		idCardInfo.setIssueOffice(result.getDepartment());
		idCardInfo.setValidDate(result.getValidDate());
		next();
	}

	@Subscribe
	public void handleFinishChooseEvent(FinishChooseEvent event){
		finish();
	}

	/**
	 * Side 1 is requested when the name is missing, side 2 when the issuing office is missing; the
	 * scanner starts after a 2000 ms loading pause.
	 */
	private void scan(final int side){
		showLoading();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissLoading();
				OCR.ANRONG(context, side);
			}
		}, 2000l);
	}

	@Override
	public void next() {
		// faceImg comes only from the launching intent; without it no scan or hand-off happens.
		if(TextUtils.isEmpty(faceImg) || idCardInfo == null) {
			return;
		}

		if (TextUtils.isEmpty(idCardInfo.getName())) {
			scan(1);
			return;
		}

		if (TextUtils.isEmpty(idCardInfo.getIssueOffice())) {
			scan(2);
			return;
		}

		// Reached only when both sides are filled; the card travels under "identify_info".
		Bundle bundle = new Bundle();
		bundle.putString("faceImg", faceImg);
		bundle.putParcelable("identify_info", idCardInfo);

		Intent intent = new Intent(this, AnrongOCRIDActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Subscribe
	public void handleClearID(ClearIDEvent clearIDEvent) {
		// A fresh object, rather than clearing fields, makes next() request both sides again.
		idCardInfo = null;
		idCardInfo = new IDCardInfo();
	}

	@Override
	protected boolean isOCRActivity() {
		return true;
	}

	@Subscribe
	public void handleFinish(ChooseBindwayEvent finishBindwayEvent) {
		finish();
	}
}
