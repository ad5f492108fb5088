package com.ralvalor.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/** A main-thread handler that holds its owner weakly and drops messages once the owner is gone. */
public abstract class WeakReferenceHandler<T> extends Handler {
    private final WeakReference<T> reference;

    public WeakReferenceHandler(T reference) {
        this.reference = new WeakReference<>(reference);
    }

    @Override
    public void handleMessage(Message msg) {
        T owner = reference.get();
        if (owner != null) {
            handleMessage(owner, msg);
        }
    }

    protected abstract void handleMessage(T reference, Message msg);
}
