package com.ralvalor.key;

/** Told of every key module state change (a KeyWrapper.State value). */
public interface KeyModuleStateListener {
    void onStateChanged(int state);
}
