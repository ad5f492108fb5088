/* Stand-in for the XDJA SafeKey SDK bean XDJA_DEVINFO: device information, of which callers read the card id. */
package com.ralvalor.SafeKey;

public class XDJA_DEVINFO {
    public byte[] cardid = new byte[32];
}
