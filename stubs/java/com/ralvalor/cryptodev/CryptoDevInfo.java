// Stand-in for the crypto device SDK (com.ralvalor.cryptodev, not served): a face of the shared SoftDevice, only the members the cert module calls.
package com.ralvalor.cryptodev;

import java.io.Serializable;

public class CryptoDevInfo implements Serializable {
    private final CryptoDevType type;

    public CryptoDevInfo(CryptoDevType type) { this.type = type; }

    public CryptoDevType getType() { return type; }
}
