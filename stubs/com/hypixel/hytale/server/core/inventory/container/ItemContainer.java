// Part of the stand-in for the game server API: numbered slots of item stacks.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;

import java.util.function.Predicate;

public abstract class ItemContainer {
    public abstract short getCapacity();

    /** The stack in {@code slot}, null when empty. */
    public abstract ItemStack getItemStack(short slot);

    protected abstract void putSlot(short slot, ItemStack stack);

    public ItemStack setItemStackForSlot(short slot, ItemStack stack) {
        ItemStack previous = getItemStack(slot);
        putSlot(slot, ItemStack.isEmpty(stack) ? null : stack);
        return previous;
    }

    /** Replaces the slot's stack only when it still is {@code expected}. */
    public boolean replaceItemStackInSlot(short slot, ItemStack expected, ItemStack replacement) {
        ItemStack current = getItemStack(slot);
        if (!java.util.Objects.equals(current, ItemStack.isEmpty(expected) ? null : expected)) return false;
        putSlot(slot, ItemStack.isEmpty(replacement) ? null : replacement);
        return true;
    }

    public ItemStack removeItemStackFromSlot(short slot) {
        ItemStack previous = getItemStack(slot);
        putSlot(slot, null);
        return previous;
    }

    public void clear() {
        for (short slot = 0; slot < getCapacity(); slot++) putSlot(slot, null);
    }

    private static int maxStack(ItemStack stack) {
        return Math.max(1, stack.getItem().getMaxStack());
    }

    /** Tops up stacks of the same item, then fills empty slots; what does not fit is the remainder. */
    public ItemStackTransaction addItemStack(ItemStack stack) {
        if (ItemStack.isEmpty(stack)) return new ItemStackTransaction(true, stack, null);
        int left = stack.getQuantity();
        int max = maxStack(stack);
        for (short slot = 0; slot < getCapacity() && left > 0; slot++) {
            ItemStack current = getItemStack(slot);
            if (current != null && current.isStackableWith(stack) && current.getQuantity() < max) {
                int moved = Math.min(left, max - current.getQuantity());
                putSlot(slot, current.withQuantity(current.getQuantity() + moved));
                left -= moved;
            }
        }
        for (short slot = 0; slot < getCapacity() && left > 0; slot++) {
            if (ItemStack.isEmpty(getItemStack(slot))) {
                int moved = Math.min(left, max);
                putSlot(slot, stack.withQuantity(moved));
                left -= moved;
            }
        }
        return new ItemStackTransaction(left < stack.getQuantity(), stack, stack.withQuantity(left));
    }

    /** Removes that many of the item across slots; nothing is removed when there are too few. */
    public ItemStackTransaction removeItemStack(ItemStack stack) {
        int have = countItemStacks(s -> s.isStackableWith(stack));
        if (have < stack.getQuantity()) return new ItemStackTransaction(false, stack, stack);
        int left = stack.getQuantity();
        for (short slot = 0; slot < getCapacity() && left > 0; slot++) {
            ItemStack current = getItemStack(slot);
            if (current != null && current.isStackableWith(stack)) {
                int taken = Math.min(left, current.getQuantity());
                putSlot(slot, current.withQuantity(current.getQuantity() - taken));
                left -= taken;
            }
        }
        return new ItemStackTransaction(true, stack, null);
    }

    /** The total quantity of the stacks that match. */
    public int countItemStacks(Predicate<ItemStack> filter) {
        int count = 0;
        for (short slot = 0; slot < getCapacity(); slot++) {
            ItemStack current = getItemStack(slot);
            if (!ItemStack.isEmpty(current) && filter.test(current)) count += current.getQuantity();
        }
        return count;
    }
}
