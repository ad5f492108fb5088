/*
 * Pairs a device's CryptoDevType with its CryptoDevInfo; the list adapter keeps one per row and
 * gives it to the row view on bind.
 */
package com.ralvalor.safeclient.certcreation.bean;

import com.ralvalor.cryptodev.CryptoDevInfo;
import com.ralvalor.cryptodev.CryptoDevType;

public class CertItemBean {
    private CryptoDevType type;
    private CryptoDevInfo cryptoDevInfo;

    public CryptoDevType getType() { return type; }

    public void setType(CryptoDevType type) { this.type = type; }

    public CryptoDevInfo getCryptoDevInfo() { return cryptoDevInfo; }

    public void setCryptoDevInfo(CryptoDevInfo cryptoDevInfo) { this.cryptoDevInfo = cryptoDevInfo; }

}
