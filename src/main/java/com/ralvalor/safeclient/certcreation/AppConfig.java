package com.ralvalor.safeclient.certcreation;

import android.content.Context;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.ralvalor.safeclient.certcreation.databases.ServerSettingConfig;

/**
 * The cert module's settings: the server settings row of certDataBase, plus the device PIN
 * (held once entered), the PIN role and the key container.
 */
public class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();
    private String pin = "";

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /** The application context FlowManager was started with. */
    public Context getContext() {
        return FlowManager.getContext();
    }

    public ServerSettingConfig getServerSettingConfig() {
        ServerSettingConfig config = SQLite.select().from(ServerSettingConfig.class).querySingle();
        return config != null ? config : new ServerSettingConfig();
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    /** The user PIN role. */
    public int getRole() {
        return 1;
    }

    public int getContainerID() {
        return 0;
    }

    /** cert_alg as "0.0" (SM2) or "1.0" (RSA). */
    public String getCaAlg() {
        return String.valueOf((double) getServerSettingConfig().cert_alg);
    }

    public int getCertNum() {
        return getServerSettingConfig().certNum;
    }

    public int getProject() {
        return getServerSettingConfig().cityName;
    }

    public int getLiveCompany() {
        return getServerSettingConfig().liveCompany;
    }

    public int getOcrCompany() {
        return getServerSettingConfig().ocrCompany;
    }

    public int getNfcCompany() {
        return getServerSettingConfig().nfcCompany;
    }

    public int getIsSupportCertContentUpdate() {
        return getServerSettingConfig().isSupportCertContentUpdate;
    }
}
