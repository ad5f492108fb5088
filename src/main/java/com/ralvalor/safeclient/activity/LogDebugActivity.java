/*
 * Shows a layout with a cancel button. Tapping it removes this app's notification with id 888 and
 * closes the screen.
 */
package com.ralvalor.safeclient.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralvalor.safeclient.R;

public class LogDebugActivity extends Activity {

    Button cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_debug_activity);
        cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelNotification();
                finish();
            }
        });


    }

    /**
     * Looks up the system notification service on each call instead of keeping it in a field.
     */
    private NotificationManager getNM() {
        return (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void cancelNotification() {
        // Cancels only the notification posted under id 888 without a tag; any other notifications
        // remain.
        getNM().cancel(888);

    }

}
