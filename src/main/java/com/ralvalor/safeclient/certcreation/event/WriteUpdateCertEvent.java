package com.ralvalor.safeclient.certcreation.event;

import com.ralvalor.cryptodev.CryptoDevType;

/** An updated certificate string for the device to write (newKey: made on a new key pair). */
public class WriteUpdateCertEvent {
    public final CryptoDevType type;
    public final int containerNum;
    public final String cert;
    public final boolean newKey;

    public WriteUpdateCertEvent(CryptoDevType type, int containerNum, String cert, boolean newKey) {
        this.type = type;
        this.containerNum = containerNum;
        this.cert = cert;
        this.newKey = newKey;
    }
}
