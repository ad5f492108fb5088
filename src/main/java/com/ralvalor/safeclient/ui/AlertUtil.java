/*
 * Builds one-button MDialog alerts whose positive button uses the R.string.positive label. The
 * shorter overloads fill in defaults and delegate to the five-argument popSystemAlert.
 */
package com.ralvalor.safeclient.ui;

import android.content.Context;
import android.view.View;

import com.ralvalor.safeclient.R;

/**
 * One-button alerts over MDialog; the system alert also shows from a service or the application.
 */
public class AlertUtil {
    public static void popSystemAlert(Context context, String title, String msg, View.OnClickListener listener) {
        // Defaults to cancelable, so the dialog can be dismissed without pressing the button.
        popSystemAlert(context, title, msg, listener, true);
    }

    public static void popSystemAlert(Context context, String title, String msg, View.OnClickListener listener,
                                      boolean cancelable) {
        new MDialog(context).setTitle(title).setMessage(msg)
                .setPositiveButton(context.getString(R.string.positive), listener)
                .setCancelable(cancelable).show();
    }

    /**
     * Passes a null click listener and keeps the dialog cancelable.
     */
    public static void popAlert(Context context, String title, String msg) {
        popSystemAlert(context, title, msg, null);
    }
}
