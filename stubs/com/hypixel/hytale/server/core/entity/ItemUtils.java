// Part of the stand-in for the game server API: drops an item stack as an item entity where an entity stands.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

public final class ItemUtils {
    private ItemUtils() {
    }

    /** The new item entity, or null when the stack is empty or the entity has no position. */
    public static Ref<EntityStore> dropItem(Ref<EntityStore> ref, ItemStack stack, Store<EntityStore> store) {
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null || ItemStack.isEmpty(stack)) return null;
        var holders = ItemComponent.generateItemDrops(store, List.of(stack), transform.getPosition(), transform.getRotation());
        return store.addEntity(holders[0], AddReason.SPAWN);
    }
}
