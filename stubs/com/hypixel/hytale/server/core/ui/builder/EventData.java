// Part of the stand-in for the game server API: the data a UI event binding sends ("@Key" values are read from elements).
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventData {
    private final Map<String, String> events = new LinkedHashMap<>();

    public static EventData of(String key, String value) {
        return new EventData().append(key, value);
    }

    public EventData append(String key, String value) {
        events.put(key, value);
        return this;
    }

    public Map<String, String> getEvents() { return events; }
}
