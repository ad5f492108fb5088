// Stand-in for the crypto device SDK (com.ralvalor.cryptodev, not served): a face of the shared SoftDevice, only the members the cert module calls.
package com.ralvalor.cryptodev.devapi;

public class SM2Pubkey {
    private byte[] x = new byte[32], y = new byte[32];

    public byte[] getX() { return x; }

    public byte[] getY() { return y; }

    public void setX(byte[] x) { this.x = x; }

    public void setY(byte[] y) { this.y = y; }
}
