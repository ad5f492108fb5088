/*
 * Takes a hand-typed name, sex and ID number. next() checks the name, then the ID number, and
 * toasts only the first failure. When the intent gave a card type, it saves the ID number to
 * preferences under that type. Then it starts AuthenticationActivity with an IDCardInfo and the
 * incoming "faceImg" and finishes. As an OCR screen, it joins ActivityController's OCR list for
 * its lifetime.
 */
package com.ralvalor.safeclient.certcreation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.util.IntentUtil;
import com.ralvalor.safeclient.certcreation.util.ModuleToast;
import com.ralvalor.safeclient.certcreation.util.ShareperencesUtil;
import com.ralvalor.safeclient.certcreation.util.ValidUtil;

import ocr.activity.AuthenticationActivity;
import ocr.bean.IDCardInfo;

/** ID card entered by hand (name, sex, ID number), then the authentication with the face image ("faceImg"). */
public class BasicInfoActivity extends BaseActivity {
    private EditText etName;
    private RadioGroup gender;
    private EditText etId;
    private CryptoDevType cardType;

    @Override
    protected int getTitleRes() {
        return R.string.basic_info_title;
    }

    @Override
    protected boolean isOCRActivity() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basic_info);
        // This can be null when the intent has no card type; saveValue then stores nothing.
        cardType = IntentUtil.getCardType(getIntent());
        etName = findViewById(R.id.et_name);
        gender = findViewById(R.id.gender);
        etId = findViewById(R.id.et_id);
        findViewById(R.id.btn_next).setOnClickListener(v -> next());
    }

    @Override
    public boolean valid() {
        if (!ValidUtil.name(etName.getText().toString())) {
            ModuleToast.show(this, R.string.not_null_name);
            return false;
        }
        if (!ValidUtil.idNum(etId.getText().toString())) {
            ModuleToast.show(this, R.string.error_id_size);
            return false;
        }
        return true;
    }

    @Override
    public void saveValue() {
        if (cardType != null) {
            ShareperencesUtil.saveIDCardNo(this, cardType.getType(), etId.getText().toString());
        }
    }

    @Override
    public void route() {
        IDCardInfo info = new IDCardInfo();
        info.setName(etName.getText().toString());
        // Male gives 1. Any other id, including -1 when nothing is checked, gives 2.
        info.setSex(gender.getCheckedRadioButtonId() == R.id.male ? 1 : 2);
        info.setIdNum(etId.getText().toString());
        info.setPhoto("");
        startActivity(new Intent(this, AuthenticationActivity.class)
                .putExtra("faceImg", getIntent().getStringExtra("faceImg")).putExtra("IDCardInfo", info));
        // Finishing here means Back from authentication does not return to this form.
        finish();
    }
}
