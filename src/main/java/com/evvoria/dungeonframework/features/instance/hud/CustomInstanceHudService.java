package com.evvoria.dungeonframework.features.instance.hud;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.FrameworkConfig;
import com.evvoria.dungeonframework.features.instance.DungeonFrameworkInstanceConfigAsset;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.packets.interface_.HudComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tracks which players currently have a {@link CustomInstanceHud} open, keyed by player UUID.
 * The map is a {@link ConcurrentHashMap} since it is accessed from several threads.
 */
public final class CustomInstanceHudService {
    /** One open instance HUD: the panel plus the per-player data needed to re-open, reflow and refresh it. */
    static final class ActiveInstanceHud {
        final CustomInstanceHud hud;
        /** Stored so the HUD can be re-opened after a layout change. */
        final PlayerRef playerRef;
        final Player playerComp;
        final DungeonFrameworkInstanceConfigAsset config;
        /** Last-seen live-objectives flag. */
        volatile boolean lastHadObjectives;

        ActiveInstanceHud(@Nonnull CustomInstanceHud hud, @Nonnull PlayerRef playerRef,
                          @Nonnull Player playerComp, @Nonnull DungeonFrameworkInstanceConfigAsset config,
                          boolean hadObjectives) {
            this.hud = hud;
            this.playerRef = playerRef;
            this.playerComp = playerComp;
            this.config = config;
            this.lastHadObjectives = hadObjectives;
        }
    }

    /** Active instance HUDs keyed by player UUID. */
    private final Map<UUID, ActiveInstanceHud> activeHuds = new ConcurrentHashMap<>();

    /**
     * Build and show the instance status HUD for a player. Idempotent per player.
     * {@code hadObjectives} is the live-objectives flag the side was resolved from.
     */
    public void show(@Nonnull UUID playerUuid, @Nonnull PlayerRef playerRef, @Nonnull Player playerComp,
                     @Nonnull DungeonFrameworkInstanceConfigAsset config, boolean positionLeft,
                     boolean hadObjectives) {
        // A second show for a tracked player keeps the existing panel and its side. This is why
        // reopen removes the entry before calling show.
        if (this.activeHuds.containsKey(playerUuid)) {
            return;
        }

        CustomInstanceHud hud = new CustomInstanceHud(playerRef, config, positionLeft);

        // Hide the built-in portal panel while inside a dungeon — our HUD replaces it.
        playerComp.getHudManager().hideHudComponents(playerRef, HudComponent.PortalPanel);
        playerComp.getHudManager().addCustomHud(playerRef, hud);

        // The entry is recorded only after addCustomHud returns. If it throws, the player stays
        // untracked and a later show can retry.
        this.activeHuds.put(playerUuid, new ActiveInstanceHud(hud, playerRef, playerComp, config, hadObjectives));
    }

    /**
     * Re-open a player's HUD on the given side: closes the panel and shows a new one.
     * No-op when the player has no open HUD.
     */
    public void reopen(@Nonnull UUID playerUuid, boolean newPositionLeft) {
        ActiveInstanceHud active = this.activeHuds.get(playerUuid);
        if (active == null) {
            return;
        }
        // Close the old panel only (leave PortalPanel hidden), drop it from the map, then rebuild
        // on the new side.
        this.closeHudOnly(active);
        // Must come before show, which returns early while the player is still in the map.
        this.activeHuds.remove(playerUuid);
        this.show(playerUuid, active.playerRef, active.playerComp, active.config, newPositionLeft,
                active.lastHadObjectives);
    }

    /** Hide the instance status HUD for a player and restore the default portal panel. No-op if absent. */
    public void hide(@Nonnull UUID playerUuid) {
        // Removing first makes a second hide a no-op. It also drops the player from the refresh
        // snapshots right away.
        ActiveInstanceHud active = this.activeHuds.remove(playerUuid);
        if (active == null) {
            return;
        }
        // Restore the portal panel before closing our HUD.
        active.playerComp.getHudManager().showHudComponents(active.playerRef, HudComponent.PortalPanel);
        this.closeHudOnly(active);
    }

    private void closeHudOnly(@Nonnull ActiveInstanceHud active) {
        try {
            // Swallowing failures lets hide and reopen always finish. reopen still removes the
            // entry and shows the new panel.
            active.playerComp.getHudManager().removeCustomHud(
                    active.playerRef, CustomInstanceHud.HUD_KEY);
        } catch (Exception ignored) {
            // Removal failures are ignored.
        }
    }

    /**
     * Live-apply the configured HUD position to every open panel. A side change reopens the panel
     * on the new side via {@link #reopen} on the player's world thread; otherwise only the panel
     * Anchor is restamped via {@link CustomInstanceHud#applyPosition()}.
     */
    public void applyPositionToAll() {
        FrameworkConfig.HudPosition pos = DungeonFramework.get().getConfig().getHudPosition();
        // Iterates a snapshot because the scheduled reopen calls change the live map.
        for (Map.Entry<UUID, ActiveInstanceHud> entry : Map.copyOf(this.activeHuds).entrySet()) {
            ActiveInstanceHud active = entry.getValue();
            // The side is resolved from each player's last-seen objectives flag, the same input
            // the refresh system uses.
            boolean left = pos.resolveLeft(active.lastHadObjectives);
            if (left == active.hud.isPositionLeft()) {
                // Same side: only the anchor is restamped, and this runs directly on the calling
                // thread.
                active.hud.applyPosition();
                continue;
            }
            // Side flip: rebuild on the new side from the player's world thread.
            Ref<EntityStore> ref = active.playerRef.getReference();
            // Players without a valid ref are skipped and keep their current side.
            if (ref == null || !ref.isValid()) {
                continue;
            }
            ref.getStore().getExternalData().getWorld()
                    .execute(() -> this.reopen(entry.getKey(), left));
        }
    }

    /** Remove every open instance HUD. Copies the key set — {@link #hide} mutates the map. */
    public void hideAll() {
        // hide removes entries, so the loop walks a copy of the keys.
        for (UUID uuid : Set.copyOf(this.activeHuds.keySet())) {
            this.hide(uuid);
        }
    }

    /** True when at least one instance HUD is open — lets the refresh system exit early when idle. */
    public boolean hasActiveHuds() {
        return !this.activeHuds.isEmpty();
    }

    /** Snapshot of UUIDs with currently open instance HUDs. */
    @Nonnull
    public Set<UUID> getActivePlayerUuids() {
        // Set.copyOf returns an immutable snapshot, so callers can iterate while huds open and
        // close.
        return Set.copyOf(this.activeHuds.keySet());
    }

    /** Look up an active HUD entry, or null if the player has no open instance HUD. */
    @Nullable
    ActiveInstanceHud getActive(@Nonnull UUID playerUuid) {
        return this.activeHuds.get(playerUuid);
    }

    /** Look up an active HUD, or null if the player has no open instance HUD. */
    @Nullable
    public CustomInstanceHud getHud(@Nonnull UUID playerUuid) {
        ActiveInstanceHud active = this.activeHuds.get(playerUuid);
        return active != null ? active.hud : null;
    }
}
