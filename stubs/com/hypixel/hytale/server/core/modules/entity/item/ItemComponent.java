// Part of the stand-in for the game server API: an item lying in the world (item entity), with its pickup timers.
package com.hypixel.hytale.server.core.modules.entity.item;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ItemComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, ItemComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(ItemComponent.class, "Item", null, ItemComponent::new);
    private static final float PICKUP_DELAY_SECONDS = 0.5f;
    private static final float PICKUP_THROTTLE_SECONDS = 0.25f;
    private static final float PICKUP_RADIUS = 1.5f;
    private ItemStack itemStack;
    private float pickupDelay = PICKUP_DELAY_SECONDS;
    private float pickupThrottle;
    private boolean removedByPlayerPickup;

    public ItemComponent() {
    }

    public ItemComponent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public static ComponentType<EntityStore, ItemComponent> getComponentType() { return TYPE; }

    /** New item entities (not yet in the store), one per non-empty stack, at {@code position}. */
    @SuppressWarnings("unchecked")
    public static Holder<EntityStore>[] generateItemDrops(Store<EntityStore> store, List<ItemStack> stacks, Vector3d position, Rotation3f rotation) {
        List<Holder<EntityStore>> holders = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (ItemStack.isEmpty(stack)) continue;
            Holder<EntityStore> holder = new Holder<>();
            holder.addComponent(TYPE, new ItemComponent(stack));
            holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(position, rotation));
            holder.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
            holder.addComponent(NetworkId.getComponentType(), new NetworkId());
            holders.add(holder);
        }
        return holders.toArray(new Holder[0]);
    }

    public ItemStack getItemStack() { return itemStack; }
    public void setItemStack(ItemStack itemStack) { this.itemStack = itemStack; }
    public boolean isRemovedByPlayerPickup() { return removedByPlayerPickup; }
    public void setRemovedByPlayerPickup(boolean removedByPlayerPickup) { this.removedByPlayerPickup = removedByPlayerPickup; }

    public float getPickupRadius(ComponentAccessor<EntityStore> accessor) { return PICKUP_RADIUS; }

    /** Counts the pickup delay down by {@code dt}; true once it has run out. */
    public boolean pollPickupDelay(float dt) {
        pickupDelay -= dt;
        return pickupDelay <= 0;
    }

    /** True at most once per quarter second. */
    public boolean pollPickupThrottle(float dt) {
        pickupThrottle -= dt;
        if (pickupThrottle > 0) return false;
        pickupThrottle = PICKUP_THROTTLE_SECONDS;
        return true;
    }

    @Override
    public ItemComponent clone() {
        ItemComponent copy = new ItemComponent(itemStack);
        copy.pickupDelay = pickupDelay;
        copy.pickupThrottle = pickupThrottle;
        copy.removedByPlayerPickup = removedByPlayerPickup;
        return copy;
    }
}
