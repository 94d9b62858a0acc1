// Part of the stand-in for the game server API: systems run when an entity dies, and the host's way to respawn a player.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.RespawnPage;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.item.ItemModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;

import org.joml.Vector3d;

import java.util.List;

public final class DeathSystems {
    private DeathSystems() {
    }

    /** Host: brings a dead player back: health to its max, the death screen closed, then the DeathComponent removed. */
    public static void respawnPlayer(Ref<EntityStore> ref, Store<EntityStore> store) {
        if (store.getComponent(ref, DeathComponent.getComponentType()) == null) return;
        EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
        EntityStatValue health = stats != null ? stats.get(DefaultEntityStatTypes.getHealth()) : null;
        if (health != null) stats.setStatValue(health.getIndex(), health.getMax());
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player != null) player.getPageManager().closeCustomPage();
        store.removeComponent(ref, DeathComponent.getComponentType());
    }

    /** Runs once when an entity matching the query gets its DeathComponent. */
    public abstract static class OnDeathSystem extends RefChangeSystem<EntityStore, DeathComponent> {
        @Override
        public final ComponentType<EntityStore, DeathComponent> componentType() {
            return DeathComponent.getComponentType();
        }

        @Override
        public void onComponentSet(Ref<EntityStore> ref, DeathComponent oldComponent, DeathComponent newComponent,
                                   Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
        }

        @Override
        public void onComponentRemoved(Ref<EntityStore> ref, DeathComponent component, Store<EntityStore> store,
                                       CommandBuffer<EntityStore> commandBuffer) {
        }
    }

    /** Shows a dying player the respawn page, with the item loss mode of the world's death config. */
    public static final class PlayerDeathScreen extends OnDeathSystem {
        @Override
        public Query<EntityStore> getQuery() {
            return Query.and(Player.getComponentType(), PlayerRef.getComponentType());
        }

        @Override
        public void onComponentAdded(Ref<EntityStore> ref, DeathComponent component, Store<EntityStore> store,
                                     CommandBuffer<EntityStore> commandBuffer) {
            Player player = store.getComponent(ref, Player.getComponentType());
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            RespawnPage page = new RespawnPage(playerRef, store.getExternalData().getWorld().getDeathConfig().getItemsLossMode());
            player.getPageManager().openCustomPage(ref, store, page);
        }
    }

    /** Death takes an entity's effects. */
    public static final class ClearEffects extends OnDeathSystem {
        @Override
        public Query<EntityStore> getQuery() {
            return EffectControllerComponent.getComponentType();
        }

        @Override
        public void onComponentAdded(Ref<EntityStore> ref, DeathComponent component, Store<EntityStore> store,
                                     CommandBuffer<EntityStore> commandBuffer) {
            EffectControllerComponent effects = store.getComponent(ref, EffectControllerComponent.getComponentType());
            for (Integer index : List.copyOf(effects.getActiveEffects().keySet())) effects.removeEffect(ref, index, commandBuffer);
        }
    }

    /** Drops one roll of a dying NPC's role drop list where it died. */
    public static final class DropRoleLoot extends OnDeathSystem {
        @Override
        public Query<EntityStore> getQuery() {
            return Query.and(NPCEntity.getComponentType(), TransformComponent.getComponentType());
        }

        @Override
        public void onComponentAdded(Ref<EntityStore> ref, DeathComponent component, Store<EntityStore> store,
                                     CommandBuffer<EntityStore> commandBuffer) {
            Role role = store.getComponent(ref, NPCEntity.getComponentType()).getRole();
            if (role == null || role.getDropListId() == null) return;
            List<ItemStack> drops = ItemModule.get().getRandomItemDrops(role.getDropListId());
            if (drops.isEmpty()) return;
            Vector3d position = new Vector3d(store.getComponent(ref, TransformComponent.getComponentType()).getPosition());
            commandBuffer.addEntities(ItemComponent.generateItemDrops(store, drops, position, new Rotation3f()), AddReason.SPAWN);
        }
    }

    /** Removes a dead NPC once it has been dead for CORPSE_SECONDS. */
    public static final class CorpseRemoval extends EntityTickingSystem<EntityStore> {
        private static final float CORPSE_SECONDS = 2f;

        @Override
        public Query<EntityStore> getQuery() {
            return Query.and(NPCEntity.getComponentType(), DeathComponent.getComponentType());
        }

        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
            DeathComponent death = chunk.getComponent(index, DeathComponent.getComponentType());
            death.timeDead += dt;
            if (death.timeDead >= CORPSE_SECONDS) commandBuffer.tryRemoveEntity(chunk.getReferenceTo(index), RemoveReason.REMOVE);
        }
    }
}
