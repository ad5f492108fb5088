/*
 * Callback for SD card state changes, with status codes for eject and mounted.
 */
package com.ralvalor.safeclient.event;

public interface SDCardStateChangeListener {
	
	public final static int SDCARD_EJECT = 1000;
	public final static int SDCARD_MOUNTED = 1001;
	
	public void onSDCardStateChanged(int status);
}
