package ocr.activity;

import android.os.Bundle;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.util.ModuleToast;

import java.util.Properties;

import cn.cloudwalk.libproject.IDCardOCR;
import ocr.bean.IDCardInfo;

/** 云从 OCR: the SDK scans the card's front and back; the card shows and goes on as the XDJA OCR result does. */
@Route(path = "/cert/yuncong_ocr", name = "云从OCR")
public class OcrActivity extends XDJAOCRIDCardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Properties front = IDCardOCR.scan(true), back = IDCardOCR.scan(false);
        if (front != null && back != null) {
            front.putAll(back);
            getIntent().putExtra("identify_info", IDCardInfo.of(front));
        }
        super.onCreate(savedInstanceState);
        if (info == null) {
            ModuleToast.show(this, R.string.nfc_no_card);
            finish();
        }
    }
}
