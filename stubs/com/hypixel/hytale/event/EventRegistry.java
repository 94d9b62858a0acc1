// Part of the stand-in for the game server API: registers handlers on the bus and can take them all off again.
package com.hypixel.hytale.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class EventRegistry {
    private final EventBus bus;
    private final List<EventRegistration> registrations = new ArrayList<>();

    public EventRegistry(EventBus bus) {
        this.bus = bus;
    }

    private synchronized EventRegistration add(EventRegistration registration) {
        registrations.add(registration);
        return registration;
    }

    /** A handler for events dispatched without a key. */
    public <E> EventRegistration register(Class<E> eventClass, Consumer<? super E> handler) {
        return add(bus.register(eventClass, null, false, handler));
    }

    /** A handler for events dispatched under {@code key}. */
    public <E> EventRegistration register(Class<E> eventClass, Object key, Consumer<? super E> handler) {
        return add(bus.register(eventClass, key, false, handler));
    }

    /** A handler for every event of the class, whatever its key. */
    public <E> EventRegistration registerGlobal(Class<E> eventClass, Consumer<? super E> handler) {
        return add(bus.register(eventClass, null, true, handler));
    }

    public synchronized void shutdown() {
        for (EventRegistration registration : registrations) registration.unregister();
        registrations.clear();
    }
}
