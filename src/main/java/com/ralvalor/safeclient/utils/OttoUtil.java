/*
 * Forwards register, unregister and post to the bus returned by BusProvider.getMainProvider, so
 * all callers share that bus. A subscriber's handlers receive posted events only while it is
 * registered.
 */
package com.ralvalor.safeclient.utils;

import com.ralvalor.safeclient.architecture.BusProvider;

/**
 * Registers subscribers on the app's one Otto bus.
 */
public class OttoUtil {
    public static void register(Object subscriber) {
        BusProvider.getMainProvider().register(subscriber);
    }

    public static void unRegister(Object subscriber) {
        BusProvider.getMainProvider().unregister(subscriber);
    }

    public static void post(Object event) {
        BusProvider.getMainProvider().post(event);
    }
}
