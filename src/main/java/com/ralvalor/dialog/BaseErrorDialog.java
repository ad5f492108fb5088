/*
 * One-button error dialog assembled through BaseErrorBuilder: the builder creates the dialog at
 * once, each setter writes straight into its views, and create hands back that same instance. It
 * reuses the identify dialog's layout and hides the parts it does not need.
 */
package com.ralvalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ralvalor.R;

/** An error notice with one button. */
public class BaseErrorDialog extends Dialog {
    /**
     * Private, so only the builder makes one; hiding the PIN field and the cancel button leaves
     * the title, the message and the confirm button.
     */
    private BaseErrorDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_bind_identify);
        findViewById(R.id.dialog_pin).setVisibility(View.GONE);
        findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
    }

    public static class BaseErrorBuilder {
        private final BaseErrorDialog dialog;

        public BaseErrorBuilder(Context context) {
            dialog = new BaseErrorDialog(context);
        }

        public BaseErrorBuilder setTitle(int resId) {
            ((TextView) dialog.findViewById(R.id.dialog_title)).setText(resId);
            return this;
        }

        public BaseErrorBuilder setContent(String text) {
            ((TextView) dialog.findViewById(R.id.dialog_message)).setText(text);
            return this;
        }

        /**
         * The button does not close the dialog by itself; the listener has to dismiss it.
         */
        public BaseErrorBuilder setPositiveButton(int resId, View.OnClickListener listener) {
            TextView button = dialog.findViewById(R.id.dialog_confirm);
            button.setText(resId);
            button.setOnClickListener(listener);
            return this;
        }

        public BaseErrorDialog create() {
            return dialog;
        }
    }
}
