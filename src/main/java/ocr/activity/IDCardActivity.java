/*
 * Shows the name and ID number of a card passed in the launching intent. It hands the next and
 * rescan buttons to methods that subclasses extend, and keeps the card and face image in protected
 * fields for them.
 */
package ocr.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.activity.BaseActivity;

import ocr.bean.IDCardInfo;

/** Shows the ID card read ("identify_info") with the face image ("faceImg"); rescan or next. */
public class IDCardActivity extends BaseActivity {
    protected IDCardInfo info;
    protected String faceImg;

    @Override
    protected int getTitleRes() {
        return R.string.id_card_info_title;
    }

    @Override
    protected boolean isOCRActivity() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_result);
        // The card is taken from the intent only once, so a caller must set the extra before
        // onCreate runs; without it, info stays null and both labels are left unset.
        info = getIntent().getParcelableExtra("identify_info");
        faceImg = getIntent().getStringExtra("faceImg");
        if (info != null) {
            ((TextView) findViewById(R.id.tv_name)).setText(info.getName());
            ((TextView) findViewById(R.id.tv_id_num)).setText(info.getIdNum());
        }
        findViewById(R.id.btn_next).setOnClickListener(v -> next());
        View rescan = findViewById(R.id.btn_rescan);
        rescan.setVisibility(View.VISIBLE);
        rescan.setOnClickListener(v -> rescan());
    }

    /** Drops the card read. */
    public void rescan() {
        // This only forgets the card; the screen stays open unless a subclass does more.
        info = null;
    }
}
