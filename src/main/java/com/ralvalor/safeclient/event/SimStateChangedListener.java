/*
 * Callback that reports a new SIM state for a given card slot.
 */
package com.ralvalor.safeclient.event;

public interface SimStateChangedListener {
	
	public void onSimStateChanged(int slotId, int simState);
}
