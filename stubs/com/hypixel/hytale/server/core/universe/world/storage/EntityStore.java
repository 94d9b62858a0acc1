// Part of the stand-in for the game server API: a world's entity store; its registry is shared by every world.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.UUID;

public class EntityStore {
    public static final ComponentRegistry<EntityStore> REGISTRY = new ComponentRegistry<>();
    private final World world;
    private final Store<EntityStore> store;

    public EntityStore(World world) {
        this.world = world;
        this.store = new Store<>(REGISTRY, this);
    }

    public World getWorld() { return world; }
    public Store<EntityStore> getStore() { return store; }

    public Ref<EntityStore> getRefFromUUID(UUID uuid) {
        for (Ref<EntityStore> ref : store.getEntities(UUIDComponent.getComponentType())) {
            if (store.getComponent(ref, UUIDComponent.getComponentType()).getUuid().equals(uuid)) return ref;
        }
        return null;
    }

    public Ref<EntityStore> getRefFromNetworkId(int networkId) {
        for (Ref<EntityStore> ref : store.getEntities(NetworkId.getComponentType())) {
            if (store.getComponent(ref, NetworkId.getComponentType()).getId() == networkId) return ref;
        }
        return null;
    }
}
