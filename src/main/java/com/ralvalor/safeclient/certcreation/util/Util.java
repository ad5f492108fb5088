package com.ralvalor.safeclient.certcreation.util;

import android.content.Context;

import com.ralvalor.cryptodev.CryptoDevType;
import com.ralvalor.safeclient.certcreation.bean.CertDetailInfo;
import com.ralvalor.safeclient.certcreation.bean.ChipBean;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class Util {
    /** Whether the file ships in assets or, for the app's database, has been made in the databases dir. */
    public static boolean assetFileIsExist(Context context, String name) {
        try {
            return Arrays.asList(context.getAssets().list("")).contains(name) || context.getDatabasePath(name).exists();
        } catch (Exception e) {
            return false;
        }
    }

    /** The RA's card type code of a device type: 1 TF card, 2 chip, 3 SIM key, 4 soft device, 0 other. */
    public static int convertCardType(int devType) {
        if (devType == CryptoDevType.DEV_TYPE_SdCard.getType()) return 1;
        if (devType == CryptoDevType.DEV_TYPE_Chip.getType()) return 2;
        if (devType == CryptoDevType.DEV_TYPE_SimKey.getType()) return 3;
        if (devType == CryptoDevType.DEV_TYPE_VHSM.getType()) return 4;
        return 0;
    }

    public static CryptoDevType getChipBeanType(ChipBean chipBean) {
        return TypeUtil.formatType(chipBean.getType());
    }

    /** Whether the certificate's notAfter ("yyyy-MM-dd HH:mm:ss") has passed. */
    public static boolean certValidIsExpire(CertDetailInfo info) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(info.notAfter).before(new Date());
        } catch (Exception e) {
            return false;
        }
    }
}
