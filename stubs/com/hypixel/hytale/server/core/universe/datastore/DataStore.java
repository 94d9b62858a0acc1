// Part of the stand-in for the game server API: saved values by key (kept in memory here, as if on disk).
package com.hypixel.hytale.server.core.universe.datastore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataStore<T> {
    private final Map<String, T> saved = new ConcurrentHashMap<>();

    /** The value saved under {@code key}, null when none. */
    public T load(String key) { return saved.get(key); }

    public void save(String key, T value) { saved.put(key, value); }

    public void remove(String key) { saved.remove(key); }
}
