/*
 * Shows each of the app's dialog kinds on a launched activity and checks its texts, which parts
 * are visible and what each click does. shown takes the latest dialog Robolectric recorded and
 * fails unless it is showing, so each test must show a dialog before calling it. text reads a
 * TextView of a dialog by id.
 */
package com.ralvalor.safeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ralvalor.host.Host;
import com.ralvalor.safeclient.activity.LogDebugActivity;
import com.ralvalor.safeclient.ui.AlertUtil;
import com.ralvalor.safeclient.ui.DialogWrapper;
import com.ralvalor.safeclient.ui.HisRecDialog;
import com.ralvalor.safeclient.ui.MDialog;
import com.ralvalor.safeclient.wrapper.QuitWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    static Dialog shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d;
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void logDebugButtonCancelsNotification888AndCloses() {
        Host host = new Host();
        host.launch();
        // Notification 888 is posted before LogDebugActivity opens, so the cancel button must
        // remove it as well as leave the activity.
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        nm.notify(888, new Notification());
        host.start(new Intent(host.app, LogDebugActivity.class));
        host.click("cancel");
        assertEquals(0, shadowOf(nm).size());
        assertFalse(host.top() instanceof LogDebugActivity);
    }

    @Test
    public void alertShowsTitleTextAndDismissingOk() {
        Activity a = new Host().launch();
        AlertUtil.popAlert(a, "提示", "vpn安全认证成功");
        Dialog d = shown();
        assertEquals("提示", text(d, R.id.mDialog_title));
        assertEquals("vpn安全认证成功", text(d, R.id.mDialog_message));
        // popAlert has a single button: cancel is GONE and ok dismisses the dialog.
        assertEquals(View.GONE, d.findViewById(R.id.mDialog_cancel).getVisibility());
        d.findViewById(R.id.mDialog_ok).performClick();
        assertFalse(d.isShowing());
        // popSystemAlert works from the application context, not only from an activity.
        AlertUtil.popSystemAlert(a.getApplicationContext(), "Alert", "no hitom", null);
        assertEquals("no hitom", text(shown(), R.id.mDialog_message));
    }

    @Test
    public void mdialogTwoButtonsRunTheirListeners() {
        Activity a = new Host().launch();
        final StringBuilder clicks = new StringBuilder();
        MDialog m = new MDialog(a).setTitle(R.string.alert).setMessage("m");
        m.setNegativeButton("No", new View.OnClickListener() {
            public void onClick(View v) {
                clicks.append("no");
            }
        });
        // The negative button's listener runs and leaves the dialog up. The positive button has a
        // null listener and still closes the dialog.
        m.setPositiveButton("Yes", null);
        m.show();
        Dialog d = shown();
        assertEquals(View.VISIBLE, d.findViewById(R.id.mDialog_btn_line).getVisibility());
        d.findViewById(R.id.mDialog_cancel).performClick();
        assertEquals("no", clicks.toString());
        assertTrue(d.isShowing());
        d.findViewById(R.id.mDialog_ok).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void wrapperExitDialogExitsTheApp() {
        Host host = new Host();
        Activity a = host.launch();
        // The empty second message leaves tv_message2 INVISIBLE, so it keeps its space rather than
        // going GONE.
        new DialogWrapper().showTitleClickableMessage1BtnDialog(a, "T", "line 1", "", "Exit");
        Dialog d = shown();
        assertEquals("T", text(d, R.id.tv_title));
        assertEquals("line 1", text(d, R.id.tv_message1));
        assertEquals(View.INVISIBLE, d.findViewById(R.id.tv_message2).getVisibility());
        d.findViewById(R.id.mDialog_ok).performClick();
        // pump lets the main looper run what the Exit click set off before the checks.
        host.pump();
        assertFalse(d.isShowing());
        assertTrue(QuitWrapper.getHasBeenQuit(a));
        // Either finishing or already destroyed is accepted, because the state depends on how far
        // the looper got.
        assertTrue(a.isFinishing() || a.isDestroyed());
    }

    @Test
    public void wrapperLoadingDialogShowsAndDismisses() {
        Activity a = new Host().launch();
        DialogWrapper w = new DialogWrapper();
        w.showLoadingDialog(a);
        Dialog d = shown();
        w.dismissLoadingDialog();
        assertFalse(d.isShowing());
    }

    @Test
    public void hisRecDialogShowsTextSetBeforeShowAndBackCancels() {
        Activity a = new Host().launch();
        HisRecDialog h = new HisRecDialog(a);
        h.setText("history");
        h.show();
        // Text set before show still appears once the dialog's layout is up.
        assertEquals("history", text(h, R.id.dialog_text));
        h.findViewById(R.id.dialog_button_back).performClick();
        assertFalse(h.isShowing());
    }
}
