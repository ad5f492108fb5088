// Stand-in for the orhanobut Logger 1.x library (not served by a registry): the members this app calls.
package com.orhanobut.logger;

public class Settings {
    int methodCount = 2;
    LogLevel logLevel = LogLevel.FULL;

    public Settings methodCount(int methodCount) {
        this.methodCount = methodCount;
        return this;
    }

    public Settings logLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
        return this;
    }
}
