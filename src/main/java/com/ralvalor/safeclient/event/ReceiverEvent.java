/*
 * Empty base type for the events that DynamicReceiver posts to the bus.
 */
package com.ralvalor.safeclient.event;

/**
 * @desc 广播的基类
 */
public class ReceiverEvent {

    public ReceiverEvent() {

    }

}
