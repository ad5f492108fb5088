/*
 * Bus event that carries a class-name string, set at construction, for subscribers to match.
 */
package com.ralvalor.safeclient.ottoobj;

public class FinishActivityEvent {
    String className;
    public FinishActivityEvent(String className){
        this.className=className;
    }

    public String getClassName() {
        return className;
    }
}
