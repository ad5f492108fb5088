/*
 * Keeps one process-wide instance that holds two listener lists, one for SIM events and one for SD
 * card events. Callers register listeners, and the on... methods then call every registered
 * listener in registration order on the calling thread. SD card listeners can be removed, but SIM
 * listeners have no remove method here.
 */
package com.ralvalor.safeclient.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans SIM and SD card state changes out to the registered listeners.
 */
public class EventManager {
    private static final EventManager instance = new EventManager();
    /**
     * Copy-on-write lists let a listener add or remove listeners during a dispatch without a
     * ConcurrentModificationException, because the loop walks the snapshot taken when it began.
     * Adding the same listener twice means it is notified twice.
     */
    private final List<SimStateChangedListener> simListeners = new CopyOnWriteArrayList<>();
    private final List<SDCardStateChangeListener> sdCardListeners = new CopyOnWriteArrayList<>();

    public static EventManager getInstance() {
        return instance;
    }

    public void addSimStateChangedListener(SimStateChangedListener listener) {
        simListeners.add(listener);
    }

    public void addSDCardStateChangedListener(SDCardStateChangeListener listener) {
        sdCardListeners.add(listener);
    }

    public void removeSDCardStateChangedListener(SDCardStateChangeListener listener) {
        sdCardListeners.remove(listener);
    }

    public void onSimStateChanged(int prevState, int curState) {
        for (SimStateChangedListener listener : simListeners) {
            listener.onSimStateChanged(prevState, curState);
        }
    }

    public void onSDCardStateChanged(int status) {
        for (SDCardStateChangeListener listener : sdCardListeners) {
            listener.onSDCardStateChanged(status);
        }
    }
}
