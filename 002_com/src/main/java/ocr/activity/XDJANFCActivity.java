package ocr.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ralvalor.nfc.IDCardNFCReader;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.activity.BaseActivity;
import com.ralvalor.safeclient.certcreation.util.ModuleToast;

import java.util.Properties;

import ocr.bean.IDCardInfo;

/** Reads the ID card on the NFC reader and hands it, with the face image ("faceImg"), to the authentication. */
public class XDJANFCActivity extends BaseActivity {
    @Override
    protected int getTitleRes() {
        return R.string.nfc_title;
    }

    @Override
    protected boolean isOCRActivity() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_read);
        findViewById(R.id.btn_read).setOnClickListener(v -> read());
    }

    private void read() {
        Properties card = IDCardNFCReader.read();
        if (card == null) {
            ModuleToast.show(this, R.string.nfc_no_card);
            return;
        }
        IDCardInfo info = new IDCardInfo();
        info.setName(card.getProperty("name"));
        info.setSex("2".equals(card.getProperty("sex")) ? 2 : 1);
        info.setBirthDate(card.getProperty("birthDate"));
        info.setNation(card.getProperty("nation"));
        info.setAddr(card.getProperty("addr"));
        info.setIdNum(card.getProperty("idNum"));
        info.setIssueOffice(card.getProperty("issueOffice"));
        info.setValidDate(card.getProperty("validDate"));
        info.setPhoto("");
        startActivity(new Intent(this, AuthenticationActivity.class)
                .putExtra("faceImg", getIntent().getStringExtra("faceImg")).putExtra("IDCardInfo", info));
        finish();
    }
}
