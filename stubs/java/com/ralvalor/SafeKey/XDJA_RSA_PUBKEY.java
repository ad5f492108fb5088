/* Stand-in for the XDJA SafeKey SDK bean XDJA_RSA_PUBKEY: an RSA public key (bits, modulus, exponent, big-endian). */
package com.ralvalor.SafeKey;

public class XDJA_RSA_PUBKEY {
    public int bits;
    public byte[] m = new byte[256], e = new byte[4];
}
