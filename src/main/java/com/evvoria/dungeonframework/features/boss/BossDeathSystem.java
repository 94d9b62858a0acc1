/*
 * Hands out boss kill rewards and announces the kill when a boss entity receives its
 * DeathComponent. onComponentAdded looks up the boss asset and fires BossKilledEvent for the
 * recorded attacker set. It then resolves the asset's drop lists once for the boss's world. For
 * each attacker it either spawns owner-tagged item drops at the boss or puts rolled items straight
 * into the inventory, depending on the instance modifiers. Both per-player paths share the same
 * guard chain: online, in the boss's world, alive and client-ready.
 */
package com.evvoria.dungeonframework.features.boss;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.api.BossKilledEvent;
import com.evvoria.dungeonframework.features.boss.loot.BossLootOwnerComponent;
import com.evvoria.dungeonframework.features.instance.InstanceUtil;
import com.evvoria.dungeonframework.features.instance.mob.MobScalingService;
import com.evvoria.dungeonframework.features.instance.modifiers.DungeonModifiersService;
import com.evvoria.dungeonframework.features.instance.modifiers.InstanceModifiers;
import com.evvoria.dungeonframework.utils.LootUtils;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.modules.entity.item.ItemComponent;
import com.hypixel.hytale.server.core.modules.entity.item.PreventPickup;
import com.hypixel.hytale.server.core.modules.item.ItemModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Fires {@link BossKilledEvent} and grants each attacker the boss's
 * {@code KillRewardDropLists} on death.
 *
 * <p>When the instance resolves boss kill rewards as drops, each attacker's
 * reward drops at the boss's death point, tagged with a
 * {@link BossLootOwnerComponent} for that player. Otherwise rewards are rolled
 * per player and granted directly to the inventory. Attackers who have since
 * left the boss's world receive nothing in either path.</p>
 */
public final class BossDeathSystem extends DeathSystems.OnDeathSystem {

    private final ComponentType<EntityStore, BossComponent> bossType =
        BossComponent.getComponentType();

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Restricts the death callback to entities carrying a BossComponent.
        return Query.and(bossType);
    }

    @Nullable
    private static PlayerRef findPlayerByUuid(@Nonnull UUID uuid) {
        // Linear scan over the online roster; only used on boss death.
        for (PlayerRef playerRef : Universe.get().getPlayers()) {
            // Stale entries are skipped before the UUID comparison, so a null result also covers a
            // player whose ref is no longer valid.
            if (!playerRef.isValid()) continue;
            if (uuid.equals(playerRef.getUuid())) return playerRef;
        }
        return null;
    }

    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> ref,
                                 @Nonnull DeathComponent component,
                                 @Nonnull Store<EntityStore> store,
                                 @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        BossComponent boss = store.getComponent(ref, bossType);
        if (boss == null) return;

        DungeonFrameworkBossAsset asset = DungeonFrameworkBossAsset.getAssetMap()
            .getAsset(boss.getBossTypeId());
        // An unknown boss type id ends processing before the event fires, so there is neither a
        // BossKilledEvent nor any reward.
        if (asset == null) return;

        Set<UUID> attackers = boss.getAttackers();
        if (attackers.isEmpty()) return; // no player damaged the boss

        World bossWorld = store.getExternalData().getWorld();
        UUID bossWorldUuid = bossWorld.getWorldConfig().getUuid();

        // The event fires before the drop list check, so a boss with no KillRewardDropLists still
        // announces its kill, provided at least one player hit it.
        fireBossKilledEvent(boss.getBossTypeId(), bossWorld, bossWorldUuid, attackers);

        String[] dropLists = asset.getKillRewardDropLists();
        if (dropLists == null || dropLists.length == 0) return;

        // resolve drop lists once; both delivery paths roll from the same list
        String[] resolvedDropLists = new String[dropLists.length];
        // Null entries stay null in the same slot rather than being removed; the drop path skips
        // them and the inventory path passes them on to LootUtils as is.
        for (int i = 0; i < dropLists.length; i++) {
            String dropList = dropLists[i];
            resolvedDropLists[i] = dropList == null
                ? null : MobScalingService.resolveDropList(bossWorld, dropList);
        }

        InstanceModifiers mods = MobScalingService.resolveFor(bossWorld);
        // Missing modifiers for the world mean inventory delivery; drops at the death point happen
        // only when the modifiers exist and ask for them.
        boolean dropAtPosition = mods != null && mods.resolveBossKillRewardsAsDrops();
        if (dropAtPosition) {
            // Computed once before the loop, so every attacker's drops share the same spot.
            Vector3d dropPos = resolveDropPosition(store, ref);
            for (UUID playerUuid : attackers) {
                dropPlayerBossReward(store, commandBuffer, bossWorldUuid, playerUuid,
                    resolvedDropLists, dropPos);
            }
        } else {
            for (UUID playerUuid : attackers) {
                givePlayerBossReward(store, bossWorldUuid, playerUuid, resolvedDropLists);
            }
        }
    }

    /** The boss's death position, raised by one block; the origin if it has no transform. */
    @Nonnull
    private static Vector3d resolveDropPosition(@Nonnull Store<EntityStore> store,
                                                @Nonnull Ref<EntityStore> bossRef) {
        TransformComponent transform = store.getComponent(bossRef,
            TransformComponent.getComponentType());
        if (transform == null) return new Vector3d(0, 0, 0);
        // Copies the position before adding, so the boss's own transform is not shifted; a boss at
        // (10, 64, -3) yields (10, 65, -3).
        return new Vector3d(transform.getPosition()).add(0, 1, 0);
    }

    private static void fireBossKilledEvent(@Nonnull String bossTypeId,
                                            @Nonnull World bossWorld,
                                            @Nonnull UUID bossWorldUuid,
                                            @Nonnull Set<UUID> attackers) {
        // When no dungeon id is found, modeName is left null and both reach the event as null.
        String dungeonId = InstanceUtil.getDungeonId(bossWorld);
        String modeName = null;
        if (dungeonId != null) {
            DungeonModifiersService svc = DungeonFramework.get().getDungeonModifiersService();
            // The mode is looked up by world name, and only when the modifiers service is
            // available.
            if (svc != null) modeName = svc.getWorldMode(bossWorld.getName());
        }
        // The attacker set is copied into a new HashSet, so listeners cannot change the boss's own
        // set through the event.
        DungeonFramework.get().getApi().fireBossKilled(new BossKilledEvent(
            bossTypeId, bossWorldUuid, bossWorld.getName(), dungeonId, modeName,
            new HashSet<>(attackers)));
    }

    private void givePlayerBossReward(@Nonnull Store<EntityStore> store,
                                      UUID bossWorldUuid, UUID playerUuid,
                                      String[] dropLists) {
        PlayerRef playerRef = findPlayerByUuid(playerUuid);
        // Attackers who are offline when the boss dies get nothing; their UUID still appears in
        // the event.
        if (playerRef == null || !playerRef.isValid()) return;
        // player has left the boss's world / instance — they earned nothing
        if (!bossWorldUuid.equals(playerRef.getWorldUuid())) return;

        Ref<EntityStore> playerEntityRef = playerRef.getReference();
        if (playerEntityRef == null || !playerEntityRef.isValid()) return;
        // A player who is dead at the moment of the boss's death is skipped.
        if (store.getComponent(playerEntityRef, DeathComponent.getComponentType()) != null) return;
        Player playerComp = store.getComponent(playerEntityRef, Player.getComponentType());
        // A player still waiting for client readiness is skipped too, and nothing retries the
        // reward for them later.
        if (playerComp == null || playerComp.isWaitingForClientReady()) return;

        // Each attacker gets an independent roll over the same resolved lists.
        List<ItemStack> loot = LootUtils.rollDropLists(dropLists);
        LootUtils.giveItems(store, playerEntityRef, loot);
    }

    /**
     * Positional counterpart of {@link #givePlayerBossReward} — rolls a personal
     * reward and drops it at the boss's death point, tagged with a
     * {@link BossLootOwnerComponent} for this player.
     */
    private void dropPlayerBossReward(@Nonnull Store<EntityStore> store,
                                      @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                      UUID bossWorldUuid, UUID playerUuid,
                                      String[] dropLists,
                                      @Nonnull Vector3d dropPos) {
        PlayerRef playerRef = findPlayerByUuid(playerUuid);
        if (playerRef == null || !playerRef.isValid()) return;
        // player has left the boss's world / instance — they earned nothing
        if (!bossWorldUuid.equals(playerRef.getWorldUuid())) return;

        Ref<EntityStore> playerEntityRef = playerRef.getReference();
        if (playerEntityRef == null || !playerEntityRef.isValid()) return;
        if (store.getComponent(playerEntityRef, DeathComponent.getComponentType()) != null) return;
        Player playerComp = store.getComponent(playerEntityRef, Player.getComponentType());
        if (playerComp == null || playerComp.isWaitingForClientReady()) return;

        ItemModule itemModule = ItemModule.get();
        // With the item module disabled no items can be rolled, so the player gets nothing in this
        // path.
        if (!itemModule.isEnabled()) return;

        List<ItemStack> rolled = new ArrayList<>();
        for (String id : dropLists) {
            // Null slots left by resolution and blank ids are skipped; each remaining list is
            // rolled independently and empty stacks are discarded.
            if (id == null || id.isBlank()) continue;
            for (ItemStack drop : itemModule.getRandomItemDrops(id)) {
                if (drop != null && !ItemStack.isEmpty(drop)) rolled.add(drop);
            }
        }
        // Nothing is spawned when every roll came up empty.
        if (rolled.isEmpty()) return;

        // Builds entity holders for the items at dropPos with a default rotation; they are not in
        // the world until they are queued below.
        Holder<EntityStore>[] drops = ItemComponent.generateItemDrops(store, rolled, dropPos, new Rotation3f());
        if (drops.length == 0) return;

        // tag the drops with this player as owner and block regular pickup
        BossLootOwnerComponent owner = new BossLootOwnerComponent(playerUuid);
        ComponentType<EntityStore, BossLootOwnerComponent> lootOwnerType =
            BossLootOwnerComponent.getComponentType();
        ComponentType<EntityStore, PreventPickup> preventPickupType =
            PreventPickup.getComponentType();
        for (Holder<EntityStore> drop : drops) {
            if (drop == null) continue;
            // Each drop gets its own BossLootOwnerComponent built from owner, plus PreventPickup
            // so the item cannot be picked up the normal way.
            drop.addComponent(lootOwnerType, new BossLootOwnerComponent(owner));
            drop.addComponent(preventPickupType, PreventPickup.INSTANCE);
        }
        // Spawning goes through the command buffer, so the drops are added when the buffer is
        // applied rather than while this death callback runs.
        commandBuffer.addEntities(drops, AddReason.SPAWN);
    }
}
