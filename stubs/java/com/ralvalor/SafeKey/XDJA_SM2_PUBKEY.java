/* Stand-in for the XDJA SafeKey SDK bean XDJA_SM2_PUBKEY: an SM2 public key point (x, y, 32 bytes each). */
package com.ralvalor.SafeKey;

public class XDJA_SM2_PUBKEY {
    public byte[] x = new byte[32], y = new byte[32];
}
