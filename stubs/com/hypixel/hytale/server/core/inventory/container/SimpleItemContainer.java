// Part of the stand-in for the game server API: an item container with its own slots.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

public class SimpleItemContainer extends ItemContainer {
    private final ItemStack[] slots;

    public SimpleItemContainer(short capacity) {
        this.slots = new ItemStack[capacity];
    }

    @Override
    public short getCapacity() { return (short) slots.length; }

    @Override
    public ItemStack getItemStack(short slot) { return slots[slot]; }

    @Override
    protected void putSlot(short slot, ItemStack stack) { slots[slot] = stack; }

    /** Adds each stack to {@code container}; what does not fit is dropped as an item entity where the entity stands. */
    public static void addOrDropItemStacks(Store<EntityStore> store, Ref<EntityStore> ref, ItemContainer container, List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            ItemStack remainder = container.addItemStack(stack).getRemainder();
            if (!ItemStack.isEmpty(remainder)) ItemUtils.dropItem(ref, remainder, store);
        }
    }

    public SimpleItemContainer copy() {
        SimpleItemContainer copy = new SimpleItemContainer(getCapacity());
        System.arraycopy(slots, 0, copy.slots, 0, slots.length);
        return copy;
    }
}
