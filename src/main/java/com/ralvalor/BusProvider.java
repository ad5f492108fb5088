/*
 * Static shortcuts that forward every call to the single bus returned by the architecture
 * package's BusProvider, so all callers share one bus.
 */
package com.ralvalor;

import com.squareup.otto.Bus;

/** The app's one Otto bus (architecture.BusProvider.mainBus), with static helpers. */
public class BusProvider {
    public static Bus getMainProvider() {
        return com.ralvalor.safeclient.architecture.BusProvider.getMainProvider();
    }

    public static void post(Object event) {
        getMainProvider().post(event);
    }

    public static void register(Object subscriber) {
        getMainProvider().register(subscriber);
    }

    /**
     * Forwards to Otto's unregister, which throws if the subscriber was never registered.
     */
    public static void unRegister(Object subscriber) {
        getMainProvider().unregister(subscriber);
    }
}
