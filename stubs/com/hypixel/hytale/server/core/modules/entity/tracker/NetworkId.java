// Part of the stand-in for the game server API: the id clients know an entity by.
package com.hypixel.hytale.server.core.modules.entity.tracker;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.atomic.AtomicInteger;

public class NetworkId implements Component<EntityStore> {
    private static final AtomicInteger NEXT = new AtomicInteger(1);
    private static final ComponentType<EntityStore, NetworkId> TYPE =
            EntityStore.REGISTRY.registerComponent(NetworkId.class, "NetworkId", null, NetworkId::new);
    private final int id;

    public NetworkId() { this(NEXT.getAndIncrement()); }

    public NetworkId(int id) { this.id = id; }

    public static ComponentType<EntityStore, NetworkId> getComponentType() { return TYPE; }

    public int getId() { return id; }

    @Override
    public NetworkId clone() { return this; }
}
