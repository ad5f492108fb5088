/*
 * Builds a non-cancelable one-button notice for a refused permission and shows it; build must run
 * before show, since show uses the dialog that build creates.
 */
package com.ralvalor.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.ralvalor.R;

/** The notice for one refused permission (0 = storage, 1 = phone, 2 = camera) that leads to the app's settings page. */
public class SinglePermissionDialog {
    private BaseErrorDialog dialog;

    public void build(final Activity activity, int permission) {
        // The permission number indexes the permission_names array, so a number outside it throws
        // ArrayIndexOutOfBoundsException.
        String name = activity.getResources().getStringArray(R.array.permission_names)[permission];
        dialog = new BaseErrorDialog.BaseErrorBuilder(activity)
                .setTitle(R.string.verify_permission_title)
                .setContent(activity.getString(R.string.permission_content, name))
                .setPositiveButton(R.string.ok, v -> {
                    // The field is read at click time, after build has assigned it.
                    dialog.dismiss();
                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null)));
                }).create();
        dialog.setCancelable(false);
    }

    public void show() {
        dialog.show();
    }
}
