package com.ralvalor.safeclient.certcreation.device;

import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.safeclient.certcreation.AppConfig;

/** Makes the PKCS#10 request on the device: RSA when the CA algorithm is "1.0", else SM2. */
public abstract class PKCS10Utils {
    public static PKCS10Utils getInstance() {
        return "1.0".equals(AppConfig.getInstance().getCaAlg()) ? PKCS10ForRSAUtils.getInstance() : PKCS10ForSM2Utils.getInstance();
    }

    /** Base64 DER request; "" or null on failure, or "errorCode" + the device's error text. */
    public abstract String getP10RequestBC(CryptoDevType type, String dn, boolean isApplyCert);

    /** The container-numbered form; the keys and files used are those of container 0. */
    public static PKCS10Utils getInstance(CryptoDevType type, int containerNum) {
        return getInstance();
    }

    public String getP10RequestBC(CryptoDevType type, int containerNum, String dn, boolean isApplyCert) {
        return getP10RequestBC(type, dn, isApplyCert);
    }
}
