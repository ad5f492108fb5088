/*
 * Loads three native libraries on first use and exposes native calls to start against a server
 * URL, read status, stop, and check or change a PIN by index.
 */
package com.ralvalor.sslvpn;

public class SafeClient {
	static {
        System.loadLibrary("safekey");
        System.loadLibrary("solvabex");
        System.loadLibrary("safeclient");
    }
	
    public SafeClient() {
	}

    public native int start(String serverUrl);
	
	public native int getStatus(SslvpnStatus sslvpnStatus);
	
	public native int stop();

    public native int SafePin(byte[] buf, int pinIndex);
    
    public native int ModifyPin(byte[] oldbuf, byte[] newbuf, int pinIndex);
}
