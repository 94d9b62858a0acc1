package com.evvoria.dungeonframework.features.boss.loot;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Auto-picks up owner-bound boss loot for its owner on entity-tick. Only the
 * player whose UUID is stored in the item's {@link BossLootOwnerComponent}
 * receives the item.
 *
 * <p>Gates applied before the transfer:
 * <ul>
 *   <li>{@link ItemComponent#pollPickupDelay} — minimum age before pickup.</li>
 *   <li>{@link ItemComponent#pollPickupThrottle} — rate-limit on the
 *       give/transfer step.</li>
 *   <li>{@link ItemComponent#getPickupRadius} — pull radius around the owner.</li>
 * </ul>
 * The owner must be online, alive and in the same store as the item.</p>
 */
public final class BossLootPickupSystem extends EntityTickingSystem<EntityStore> {
    /**
     * Built at construction and calls getComponentType(), so this system must be created only
     * after BossLootOwnerComponent is registered.
     */
    private final Query<EntityStore> query = Query.and(
            BossLootOwnerComponent.getComponentType(),
            ItemComponent.getComponentType(),
            TransformComponent.getComponentType());

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return this.query;
    }

    @Override
    public boolean isParallel(int archetypeChunkSize, int taskCount) {
        return false;
    }

    @Override
    public void tick(
            float dt,
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        Ref<EntityStore> itemRef = archetypeChunk.getReferenceTo(index);
        if (!itemRef.isValid()) {
            return;
        }

        BossLootOwnerComponent owner = archetypeChunk.getComponent(index, BossLootOwnerComponent.getComponentType());
        if (owner == null) {
            return;
        }
        UUID ownerUuid = owner.getOwnerUuid();
        if (ownerUuid == null) {
            return;
        }

        ItemComponent itemComp = archetypeChunk.getComponent(index, ItemComponent.getComponentType());
        if (itemComp == null) {
            return;
        }
        // Pickup-delay and pickup-throttle gates before the transfer step.
        if (!itemComp.pollPickupDelay(dt)) {
            return;
        }
        if (!itemComp.pollPickupThrottle(dt)) {
            return;
        }

        TransformComponent itemTransform = archetypeChunk.getComponent(index, TransformComponent.getComponentType());
        if (itemTransform == null) {
            return;
        }
        Vector3d itemPos = itemTransform.getPosition();

        // Scans all online players once for every item that passes the throttle.
        PlayerRef ownerRef = findPlayerByUuid(ownerUuid);
        if (ownerRef == null) {
            return;
        }
        Ref<EntityStore> playerEntityRef = ownerRef.getReference();
        if (playerEntityRef == null || !playerEntityRef.isValid()) {
            return;
        }
        // An owner in another world's store never gets the item; it waits here until they return.
        if (!playerEntityRef.getStore().equals(store)) {
            return;
        }
        // A dead owner does not collect; the item stays until they are alive again.
        if (store.getComponent(playerEntityRef, DeathComponent.getComponentType()) != null) {
            return;
        }

        TransformComponent playerTransform = store.getComponent(playerEntityRef, TransformComponent.getComponentType());
        if (playerTransform == null) {
            return;
        }

        float pickupRadius = itemComp.getPickupRadius(commandBuffer);
        double distSq = playerTransform.getPosition().distanceSquared(itemPos);
        // Squared comparison avoids a square root: radius 1.5 gives 2.25, so distSq 2.0 picks up
        // and 2.5 does not.
        if (distSq > pickupRadius * pickupRadius) {
            return;
        }

        ItemStack itemStack = itemComp.getItemStack();
        if (itemStack == null || itemStack.isEmpty()) {
            return;
        }

        ItemStackTransaction tx = Player.giveItem(itemStack, playerEntityRef, commandBuffer);
        ItemStack remainder = tx.getRemainder();

        if (ItemStack.isEmpty(remainder)) {
            // Whole stack absorbed — flag as a player pickup and remove the entity.
            itemComp.setRemovedByPlayerPickup(true);
            // Removal is queued on the command buffer; the notification uses itemStack, read
            // before the transfer.
            commandBuffer.removeEntity(itemRef, RemoveReason.REMOVE);
            Player.notifyPickupItem(playerEntityRef, itemStack, itemPos, commandBuffer);
        } else if (!remainder.equals(itemStack)) {
            // Partial pickup — keep the entity with the remaining stack and
            // notify the player of what they actually got.
            int delta = itemStack.getQuantity() - remainder.getQuantity();
            // The entity now holds only the remainder, so the next throttled attempt offers just
            // what is left.
            itemComp.setItemStack(remainder);
            ItemStack delivered = delta > 0 ? itemStack.withQuantity(delta) : null;
            if (delivered != null) {
                Player.notifyPickupItem(playerEntityRef, delivered, itemPos, commandBuffer);
            }
        }
        // remainder.equals(itemStack) means the player couldn't absorb any —
        // leave the entity in place for a later attempt.
    }

    /** Linear scan of the current players for a valid ref with the given UUID. */
    @Nullable
    private static PlayerRef findPlayerByUuid(@Nonnull UUID uuid) {
        for (PlayerRef playerRef : Universe.get().getPlayers()) {
            if (!playerRef.isValid()) {
                continue;
            }
            if (uuid.equals(playerRef.getUuid())) {
                return playerRef;
            }
        }
        return null;
    }
}
