/*
 * Shows why an identity comparison failed and offers the next step. onCreate injects the routed
 * extras, then getErrorCode maps the result code to a message and picks retry or reapply, then
 * initView renders both. Retry closes only this screen, while reapply closes all OCR activities
 * and posts a finish event.
 */
package ocr.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.launcher.ARouter;
import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.activity.BaseActivity;
import com.ralvalor.safeclient.certcreation.bean.OkNetError;
import com.ralvalor.safeclient.certcreation.bean.response.CompareResult;
import com.ralvalor.safeclient.certcreation.util.OttoUtil;
import com.ralvalor.util.ActivityController;

@Route(path = "/cert/auth_fail", name = "实体认证失败")
public class AuthenticationFailActivity extends BaseActivity
{
	@Autowired(name = "result")
	public CompareResult compareResult;

	@Autowired(name = "devType")
	public CryptoDevType currentChipBeanType;

	private Button retry;
	private TextView fail_reason;
	private final int ERROR_RETRY = 1;
	private final int ERROR_REAPPLY = 2;
	/**
	 * getErrorCode always overwrites this default before the button is set up.
	 */
	private int error = ERROR_RETRY;
	private String errorMsg;


	@Override
	protected int getTitleRes() {
		return R.string.identify_failed;
	}

	@Override
	protected boolean isOCRActivity() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compare_fail);
		// Must run before getErrorCode, which dereferences compareResult; a missing "result" extra
		// leaves it null.
		ARouter.getInstance().inject(this);
		getErrorCode();
		initView();
	}

	private void initView()
	{
		fail_reason = findViewById(R.id.tv_fail);
		// Because && binds tighter than ||, a network-disconnected message is shown on its own,
		// while the IMSI-failure message is shown only when the code mapped to the unknown-error
		// text.
		if(errorMsg.equals(context.getString(R.string.unknown_error))
				&& compareResult.getMessage().equals(context.getString(R.string.get_imsi_failed))
				|| compareResult.getMessage().equals(context.getString(R.string.net_disconnected_text))){
			fail_reason.setText(compareResult.getMessage());
		}else {
			fail_reason.setText(errorMsg);
		}
		retry = findViewById(R.id.retry);
		if (error == ERROR_RETRY) {
			retry.setText(getResources().getString(R.string.identify_again));
		} else {
			retry.setText(getResources().getString(R.string.apply_again));
		}
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(error == ERROR_RETRY) {
					AuthenticationFailActivity.this.finish();
				} else {
					ActivityController.getInstance().finishOcrActivities();
					OttoUtil.postFinishActivity();
				}
			}
		});
	}

	//根据错误码，获取错误信息
	private void getErrorCode(){
		String result = compareResult.getResult();
		errorMsg = OkNetError.handleErrorCodeToMsg(this, result);
		// A code matching OkNetError.CAALG_ERROR_CODE as a regular expression, or a lost
		// connection, is treated as retryable; every other code asks the user to apply again.
		if(result.matches(OkNetError.CAALG_ERROR_CODE) || compareResult.getMessage().equals(context.getString(R.string.net_disconnected_text))){
			error = ERROR_RETRY;
		}else{
			error = ERROR_REAPPLY;
		}
	}
}
