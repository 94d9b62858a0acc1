// Part of the stand-in for the game server API: the outcome of adding or removing a stack.
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public record ItemStackTransaction(boolean succeeded, ItemStack query, ItemStack remainder) {
    /** What did not fit (or was not found), null when nothing is left. */
    public ItemStack getRemainder() { return remainder; }

    public boolean succeeded() { return succeeded; }
}
