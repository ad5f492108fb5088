/*
 * Maps a stored integer device type to its CryptoDevType constant by comparing it with each
 * constant's getType value in turn.
 */
package com.ralvalor.safeclient.certcreation.util;

import com.ralvalor.cryptodev.CryptoDevType;

/** * @Description 类型工具类
 */
public class TypeUtil {

    public static CryptoDevType formatType(int type) {
        if (type == CryptoDevType.DEV_TYPE_SdCard.getType()) {
            return CryptoDevType.DEV_TYPE_SdCard;
        } else if (type == CryptoDevType.DEV_TYPE_Chip.getType()) {
            return CryptoDevType.DEV_TYPE_Chip;
        } else if (type == CryptoDevType.DEV_TYPE_UsbKey.getType()) {
            return CryptoDevType.DEV_TYPE_UsbKey;
        } else if (type == CryptoDevType.DEV_TYPE_SimKey.getType()) {
            return CryptoDevType.DEV_TYPE_SimKey;
        } else if (type == CryptoDevType.DEV_TYPE_BlueTooth.getType()) {
            return CryptoDevType.DEV_TYPE_BlueTooth;
        } else if (type == CryptoDevType.DEV_TYPE_VHSM.getType()) {
            return CryptoDevType.DEV_TYPE_VHSM;
        } else {
            // A value matching none of the six constants yields null, which ValidUtil.cardType
            // reports as invalid.
            return null;
        }
    }
}
