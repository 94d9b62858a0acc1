// Part of the stand-in for the game server API: an immutable stack of one item type.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.protocol.ItemWithAllMetadata;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import java.util.Objects;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("Empty", 0);
    private final String itemId;
    private final int quantity;

    public ItemStack(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public ItemStack(String itemId) {
        this(itemId, 1);
    }

    public static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.isEmpty();
    }

    public boolean isEmpty() {
        return quantity <= 0 || "Empty".equals(itemId);
    }

    public String getItemId() { return itemId; }
    public int getQuantity() { return quantity; }

    /** The item asset, or Item.UNKNOWN when none is loaded under this id. */
    public Item getItem() {
        Item item = Item.getAssetMap().getAsset(itemId);
        return item != null ? item : Item.UNKNOWN;
    }

    /** This stack with another quantity; null for 0 or less. */
    public ItemStack withQuantity(int quantity) {
        return quantity <= 0 ? null : new ItemStack(itemId, quantity);
    }

    public boolean isStackableWith(ItemStack other) {
        return other != null && itemId.equals(other.itemId);
    }

    public ItemWithAllMetadata toPacket() {
        return new ItemWithAllMetadata(itemId, quantity);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && quantity == other.quantity && itemId.equals(other.itemId);
    }

    @Override
    public int hashCode() { return Objects.hash(itemId, quantity); }

    @Override
    public String toString() { return quantity + "x " + itemId; }
}
