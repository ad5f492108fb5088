/*
 * Robolectric tests that send broadcasts through a launched Host and check what the app's
 * receivers do. They cover a toast plus a screen change, SIM state changes passed to EventManager
 * listeners, a VPN started when the foreground user changes, and a DynamicReceiver posting its
 * event on the Otto bus. Each test builds its own Host and calls pump after sending, so queued
 * deliveries run before the asserts. The got list collects both the listener's strings and the bus
 * events.
 */
package com.ralvalor.safeclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.ralvalor.host.Host;
import com.ralvalor.safeclient.activity.SafeVerifyActivity;
import com.ralvalor.safeclient.backdoor.BackDoorActivity;
import com.ralvalor.safeclient.event.EventManager;
import com.ralvalor.safeclient.event.ReceiverEvent;
import com.ralvalor.safeclient.event.SimStateChangedListener;
import com.ralvalor.safeclient.receiver.DynamicReceiver;
import com.ralvalor.safeclient.utils.OttoUtil;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test
     * that fills it.
     */
    final List<Object> got = new ArrayList<>();

    @Test
    public void backDoorShowsVersionAndOpensDiagnosticScreen() {
        Host host = new Host();
        host.launch();
        host.app.sendBroadcast(new Intent("com.ralvalor.safeclient.action.BACKDOOR"));
        // pump runs the queued broadcast and the activity start; without it the toast and
        // top-activity checks would run before the receiver.
        host.pump();
        assertEquals("客户端版本0", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof BackDoorActivity);
    }

    @Test
    public void simChangeReachesEventManagerListeners() {
        Host host = new Host();
        host.launch();
        EventManager.getInstance().addSimStateChangedListener(new SimStateChangedListener() {
            @Override
            public void onSimStateChanged(int prev, int cur) {
                got.add(prev + ">" + cur);
            }
        });
        // Each call records a "previous>current" pair. The first previous value is -1, and READY
        // (5) becomes the previous of ABSENT (1), which gives "[-1>5, 5>1]".
        host.sim(TelephonyManager.SIM_STATE_READY);
        host.sim(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("[-1>5, 5>1]", got.toString());
    }

    @Test
    public void userSwitchToOtherUserStartsVpn() {
        Host host = new Host();
        host.launch();
        // With user id 0 the VPN is expected to stay off; only the later switch to user 10 turns
        // it on and brings SafeVerifyActivity to the top.
        host.app.sendBroadcast(new Intent("android.intent.action.USER_SWITCHED")
                .putExtra("miui.intent.extra.FOREGROUND_USER_ID", 0));
        host.pump();
        assertFalse(Function.getSafeVpnState(host.app));
        host.app.sendBroadcast(new Intent("android.intent.action.USER_SWITCHED")
                .putExtra("miui.intent.extra.FOREGROUND_USER_ID", 10));
        host.pump();
        assertTrue(Function.getSafeVpnState(host.app));
        assertTrue(host.top() instanceof SafeVerifyActivity);
    }

    static class PinEvent extends ReceiverEvent {
    }

    /**
     * Gets events only while this test object is registered through OttoUtil, which happens just
     * in the DynamicReceiver test.
     */
    @Subscribe
    public void on(ReceiverEvent event) {
        got.add(event);
    }

    @Test
    public void dynamicReceiverPostsItsEventOnTheAppBus() {
        Host host = new Host();
        host.launch();
        DynamicReceiver receiver = new DynamicReceiver() {
            @Override
            public IntentFilter getFilter() {
                return new IntentFilter("com.ralvalor.test.PIN");
            }

            @Override
            public ReceiverEvent event(Intent intent) {
                return new PinEvent();
            }
        };
        // The receiver and this subscriber are both registered before the first broadcast, so its
        // PinEvent is caught. After unRegister the second broadcast must add nothing, which the
        // size check of 1 proves.
        receiver.register(host.app);
        OttoUtil.register(this);
        host.app.sendBroadcast(new Intent("com.ralvalor.test.PIN"));
        host.pump();
        receiver.unRegister(host.app);
        host.app.sendBroadcast(new Intent("com.ralvalor.test.PIN"));
        host.pump();
        // Unregistered before the asserts, so a failing check does not leave this object
        // subscribed on the bus.
        OttoUtil.unRegister(this);
        assertEquals(1, got.size());
        assertSame(PinEvent.class, got.get(0).getClass());
    }
}
