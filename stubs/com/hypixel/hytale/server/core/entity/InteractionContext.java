// Part of the stand-in for the game server API: who runs an interaction, with what item, on what target.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class InteractionContext {
    private final Ref<EntityStore> entity;
    private final Ref<EntityStore> targetEntity;
    private final CommandBuffer<EntityStore> commandBuffer;
    private final ItemContainer heldItemContainer;
    private final int heldItemSlot;
    private final ItemStack heldItem;
    private final BlockPosition targetBlock;
    private final InteractionSyncData state = new InteractionSyncData();

    public static class InteractionSyncData {
        public InteractionState state = InteractionState.NotFinished;
    }

    public InteractionContext(Ref<EntityStore> entity, Ref<EntityStore> targetEntity, CommandBuffer<EntityStore> commandBuffer,
                              ItemContainer heldItemContainer, int heldItemSlot, BlockPosition targetBlock) {
        this.entity = entity;
        this.targetEntity = targetEntity;
        this.commandBuffer = commandBuffer;
        this.heldItemContainer = heldItemContainer;
        this.heldItemSlot = heldItemSlot;
        this.targetBlock = targetBlock;
        this.heldItem = heldItemContainer == null || heldItemSlot < 0 ? null : heldItemContainer.getItemStack((short) heldItemSlot);
    }

    /** A context for an entity that runs interactions on behalf of another (no held item). */
    public static InteractionContext forProxyEntity(InteractionManager manager, Ref<EntityStore> source, Ref<EntityStore> target, Store<EntityStore> store) {
        return new InteractionContext(source, target, null, null, -1, null);
    }

    /** The context with its command buffer set, as the manager runs it. */
    public InteractionContext withCommandBuffer(CommandBuffer<EntityStore> buffer) {
        return new InteractionContext(entity, targetEntity, buffer, heldItemContainer, heldItemSlot, targetBlock);
    }

    public Ref<EntityStore> getEntity() { return entity; }
    public Ref<EntityStore> getTargetEntity() { return targetEntity; }
    public CommandBuffer<EntityStore> getCommandBuffer() { return commandBuffer; }
    public ItemContainer getHeldItemContainer() { return heldItemContainer; }
    /** The held item's slot in its container, negative when nothing is held. */
    public int getHeldItemSlot() { return heldItemSlot; }
    public BlockPosition getTargetBlock() { return targetBlock; }
    public InteractionSyncData getState() { return state; }

    /** The item held when the chain was started (the slot may hold another by now). */
    public ItemStack getHeldItem() { return heldItem; }
}
