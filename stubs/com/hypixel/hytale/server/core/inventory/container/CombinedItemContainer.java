// Part of the stand-in for the game server API: several containers seen as one, slots numbered in order.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.List;

public class CombinedItemContainer extends ItemContainer {
    private final List<ItemContainer> parts;

    public CombinedItemContainer(List<ItemContainer> parts) {
        this.parts = List.copyOf(parts);
    }

    @Override
    public short getCapacity() {
        int total = 0;
        for (ItemContainer part : parts) total += part.getCapacity();
        return (short) total;
    }

    @Override
    public ItemStack getItemStack(short slot) {
        for (ItemContainer part : parts) {
            if (slot < part.getCapacity()) return part.getItemStack(slot);
            slot -= part.getCapacity();
        }
        throw new IndexOutOfBoundsException("slot");
    }

    @Override
    protected void putSlot(short slot, ItemStack stack) {
        for (ItemContainer part : parts) {
            if (slot < part.getCapacity()) {
                part.putSlot(slot, stack);
                return;
            }
            slot -= part.getCapacity();
        }
        throw new IndexOutOfBoundsException("slot");
    }
}
