// Part of the stand-in for the game server API: whole-inventory operations.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class InventoryUtils {
    private InventoryUtils() {
    }

    /** Empties every inventory section of the entity, dropping each stack as an item entity where it stands. */
    public static void dropAllItemStacks(Ref<EntityStore> ref, Store<EntityStore> store) {
        for (ComponentType<EntityStore, ? extends InventoryComponent> section : InventoryComponent.EVERYTHING) {
            InventoryComponent component = store.getComponent(ref, section);
            if (component == null) continue;
            ItemContainer container = component.getInventory();
            for (short slot = 0; slot < container.getCapacity(); slot++) {
                ItemStack stack = container.removeItemStackFromSlot(slot);
                if (!ItemStack.isEmpty(stack)) ItemUtils.dropItem(ref, stack, store);
            }
        }
    }
}
