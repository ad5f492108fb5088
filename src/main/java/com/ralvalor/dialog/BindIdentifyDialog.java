/*
 * Two-button dialog whose clicks go to one ClickListenerInterface; setModel switches between
 * showing the message and showing a PIN field. A caller reads the typed PIN with getPinCode. After
 * a wrong PIN, showPinTips shows an error line, and clearPin empties the field and hides that line
 * again.
 */
package com.ralvalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvalor.R;

/** Title, message and two buttons (model 2), or a PIN entry with its error tip (model 3). */
public class BindIdentifyDialog extends Dialog {
    public interface ClickListenerInterface {
        void doConfirm();

        void doCancel();
    }

    private final TextView title, message, tips;
    private final EditText pin;
    private final Button negative, positive;
    private ClickListenerInterface listener;

    public BindIdentifyDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_bind_identify);
        title = findViewById(R.id.dialog_title);
        message = findViewById(R.id.dialog_message);
        tips = findViewById(R.id.dialog_tips);
        pin = findViewById(R.id.dialog_pin);
        negative = findViewById(R.id.dialog_cancel);
        positive = findViewById(R.id.dialog_confirm);
        // Clicks before setClickListener, or with a null listener, do nothing; neither button
        // dismisses the dialog, so the listener decides when to close it.
        negative.setOnClickListener(v -> { if (listener != null) listener.doCancel(); });
        positive.setOnClickListener(v -> { if (listener != null) listener.doConfirm(); });
    }

    @Override
    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    public void setMessage(int resId) {
        message.setText(resId);
    }

    /**
     * Only the value 3 is special: setModel(3) hides the message and shows the PIN field, while 2
     * or any other number shows the message and hides the field.
     */
    public void setModel(int model) {
        message.setVisibility(model == 3 ? View.GONE : View.VISIBLE);
        pin.setVisibility(model == 3 ? View.VISIBLE : View.GONE);
    }

    public void setNegativeButtonText(int resId) {
        negative.setText(resId);
    }

    public void setPositiveButtonText(int resId) {
        positive.setText(resId);
    }

    public void setClickListener(ClickListenerInterface listener) {
        this.listener = listener;
    }

    public String getPinCode() {
        return pin.getText().toString();
    }

    public void clearPin() {
        pin.setText("");
        tips.setVisibility(View.GONE);
    }

    public void showPinTips(String text) {
        tips.setText(text);
        tips.setVisibility(View.VISIBLE);
    }
}
