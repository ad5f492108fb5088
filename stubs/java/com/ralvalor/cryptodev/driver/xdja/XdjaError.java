// Stand-in for the crypto device SDK (com.ralvalor.cryptodev, not served): a face of the shared SoftDevice, only the members the cert module calls.
package com.ralvalor.cryptodev.driver.xdja;

public class XdjaError {
    /** The XDJA code of a device return code (the stand-in device already uses XDJA codes). */
    public static int errorToXdja(int code) { return code; }
}
