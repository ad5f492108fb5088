/*
 * Immutable pair of an Activity class and a @StringRes id; both fields are public and final.
 */
package com.ralvalor.safeclient.certcreation.bean;

import android.support.annotation.StringRes;

public class ToastEvent {
    public final Class activity;
    public final int resId;

    public ToastEvent(Class activity, @StringRes int resId) {
        this.activity = activity;
        this.resId = resId;
    }

}
