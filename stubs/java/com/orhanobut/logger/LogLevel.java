// Stand-in for the orhanobut Logger 1.x library (not served by a registry): the members this app calls.
package com.orhanobut.logger;

public enum LogLevel {
    FULL, NONE
}
