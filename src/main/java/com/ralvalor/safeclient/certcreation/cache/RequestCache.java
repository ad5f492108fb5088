package com.ralvalor.safeclient.certcreation.cache;

import java.util.concurrent.ConcurrentHashMap;

/** Card ID → device type of the cards the list has read, so a request can re-check its card. */
public class RequestCache {
    private static final RequestCache INSTANCE = new RequestCache();
    private final ConcurrentHashMap<String, Integer> types = new ConcurrentHashMap<>();

    public static RequestCache getInstance() {
        return INSTANCE;
    }

    public void putType(String cardId, int devType) {
        types.put(cardId, devType);
    }

    public Integer getType(String cardId) {
        return cardId == null ? null : types.get(cardId);
    }
}
