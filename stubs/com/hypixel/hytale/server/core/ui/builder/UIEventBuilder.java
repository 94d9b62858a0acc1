// Part of the stand-in for the game server API: records the event bindings of a page build or update.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBinding;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class UIEventBuilder {
    public static final CustomUIEventBinding[] EMPTY_EVENT_BINDING_ARRAY = new CustomUIEventBinding[0];
    private final List<CustomUIEventBinding> bindings = new ArrayList<>();

    public void addEventBinding(CustomUIEventBindingType type, String selector, EventData data, boolean locksInterface) {
        bindings.add(new CustomUIEventBinding(type, selector, data == null ? Map.of() : Map.copyOf(data.getEvents()), locksInterface));
    }

    public CustomUIEventBinding[] getEvents() {
        return bindings.toArray(CustomUIEventBinding[]::new);
    }
}
