/*
 * Bus event with no payload; subscribers react to its type alone.
 */
package com.ralvalor.safeclient.ottoobj;

public class ExitAppEvent {
    public ExitAppEvent(){
        super();
    }
}
