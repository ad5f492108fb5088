package com.ralvalor.key.zhongfu;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers the device, application and container handles opened on Zhongfu keys, by MAC and names. A get returns 0
 * and fills the handle when it is known, -1 otherwise.
 */
class ZhongfuDevState {
    private final Map<String, Long> handles = new HashMap<>();

    synchronized void init() {
        handles.clear();
    }

    private synchronized long get(String key, long[] handle) {
        Long h = handles.get(key);
        if (h == null) return -1;
        handle[0] = h;
        return 0;
    }

    private synchronized void put(String key, long[] handle) {
        handles.put(key, handle[0]);
    }

    long getDev(String mac, long[] devHandle) {
        return get(mac, devHandle);
    }

    void updateDev(String mac, long[] devHandle) {
        put(mac, devHandle);
    }

    long getApp(String mac, String app, long[] appHandle) {
        return get(mac + "/" + app, appHandle);
    }

    void updateApp(String mac, String app, long[] appHandle) {
        put(mac + "/" + app, appHandle);
    }

    long getContainer(String mac, String app, String con, long[] conHandle) {
        return get(mac + "/" + app + "/" + con, conHandle);
    }

    void updateContainer(String mac, String app, String con, long[] conHandle) {
        put(mac + "/" + app + "/" + con, conHandle);
    }
}
