/*
 * Shows one confirm/cancel dialog with a fixed title and the caller's message. Confirm closes the
 * dialog and then calls the callback. Cancel only closes it.
 */
package com.ralvalor.safeclient.certcreation.util;

import android.app.Activity;

import com.ralvalor.dialog.BindIdentifyDialog;
import com.ralvalor.safeclient.certcreation.R;

/** Asks to install (or update) a needed app; confirm calls back. */
public class DialogUtil {
    /**
     * A callback with varargs; install calls it with no arguments, so objects is an empty array.
     */
    public interface DialogInterface {
        void onSuccess(Object... objects);
    }

    public static void install(Activity activity, String text, final DialogInterface callback) {
        final BindIdentifyDialog dialog = new BindIdentifyDialog(activity);
        dialog.setTitle(R.string.verify_permission_title);
        dialog.setMessage(text);
        dialog.setModel(2);
        dialog.setNegativeButtonText(R.string.cancel);
        dialog.setPositiveButtonText(R.string.confirm);
        dialog.setClickListener(new BindIdentifyDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                // The dialog is dismissed before the callback runs, so whatever the callback opens
                // is not left under it.
                dialog.dismiss();
                callback.onSuccess();
            }

            @Override
            public void doCancel() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
