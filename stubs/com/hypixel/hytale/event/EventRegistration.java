// Part of the stand-in for the game server API: one handler on the event bus; unregister() takes it off.
package com.hypixel.hytale.event;

import java.util.function.Consumer;

public final class EventRegistration {
    final Class<?> eventClass;
    final Object key;
    final boolean global;
    final Consumer<Object> handler;
    private final EventBus bus;

    EventRegistration(EventBus bus, Class<?> eventClass, Object key, boolean global, Consumer<Object> handler) {
        this.bus = bus;
        this.eventClass = eventClass;
        this.key = key;
        this.global = global;
        this.handler = handler;
    }

    public void unregister() {
        bus.unregister(this);
    }
}
