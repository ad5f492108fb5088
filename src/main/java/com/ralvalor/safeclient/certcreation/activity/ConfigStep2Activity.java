/*
 * Holds the second server-setup screen. It takes the project name, server IP and port from step one
 * and shows the stored procedure settings for the user to change: face check or selfie, OCR and NFC
 * vendors, the NFC server, certificate content update, certificate algorithm, project region and
 * certificate count. Save checks the NFC server and the count, stores all of it in the
 * ServerSettingConfig row and goes back to the certificate list, which reads the row from then on.
 */
package com.ralvalor.safeclient.certcreation.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ralvalor.safeclient.certcreation.AppConfig;
import com.ralvalor.safeclient.certcreation.R;
import com.ralvalor.safeclient.certcreation.databases.ServerSettingConfig;
import com.ralvalor.safeclient.certcreation.util.AddressUtil;
import com.ralvalor.safeclient.certcreation.util.ModuleToast;

@Route(path = "/cert/config_step2", name = "第二个配置界面")
public class ConfigStep2Activity extends BaseActivity {
    private String projectName;
    private String serverIP;
    private String serverPort;
    private ServerSettingConfig config;

    /**
     * Each spinner's position is the stored code, except live (position 1 = code 2, the selfie;
     * every other code is the face check) and city (position 1 = any project but 0).
     */
    private Spinner live;
    private Spinner ocr;
    private Spinner nfc;
    private Spinner update;
    private Spinner alg;
    private Spinner city;
    private EditText etNfcIP;
    private EditText etNfcPort;
    private EditText etCertNum;

    @Override
    protected void getIntentData() {
        projectName = getIntent().getStringExtra("projectName");
        serverIP = getIntent().getStringExtra("serverIP");
        serverPort = getIntent().getStringExtra("serverPort");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_step2);
        config = AppConfig.getInstance().getServerSettingConfig();
        ((TextView) findViewById(R.id.config_server)).setText(projectName + "  " + serverIP + ":" + serverPort);
        live = spinner(R.id.live_company, config.liveCompany == 2 ? 1 : 0);
        ocr = spinner(R.id.ocr_company, config.ocrCompany);
        nfc = spinner(R.id.nfc_company, config.nfcCompany);
        update = spinner(R.id.cert_update, config.isSupportCertContentUpdate == 0 ? 0 : 1);
        alg = spinner(R.id.cert_alg, config.cert_alg == 1 ? 1 : 0);
        city = spinner(R.id.city, config.cityName == 0 ? 0 : 1);
        etNfcIP = findViewById(R.id.nfc_server_ip);
        etNfcIP.setText(config.nfcServerIP);
        etNfcPort = findViewById(R.id.nfc_server_port);
        etNfcPort.setText(config.nfcServerPort);
        etCertNum = findViewById(R.id.cert_num);
        etCertNum.setText(String.valueOf(config.certNum));
        findViewById(R.id.save).setOnClickListener(v -> next());
    }

    private Spinner spinner(int id, int position) {
        Spinner spinner = findViewById(id);
        spinner.setSelection(position);
        return spinner;
    }

    @Override
    public boolean valid() {
        // The NFC server may stay empty, as in the shipped settings; a typed one must be a valid address and port.
        if (etNfcIP.length() > 0 || etNfcPort.length() > 0) {
            if (!AddressUtil.validIP(etNfcIP.getText().toString())) {
                ModuleToast.show(context, R.string.cert_creation_config_error_server_address);
                return false;
            }
            if (!AddressUtil.validPort(etNfcPort.getText().toString())) {
                ModuleToast.show(context, R.string.cert_creation_config_error_server_port);
                return false;
            }
        }
        // DeviceWrapper writes one certificate, or two with SM2 (alg position 0).
        String certNum = etCertNum.getText().toString();
        if (!certNum.equals("1") && !(certNum.equals("2") && alg.getSelectedItemPosition() == 0)) {
            ModuleToast.show(context, R.string.cert_creation_config_error_cert_num);
            return false;
        }
        return true;
    }

    @Override
    public void saveValue() {
        super.saveValue();
        config.insertData(serverIP, serverPort,
                live.getSelectedItemPosition() == 1 ? 2 : 0, ocr.getSelectedItemPosition(), nfc.getSelectedItemPosition(),
                etNfcIP.getText().toString(), etNfcPort.getText().toString(),
                update.getSelectedItemPosition(), alg.getSelectedItemPosition(),
                city.getSelectedItemPosition(), Integer.parseInt(etCertNum.getText().toString()));
        config.save();
    }

    @Override
    public void route() {
        super.route();
        // The settings screens above the list close and the list comes back on top.
        startActivity(new Intent(this, CertViewActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    @Override
    protected int getTitleRes() {
        return R.string.cert_creation_setting;
    }
}
