/*
 * Edits the connection settings: gateway addresses and port, upgrade server, timeout, retry count,
 * transport mode and certificate type. onCreate rereads the stored config through MyApplication
 * and fills the fields. Both spinners keep their chosen position in iTransMode and iCertType,
 * which save() reads later. save() checks each field in a fixed order and stops at the first bad
 * one with a toast, leaving everything unwritten. Once every field passes, it writes the SSL
 * client config, conf.properties and the upgrade config in that order, then closes.
 */
package com.ralvalor.safeclient.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvalor.safeclient.MyApplication;
import com.ralvalor.safeclient.R;
import com.ralvalor.safeclient.architecture.BaseActivity;
import com.ralvalor.safeclient.config.SslClientConfig;
import com.ralvalor.safeclient.config.UpgradeConfig;
import com.ralvalor.safeclient.utils.Log;
import com.ralvalor.safeclient.utils.StringUtil;
import com.ralvalor.safeclient.wrapper.ConfigWrapper;

public class ConnectSetActivity extends BaseActivity {

    // 网关IP
    public EditText et_gatewayIp = null;
    // 网关IP2
    public EditText et_gatewayIp2 = null;
    // 网关IP3
    public EditText et_gatewayIp3 = null;
    // 网关端口
    public EditText et_gatewayPort = null;

    // 升级服务器IP
    public EditText et_upgradeIp = null;
    // 升级服务器端口
    public EditText et_upgradePort = null;
    // 连接超时时间
    public EditText et_connectTimeout = null;
    // 断线重连次数
    public EditText et_retryconnectCount = null;
    // 我的应用程序
    public MyApplication myApplication = null;

    /**
     * These hold the same objects as MyApplication's fields, so save() changes them in place
     * before asking MyApplication to write them out.
     */
    public SslClientConfig sslClientConfig = null;
    public UpgradeConfig upgradeConfig = null;

    /**
     * The position of a label is the stored mode value, so index 0 is the first label and index 1
     * the second.
     */
    private String[] TransModeStr;
    /**
     * Set from the stored config when the spinner is built, overwritten whenever the user picks an
     * item, and written back only by save().
     */
    private int iTransMode = 0;
    private Spinner spinnerTransMode = null;

   //证书单证类型
    // 0:加密 1:签名
    private String[] CertTypeStr = null;
    /**
     * Same pattern as iTransMode: taken from propertiesConfig at start, changed by selection,
     * stored only by save().
     */
    private int iCertType = 0;
    private Spinner spinnerCertType = null;
    // 配置文件路径
    private String mPropertiesPath = null;

    // 传输模式和证书设置是否对用户隐藏
    private LinearLayout mTransModeLinearLayout = null;
    private LinearLayout mCertTypeLinearLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set first, because every findViewById below looks up views in it.
        setContentView(R.layout.activity_connectset);

        // Label order must agree with the stored values, because a spinner position is saved
        // directly as the mode and compared with ConfigWrapper.MODE_TUNNEL.
        TransModeStr = new String[] {StringUtil.getStringRes(this, R.string.mode_trans),
                StringUtil.getStringRes(this, R.string.mode_tunnel)};
        CertTypeStr = new String[] {StringUtil.getStringRes(this, R.string.exchange_cert),
                StringUtil.getStringRes(this, R.string.sign_cert)};
        et_gatewayIp = findViewById(R.id.et_gw_ip1);
        et_gatewayIp2 = findViewById(R.id.et_gw_ip2);
        et_gatewayIp3 = findViewById(R.id.et_gw_ip_3);
        et_gatewayPort = findViewById(R.id.et_gw_port);

        et_upgradeIp = findViewById(R.id.et_upgrade_ip);
        et_upgradePort = findViewById(R.id.et_upgrade_port);
        et_connectTimeout = findViewById(R.id.et_connect_timeout);
        et_retryconnectCount = findViewById(R.id.et_retry_count);

        // These BaseActivity fields must be found before the init calls below, since initTitleText
        // and initRightBtn here use mTitleText and mRightBtn.
        mLeftBtn = findViewById(R.id.titlebar_leftbtn);
        mRightBtn = findViewById(R.id.titlebar_rightbtn);
        mTitleText = findViewById(R.id.titlebar_text);

        mTransModeLinearLayout = findViewById(R.id.ll_trans_mode);
        mCertTypeLinearLayout = findViewById(R.id.certtype_linearlayout);

        initLeftBtn();

        initTitleText();
        initRightBtn();

        // 读取全局的 MyApplication 需要再次在每页中获得实例
        myApplication = (MyApplication) getApplication();
        // The file is reread before the fields are copied, so the screen shows what is stored now
        // rather than values loaded earlier.
        myApplication.readSslclientConfigFile();
        sslClientConfig = myApplication.sslClientConfig;
        upgradeConfig = myApplication.upgradeConfig;

        String tmpip1 = new String(sslClientConfig.getGateWayIp());
        String tmpip2 = "";
        String tmpip3 = "";
        // Gateways 2 and 3 are optional: when the getter returns null, or a value equal to "", the
        // field is shown empty.
        if (sslClientConfig.getGateWayIp2() != null && !sslClientConfig.getGateWayIp2().equals("")) {
            tmpip2 = new String(sslClientConfig.getGateWayIp2());
        }
        else {
            tmpip2 = "";
        }

        if (sslClientConfig.getGateWayIp3() != null && !sslClientConfig.getGateWayIp3().equals("")) {
            tmpip3 = new String(sslClientConfig.getGateWayIp3());
        }
        else {
            tmpip3 = "";
        }

        // Numeric settings are shown as decimal text, for example port 443 becomes "443".
        String tmpgatewayPort = Integer.toString(sslClientConfig.gateWayPort);
        String tmpconnectTimeOut = Integer.toString(sslClientConfig.connectTimeOut);
        String tmpretryConnectCount = Integer.toString(sslClientConfig.retryConnectCount);

        // The upgrade port is kept as a string in UpgradeConfig, unlike the gateway port, which is
        // an int.
        String tmpupgradeIp = upgradeConfig.getServerIp();
        String tmpupgradePort = upgradeConfig.getServerPort();

        et_gatewayIp.setText(tmpip1);
        et_gatewayIp2.setText(tmpip2);
        et_gatewayIp3.setText(tmpip3);

        et_gatewayPort.setText(tmpgatewayPort);
        et_connectTimeout.setText(tmpconnectTimeOut);
        et_retryconnectCount.setText(tmpretryConnectCount);
        et_upgradeIp.setText(tmpupgradeIp);
        et_upgradePort.setText(tmpupgradePort);

        // 初始化配置文件路径
        mPropertiesPath = getFilesDir().getAbsolutePath() + "/conf.properties";

        // Both spinners go through initSpinner, which tells them apart by view id.
        initSpinner(spinnerTransMode, R.id.transport_mode_spinner, TransModeStr);
        // These calls must come after sslClientConfig and myApplication are set, because
        // initSpinner reads them to pick each initial selection.
        initSpinner(spinnerCertType, R.id.cert_type_spinner, CertTypeStr);

        // A value of 0 hides the row and any other value shows it. A hidden spinner still holds
        // the stored value, so save() writes that value back unchanged.
        if (myApplication.propertiesConfig.getmShowTransportModeSet() == 0)
            mTransModeLinearLayout.setVisibility(View.GONE);
        else
            mTransModeLinearLayout.setVisibility(View.VISIBLE);

        if (myApplication.propertiesConfig.getmShowCertTypeSet() == 0)
            mCertTypeLinearLayout.setVisibility(View.GONE);
        else
            mCertTypeLinearLayout.setVisibility(View.VISIBLE);

    }

    @Override
    protected void initTitleText() {
        super.initTitleText();
        // The base setup runs first and the text is then replaced with this screen's title.
        mTitleText.setText(R.string.connectset);
    }

    @Override
    protected void initRightBtn() {
        super.initRightBtn();
        mRightBtn.setVisibility(View.VISIBLE);
        mRightBtn.setBackgroundResource(R.drawable.save);
        // Validation and all writing happen only when this button is tapped; leaving the screen
        // any other way stores nothing.
        mRightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * 初始化 Spiner
     * 
     * @param spinner
     * @param id1
     * @param strArray
     * @return Spiner
     */
    private Spinner initSpinner(Spinner spinner, int id1, String[] strArray) {

        ArrayAdapter<String> adapter = null;

        // The Spinner passed in is not used: the view is looked up by id, and that one is
        // configured and returned.
        spinner = findViewById(id1);
        adapter = new ArrayAdapter<String>(ConnectSetActivity.this, R.layout.spinner_item_select, strArray); // 打开时的状态
        adapter.setDropDownViewResource(R.layout.spinner_item_dropdown); // 展开后的状态
        spinner.setAdapter(adapter);

        // The initial selection comes from sslClientConfig for transport mode and from
        // propertiesConfig for certificate type. The stored transport mode must be 0 or 1, because
        // the log line indexes the two-label array with it.
        if (R.id.transport_mode_spinner == id1) { // 加载传输模式

            Log.d("ConnectSetActivity", "init transport_mode_spinner " + strArray[sslClientConfig.getTransportMode()]);
            iTransMode = sslClientConfig.getTransportMode();
            spinner.setSelection(iTransMode);
        }
        else if (R.id.cert_type_spinner == id1) // 证书单证类型
        {
            iCertType = myApplication.propertiesConfig.getmCertType();
            Log.d("ConnectSetActivity", "loadProperties, iCertType = " + iCertType);
            spinner.setSelection(iCertType);
        }

        // One listener type serves both spinners and tells them apart by the view id of the
        // AdapterView it receives.
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View v, int position, long arg3) {

                int id1 = arg0.getId();
                if (R.id.transport_mode_spinner == id1) {

                    Log.d("ConnectSetActivity", "transport_mode_spinner checked " + arg0.getItemAtPosition(position).toString());
                    iTransMode = position;
                    // Picking tunnel mode only shows a warning; the choice is kept in iTransMode
                    // and save() still stores it.
                    if (iTransMode == ConfigWrapper.MODE_TUNNEL) {
                        Toast.makeText(
                                arg0.getContext(),
                                StringUtil.getStringRes(ConnectSetActivity.this,
                                        R.string.tunnel_mode_failed_cz_version_unmatched), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                else if (R.id.cert_type_spinner == id1) {
                    iCertType = position;
                }
            }

            // With nothing selected, the last stored position stays in place.
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        return spinner;
    }

    /**
     * Checks run in this order: gateway 1, gateways 2 and 3, gateway port, upgrade address,
     * upgrade port, timeout, retry count. The first failure shows its toast and returns before any
     * config is changed.
     */
    public void save() {
        String tmpip1 = et_gatewayIp.getText().toString();
        String tmpip2 = et_gatewayIp2.getText().toString();
        String tmpip3 = et_gatewayIp3.getText().toString();

        String tmpgatewayPort = et_gatewayPort.getText().toString();

        String tmpupgradeIp = et_upgradeIp.getText().toString();
        String tmpupgradePort = et_upgradePort.getText().toString();

        String tmpconnectTimeOut = et_connectTimeout.getText().toString();
        String tmpretryConnectCount = et_retryconnectCount.getText().toString();
        // Gateway 1 is required and must be a dotted IPv4 address accepted by checkIP.
        if (tmpip1 == null || tmpip1.equals("")) {
            Toast.makeText(this, StringUtil.getStringRes(this, R.string.gateway1_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        else {
            if (!checkIP(tmpip1)) {
                Toast.makeText(this, StringUtil.getStringRes(this, R.string.gateway1_format_error), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
        }

        // An empty gateway 2 or 3 passes and is saved as an empty byte array.
        if (tmpip2 != null && !tmpip2.equals("")) {
            if (!checkIP(tmpip2)) {
                Toast.makeText(this, StringUtil.getStringRes(this, R.string.gateway2_format_error), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
        }
        if (tmpip3 != null && !tmpip3.equals("")) {
            if (!checkIP(tmpip3)) {
                Toast.makeText(this, StringUtil.getStringRes(this, R.string.gateway3_format_error), Toast.LENGTH_SHORT)
                        .show();
                return;
            }
        }

        // For example, "99999" passes the digit check but checkPort refuses it, "0" is also
        // refused, and "-1" or " 443" fail the digit check.
        if (tmpgatewayPort == null || tmpgatewayPort.equals("")) {
            Toast.makeText(this, StringUtil.getStringRes(this, R.string.gateway_port_empty), Toast.LENGTH_SHORT).show();
            return;
        }
        else {
            // Only up to five digits reach parseInt; checkPort then limits it to 1..65535.
            if (!tmpgatewayPort.matches("\\d{1,5}") || !checkPort(Integer.parseInt(tmpgatewayPort))) {
                Toast.makeText(this, StringUtil.getStringRes(this, R.string.gateway_port_format_error),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The upgrade address is only checked for being non-empty; it is not passed to checkIP, so
        // any text is accepted.
        if (tmpupgradeIp == null || tmpupgradeIp.equals("")) {
            Toast.makeText(this, StringUtil.getStringRes(this, R.string.update_server_address_empty),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (tmpupgradePort == null || tmpupgradePort.equals("")) {
            Toast.makeText(this, StringUtil.getStringRes(this, R.string.update_server_port_empty), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        else {
            // Same rule as the gateway port: one to five digits, then 1..65535.
            if (!tmpupgradePort.matches("\\d{1,5}") || !checkPort(Integer.parseInt(tmpupgradePort))) {
                Toast.makeText(this, StringUtil.getStringRes(this, R.string.update_server_port_format_error),
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Timeout and retry count must be up to nine digits (so parseInt takes them); anything else
        // is refused with the empty-field message.
        if (tmpconnectTimeOut == null || !tmpconnectTimeOut.matches("\\d{1,9}")) {
            Toast.makeText(this, StringUtil.getStringRes(this, R.string.connect_timeout_empty), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // Zero passes both checks, and the only upper limit is nine digits, for example 999999999.
        if (tmpretryConnectCount == null || !tmpretryConnectCount.matches("\\d{1,9}")) {
            Toast.makeText(this, StringUtil.getStringRes(this, R.string.reconnect_count_empty), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // The IP strings become bytes with the platform default charset; after checkIP they
        // contain only ASCII digits and dots.
        sslClientConfig.setGateWayIp(tmpip1.getBytes());
        sslClientConfig.setGateWayIp2(tmpip2.getBytes());
        sslClientConfig.setGateWayIp3(tmpip3.getBytes());

        // parseInt cannot throw here, because each string has already matched one to five or one
        // to nine digits, which always fits in an int.
        sslClientConfig.setGateWayPort(Integer.parseInt(tmpgatewayPort));
        sslClientConfig.setConnectTimeOut(Integer.parseInt(tmpconnectTimeOut));
        sslClientConfig.setRetryConnectCount(Integer.parseInt(tmpretryConnectCount));
        sslClientConfig.setTransportMode(iTransMode);
        myApplication.writeSslclientConfigFile();

        // The certificate type goes to conf.properties under getFilesDir(), not to the SSL client
        // config file.
        myApplication.propertiesConfig.setmCertType(iCertType);
        myApplication.propertiesConfig.savePropertiesConfig(mPropertiesPath);

        upgradeConfig.setServerIp(tmpupgradeIp);
        upgradeConfig.setServerPort(tmpupgradePort);
        myApplication.writeUpgradeConfigFile();

        Toast.makeText(this, StringUtil.getStringRes(this, R.string.save_success), Toast.LENGTH_SHORT).show();
        // The screen closes only after a full save; any failed check leaves it open with the
        // user's edits in place.
        this.finish();
    }

    public boolean checkIP(String strIP) {
        String regex = "((?:(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))))";
        if (strIP.matches(regex)) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean checkPort(int port) {
        // The range is inclusive, so 1 and 65535 pass while 0 and 65536 fail.
        if (1 <= port && port <= 65535) {
            return true;
        }
        else {
            return false;
        }
    }

}
