/*
 * Holds one shared Otto event bus, reached through getMainProvider, that accepts posts from any
 * thread.
 */
package com.ralvalor.safeclient.architecture;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public class BusProvider {

    public static final Bus mainBus = new Bus(ThreadEnforcer.ANY);

    public static Bus getMainProvider() {
        return mainBus;
    }

}
