package com.ralvalor.safeclient.certcreation.device;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ralvalor.safeclient.certcreation.AppConfig;

/** The phone's operator and brand, sent with a certificate application. */
public class DeviceUtil {
    private static final DeviceUtil INSTANCE = new DeviceUtil();

    public static DeviceUtil getInstance() {
        return INSTANCE;
    }

    /** The SIM operator code (MCC+MNC), "" when unknown. */
    public String getOperator() {
        TelephonyManager tm = (TelephonyManager) AppConfig.getInstance().getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? "" : tm.getSimOperator();
    }

    public String getBrand() {
        return Build.BRAND;
    }
}
