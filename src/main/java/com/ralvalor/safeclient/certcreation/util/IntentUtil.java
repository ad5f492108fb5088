/*
 * Writes and reads the same three extra keys, so values put on one screen's intent read back on
 * the next.
 */
package com.ralvalor.safeclient.certcreation.util;

import android.content.Intent;

import com.ralvalor.cryptodev.CryptoDevType;

/** Card type, card number and phone carried between the identification screens. */
public class IntentUtil {
    public static CryptoDevType getCardType(Intent intent) {
        // Returns null when the extra is absent.
        return (CryptoDevType) intent.getSerializableExtra("cardType");
    }

    public static String getCardNum(Intent intent) {
        return intent.getStringExtra("cardNum");
    }

    public static String getPhone(Intent intent) {
        return intent.getStringExtra("phone");
    }

    public static Intent putInfo(Intent intent, CryptoDevType cardType, String cardNo) {
        // Returns the same intent so calls can be chained.
        return intent.putExtra("cardType", cardType).putExtra("cardNum", cardNo);
    }

    public static Intent putPhone(Intent intent, String phone) {
        return intent.putExtra("phone", phone);
    }
}
