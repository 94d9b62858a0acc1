// Part of the stand-in for the game server API: dispatches an event to the handlers of its key and the global ones.
package com.hypixel.hytale.event;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBus {
    private final List<EventRegistration> registrations = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <E> EventRegistration register(Class<E> eventClass, Object key, boolean global, Consumer<? super E> handler) {
        EventRegistration registration = new EventRegistration(this, eventClass, key, global, (Consumer<Object>) handler);
        registrations.add(registration);
        return registration;
    }

    void unregister(EventRegistration registration) {
        registrations.remove(registration);
    }

    public <E> Dispatcher<E> dispatchFor(Class<E> eventClass, Object key) {
        return event -> dispatch(event, key);
    }

    public <E> Dispatcher<E> dispatchFor(Class<E> eventClass) {
        return dispatchFor(eventClass, null);
    }

    /** Calls, in registration order, every handler for the event's class that is global or registered under {@code key}. */
    public <E> E dispatch(E event, Object key) {
        for (EventRegistration registration : registrations) {
            if (registration.eventClass.isInstance(event)
                    && (registration.global || Objects.equals(registration.key, key))) {
                registration.handler.accept(event);
            }
        }
        return event;
    }

    @FunctionalInterface
    public interface Dispatcher<E> {
        E dispatch(E event);
    }
}
