// Stand-in for the crypto device SDK (com.ralvalor.cryptodev, not served): a face of the shared SoftDevice, only the members the cert module calls.
package com.ralvalor.cryptodev;

public enum CryptoDevType {
    DEV_TYPE_SdCard(1, "xdja_key"), DEV_TYPE_Chip(2, "chip_manager"), DEV_TYPE_UsbKey(3, null), DEV_TYPE_SimKey(4, "cover_card"),
    DEV_TYPE_BlueTooth(5, null), DEV_TYPE_VHSM(6, null);

    private final int type;
    /** The SoftDevice behind this type, or null when this kind of device is absent. */
    final String device;

    CryptoDevType(int type, String device) {
        this.type = type;
        this.device = device;
    }

    public int getType() {
        return type;
    }
}
