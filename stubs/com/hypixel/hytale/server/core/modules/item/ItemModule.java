// Part of the stand-in for the game server API: items (existence, drop-list rolls) and players picking up item entities.
package com.hypixel.hytale.server.core.modules.item;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemDropList;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entity.item.PreventPickup;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public final class ItemModule {
    private static final ItemModule INSTANCE = new ItemModule();

    private ItemModule() {
        InventoryComponent.Storage.getComponentType();
        EntityStore.REGISTRY.registerSystem(new PlayerPickupSystem());
    }

    public static ItemModule get() { return INSTANCE; }

    public boolean isEnabled() { return true; }

    public static boolean exists(String itemId) {
        return Item.getAssetMap().getAsset(itemId) != null;
    }

    /** One roll of the drop list; empty when no drop list has that id. */
    public List<ItemStack> getRandomItemDrops(String dropListId) {
        List<ItemStack> drops = new ArrayList<>();
        ItemDropList dropList = ItemDropList.getAssetMap().getAsset(dropListId);
        if (dropList != null && dropList.getContainer() != null) {
            dropList.getContainer().collectDrops(ThreadLocalRandom.current(), drops);
        }
        return drops;
    }

    /** Players take item entities (without PreventPickup) lying within pickup radius, once the pickup delay is over. */
    public static final class PlayerPickupSystem extends EntityTickingSystem<EntityStore> {
        private final Query<EntityStore> players = Query.and(Player.getComponentType(), TransformComponent.getComponentType());

        @Override
        public Query<EntityStore> getQuery() {
            return holder -> holder.getComponent(ItemComponent.getComponentType()) != null
                    && holder.getComponent(TransformComponent.getComponentType()) != null
                    && holder.getComponent(PreventPickup.getComponentType()) == null;
        }

        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
            ItemComponent item = chunk.getComponent(index, ItemComponent.getComponentType());
            if (!item.pollPickupDelay(dt) || !item.pollPickupThrottle(dt)) return;
            Vector3d position = chunk.getComponent(index, TransformComponent.getComponentType()).getPosition();
            float radius = item.getPickupRadius(commandBuffer);
            for (Ref<EntityStore> player : store.getEntities(players)) {
                ItemStack stack = item.getItemStack();
                if (store.getComponent(player, TransformComponent.getComponentType()).getPosition().distanceSquared(position) > radius * radius) continue;
                ItemStack remainder = Player.giveItem(stack, player, commandBuffer).getRemainder();
                if (ItemStack.isEmpty(remainder)) {
                    item.setRemovedByPlayerPickup(true);
                    commandBuffer.removeEntity(chunk.getReferenceTo(index), RemoveReason.REMOVE);
                    Player.notifyPickupItem(player, stack, position, commandBuffer);
                    return;
                }
                if (remainder.getQuantity() < stack.getQuantity()) {
                    item.setItemStack(remainder);
                    Player.notifyPickupItem(player, stack.withQuantity(stack.getQuantity() - remainder.getQuantity()), position, commandBuffer);
                }
            }
        }
    }
}
