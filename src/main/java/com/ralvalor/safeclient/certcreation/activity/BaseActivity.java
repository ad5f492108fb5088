/*
 * Gives each certificate screen one CertService, a bus registration and a loading dialog. onCreate
 * sets context, creates the service, runs getIntentData, adds OCR screens to ActivityController
 * and registers on the main bus; onDestroy reverses these and dismisses the dialog. setContentView
 * wraps the layout in a toolbar unless hasActionBar is false. next() runs the hooks valid,
 * saveValue and route in that order.
 */
package com.ralvalor.safeclient.certcreation.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvalor.BusProvider;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.service.CertService;
import com.ralvalor.safeclient.certcreation.util.ModuleToast;
import com.ralvalor.util.ActivityController;

/**
 * Base of the certificate screens: toolbar (title, back, right button), one CertService, the bus registration,
 * the loading dialog and the next() steps valid → saveValue → route.
 */
public abstract class BaseActivity extends Activity {
    protected android.content.Context context;
    protected CertService service;
    protected View rightBtn;
    private View leftBtn;
    private TextView titleText;
    private ProgressDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        service = new CertService();
        // Runs before the subclass's own onCreate body, so the extras are read before any views
        // are built.
        getIntentData();
        if (isOCRActivity()) {
            ActivityController.getInstance().addOcrActivity(this);
        }
        BusProvider.getMainProvider().register(this);
    }

    @Override
    protected void onDestroy() {
        BusProvider.getMainProvider().unregister(this);
        if (isOCRActivity()) {
            ActivityController.getInstance().removeOcrActivity(this);
        }
        // The dialog is dismissed before super.onDestroy so it does not outlive the activity's
        // window.
        dismissLoading();
        super.onDestroy();
    }

    @Override
    public void setContentView(int layoutResID) {
        if (!hasActionBar()) {
            super.setContentView(layoutResID);
            return;
        }
        // Android requires window features to be requested before content is set, so this call
        // must come before the toolbar layout.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.cert_base_toolbar);
        // attachToRoot is true, so the screen's layout becomes a child of base_content under the
        // toolbar.
        getLayoutInflater().inflate(layoutResID, findViewById(R.id.base_content), true);
        titleText = findViewById(R.id.title_text);
        // The default -1 means no title; resource ids are positive.
        if (getTitleRes() > 0) {
            titleText.setText(getTitleRes());
        }
        rightBtn = findViewById(R.id.title_right_btn);
        // Only toolbar type 1 shows the right button; any other value hides it.
        rightBtn.setVisibility(getToolbarType() == 1 ? View.VISIBLE : View.GONE);
        leftBtn = findViewById(R.id.title_left_btn);
        leftBtn.setOnClickListener(v -> onBackPressed());
    }

    protected int getTitleRes() {
        return -1;
    }

    /**
     * Needs the toolbar layout first; without it titleText stays null. The same holds for
     * setToolbarRightBtn and setLeftBtnListener.
     */
    protected void setTitleRes(int resId) {
        titleText.setText(resId);
    }

    /** 1: toolbar with the right button. */
    protected int getToolbarType() {
        return 0;
    }

    protected boolean hasActionBar() {
        return true;
    }

    protected void setToolbarRightBtn(int drawable, View.OnClickListener listener) {
        ((ImageView) rightBtn).setImageResource(drawable);
        rightBtn.setOnClickListener(listener);
    }

    protected void setLeftBtnListener(View.OnClickListener listener) {
        leftBtn.setOnClickListener(listener);
    }

    protected boolean isDialogCancelable() {
        return true;
    }

    protected boolean isOCRActivity() {
        return false;
    }

    /** Reads the extras before the screen is built. */
    protected void getIntentData() {
    }

    public void next() {
        // When valid() returns false, nothing is saved and the screen does not route.
        if (valid()) {
            saveValue();
            route();
        }
    }

    public boolean valid() {
        return true;
    }

    public void saveValue() {
    }

    public String nextActivity() {
        return null;
    }

    /** Subclasses navigate after calling this. */
    public void route() {
    }

    public void showLoading() {
        // The dialog is built once, so isDialogCancelable is read only on the first show.
        if (loading == null) {
            loading = new ProgressDialog(this);
            loading.setMessage(getString(R.string.loading));
            loading.setCancelable(isDialogCancelable());
        }
        loading.show();
    }

    public void dismissLoading() {
        // Does nothing when no dialog was created or it is already hidden.
        if (loading != null && loading.isShowing()) {
            loading.dismiss();
        }
    }

    public void showRequestError() {
        ModuleToast.show(this, R.string.net_disconnected_text);
    }
}
