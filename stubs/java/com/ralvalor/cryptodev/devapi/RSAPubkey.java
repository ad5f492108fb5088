// Stand-in for the crypto device SDK (com.ralvalor.cryptodev, not served): a face of the shared SoftDevice, only the members the cert module calls.
package com.ralvalor.cryptodev.devapi;

public class RSAPubkey {
    byte[] m = new byte[256], e = new byte[4];

    /** The modulus, unsigned big-endian. */
    public byte[] getM() { return m; }

    /** The public exponent, unsigned big-endian. */
    public byte[] getE() { return e; }
}
