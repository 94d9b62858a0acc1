// Part of the stand-in for the game server API: finds entities around a point.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.List;

public final class TargetUtil {
    private TargetUtil() {
    }

    public static List<Ref<EntityStore>> getAllEntitiesInSphere(Vector3d center, double radius, Store<EntityStore> store) {
        List<Ref<EntityStore>> out = new ArrayList<>();
        for (Ref<EntityStore> ref : store.getEntities(TransformComponent.getComponentType())) {
            if (store.getComponent(ref, TransformComponent.getComponentType()).getPosition().distanceSquared(center) <= radius * radius) out.add(ref);
        }
        return out;
    }
}
