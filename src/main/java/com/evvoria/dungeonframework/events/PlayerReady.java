/*
 * Handles a player becoming ready in a world. It strips ephemeral items and orphaned objectives,
 * schedules objective and mob-scaling updates as world tasks, reports dungeon entry to API
 * listeners, hides boss bars, and shows or hides the instance HUD. Most world-dependent work goes
 * through world.execute, while the early cleanup and the API event run directly in the handler. A
 * missing store, world, UUID, HUD service, config or player component ends the handler early and
 * skips the steps after it.
 */
package com.evvoria.dungeonframework.events;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.api.DungeonEnteredEvent;
import com.evvoria.dungeonframework.api.internal.DungeonFrameworkAPIImpl;
import com.evvoria.dungeonframework.features.boss.hud.BossBarService;
import com.evvoria.dungeonframework.features.instance.DungeonFrameworkInstanceConfigAsset;
import com.evvoria.dungeonframework.features.instance.InstanceUtil;
import com.evvoria.dungeonframework.features.instance.hud.CustomInstanceHudService;
import com.evvoria.dungeonframework.features.instance.mob.MobScalingService;
import com.evvoria.dungeonframework.features.objectives.InstanceObjectiveSystem;
import com.evvoria.dungeonframework.features.objectives.OrphanObjectiveCleanup;
import com.evvoria.dungeonframework.utils.EntityUtils;
import com.evvoria.dungeonframework.utils.LootUtils;
import com.hypixel.hytale.builtin.adventure.objectives.ObjectiveDataStore;
import com.hypixel.hytale.builtin.adventure.objectives.ObjectivePlugin;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

public final class PlayerReady {

    public static void onPlayerReady(@Nonnull PlayerReadyEvent event) {
        Ref<EntityStore> ref = event.getPlayer().getReference();
        Store<EntityStore> store = (ref != null) ? ref.getStore() : null;
        if (store == null) {
            return;
        }

        // Items tagged Ephemeral are removed on every ready, whether or not the world is a
        // dungeon.
        LootUtils.findAndRemoveItemsByTag(ref, store, "Ephemeral");

        Player playerCompEarly = store.getComponent(ref, Player.getComponentType());
        if (playerCompEarly != null) {
            OrphanObjectiveCleanup.run(playerCompEarly);
        }

        UUID uuid = EntityUtils.getUuid(ref);
        World world = event.getPlayer().getWorld();
        // Everything below needs both the player's world and the player's UUID.
        if (world == null || uuid == null) return;

        world.execute(() -> {
            InstanceObjectiveSystem.onPlayerReady(event);
        });

        world.execute(() -> {
            MobScalingService.onPlayerEntered(world);
        });
        // Notify API listeners when the player is in a dungeon world.
        fireDungeonEntered(uuid, world.getName());

        BossBarService bossBars = DungeonFramework.get().getBossBarService();
        if (bossBars != null) {
            try {
                // Every boss bar is hidden for the player on each ready, and any exception from
                // scheduling the task is swallowed.
                world.execute(() -> bossBars.hideAllForPlayer(uuid));
            } catch (Exception ignored) {
            }
        }

        CustomInstanceHudService instanceHuds = DungeonFramework.get().getInstanceHudService();
        if (instanceHuds == null) return;

        String dungeonId = InstanceUtil.getDungeonId(world);
        // In a world that is not an instance, the player's instance HUD is hidden.
        if (dungeonId == null) {
            world.execute(() -> instanceHuds.hide(uuid));
            return;
        }

        DungeonFrameworkInstanceConfigAsset config =
                DungeonFrameworkInstanceConfigAsset.getConfig(dungeonId);
        // The HUD is shown only when the dungeon id has a config with a HUD section.
        if (config == null || config.getHud() == null) return;

        Player playerComp = store.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = (playerComp != null)
                ? store.getComponent(ref, PlayerRef.getComponentType())
                : null;
        if (playerComp == null || playerRef == null) return;

        // Resolve the configured HUD side depending on whether the player has live objectives.
        boolean hasObjectives = hasLiveObjectives(playerComp);
        boolean positionLeft = DungeonFramework.get().getConfig()
                .getHudPosition().resolveLeft(hasObjectives);

        world.execute(() ->
                instanceHuds.show(uuid, playerRef, playerComp, config, positionLeft, hasObjectives)
        );
    }

    private static void fireDungeonEntered(@Nonnull UUID uuid, @Nonnull String worldName) {
        DungeonFrameworkAPIImpl api = DungeonFramework.get().getApi();
        // Going through the API means the event fires only for worlds whose id has a config asset.
        // A null mode falls back to "Default".
        String dungeonId = api.getDungeonId(worldName);
        if (dungeonId == null) return;
        String mode = api.getDungeonMode(worldName);
        api.fireDungeonEntered(new DungeonEnteredEvent(uuid, worldName, dungeonId,
                mode != null ? mode : "Default"));
    }

    public static boolean hasLiveObjectives(@Nonnull Player playerComp) {
        ObjectiveDataStore dataStore = ObjectivePlugin.get().getObjectiveDataStore();
        if (dataStore == null) return false;
        // An active objective UUID counts only if the data store still holds that objective. The
        // first match returns true, and an empty list gives false.
        for (UUID objUuid : playerComp.getPlayerConfigData().getActiveObjectiveUUIDs()) {
            if (dataStore.getObjective(objUuid) != null) return true;
        }
        return false;
    }
}
