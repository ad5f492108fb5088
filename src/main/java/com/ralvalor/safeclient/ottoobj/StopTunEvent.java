/*
 * Bus event with no fields; its type alone identifies it to subscribers.
 */
package com.ralvalor.safeclient.ottoobj;

public class StopTunEvent {
    public StopTunEvent() {
        super();
    }
}
