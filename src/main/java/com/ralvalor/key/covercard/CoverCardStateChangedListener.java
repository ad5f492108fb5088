/*
 * Single-method callback that receives a changed cover card state as an int.
 */
package com.ralvalor.key.covercard;

public interface CoverCardStateChangedListener {
    public void onCoverCardStateChanged(int coverCardState);
}
