package com.evvoria.dungeonframework.features.boss.hud;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.features.boss.DungeonFrameworkBossAsset;
import com.evvoria.dungeonframework.features.instance.DungeonFrameworkInstanceConfigAsset;
import com.evvoria.dungeonframework.features.instance.InstanceUtil;
import com.evvoria.dungeonframework.features.instance.modifiers.DungeonModifiersService;
import com.evvoria.dungeonframework.features.instance.modifiers.ModeDefinition;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.UpdateBossBar;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * {@link BossBarService} backed by Hytale's native boss bar packet
 * ({@code UpdateBossBar}).
 *
 * <p>The bar is a per-player packet: each show/hide is addressed to one viewer,
 * and the viewer's current bar is tracked in an {@link ActiveBar} map.</p>
 */
public final class NativeBossBarService implements BossBarService {
    /**
     * One viewer's active bar: which boss it tracks, the boss's wire id, the
     * player to send the packets to, and the distance used to resolve between
     * overlapping bosses (see {@link #show}).
     */
    private static final class ActiveBar {
        final Ref<EntityStore> bossRef;
        final int networkId;
        final PlayerRef playerRef;
        /**
         * Written in place by show() on every refresh of the shown boss and read when another boss
         * competes for the same viewer, so the latest distance must be visible across threads
         * without re-putting the entry.
         */
        volatile double distSq;

        ActiveBar(@Nonnull Ref<EntityStore> bossRef, int networkId, @Nonnull PlayerRef playerRef, double distSq) {
            this.bossRef = bossRef;
            this.networkId = networkId;
            this.playerRef = playerRef;
            this.distSq = distSq;
        }
    }

    /** At most one bar per viewer, keyed by player UUID. */
    private final Map<UUID, ActiveBar> activeBars = new ConcurrentHashMap<>();

    @Override
    public boolean isShowing(@Nonnull UUID playerUuid, @Nonnull Ref<EntityStore> bossRef) {
        // True only when this exact boss holds the viewer's bar. A bar for a different boss counts
        // as not showing.
        ActiveBar active = activeBars.get(playerUuid);
        return active != null && active.bossRef.equals(bossRef);
    }

    @Override
    public void show(
            @Nonnull UUID playerUuid,
            @Nonnull PlayerRef playerRef,
            @Nonnull Player playerComp,
            @Nonnull Ref<EntityStore> bossRef,
            @Nonnull DungeonFrameworkBossAsset.BossBarConfig config,
            float currentHp,
            float maxHp,
            double distSq
    ) {
        // Resolve which boss the bar shows when this viewer is in range of several.
        // The bar shows the boss with the smallest viewer->boss squared distance;
        // only send a new packet when that decision changes.
        ActiveBar current = activeBars.get(playerUuid);
        if (current != null && current.bossRef.equals(bossRef)) {
            current.distSq = distSq; // already the shown boss — just refresh its live distance
            return;
        }
        // Ties keep the current bar: at 25.0 shown against 25.0 incoming, nothing changes, so two
        // equidistant bosses don't swap back and forth.
        if (current != null && current.distSq <= distSq) {
            return; // another boss is closer and already shown; keep it
        }

        // Displaying a new boss (first bar, or a closer one takes over) — only
        // then resolve the wire id.
        Store<EntityStore> store = bossRef.getStore();
        NetworkId networkId = store.getComponent(bossRef, NetworkId.getComponentType());
        // A boss without a NetworkId can't be addressed in the packet; any bar already shown stays
        // as it is.
        if (networkId == null) {
            return;
        }

        // A different (closer) boss is taking over the bar — tear the old one down
        // first. Guarded: only send the hide if this call still removed the entry
        // it read, so a concurrent swap doesn't hide twice.
        if (current != null && activeBars.remove(playerUuid, current)) {
            sendHide(current);
        }

        Message name = config.getName();
        // Hard mode is read once when the bar is shown; a later mode change doesn't reach an
        // already shown bar.
        boolean hardMode = isHardMode(store.getExternalData().getWorld());

        // The third argument is false here and true in sendHide; that flag is the only difference
        // between a show and a hide packet.
        playerRef.getPacketHandler().writeNoCache(new UpdateBossBar(
                networkId.getId(),
                name.getFormattedMessage(),
                false,
                hardMode));

        // The id sent in the packet is stored, so hiding later needs no store lookup and works
        // after the boss entity is gone.
        activeBars.put(playerUuid, new ActiveBar(bossRef, networkId.getId(), playerRef, distSq));
    }

    @Override
    public void hide(@Nonnull UUID playerUuid, @Nonnull Ref<EntityStore> bossRef) {
        ActiveBar active = activeBars.get(playerUuid);
        if (active == null || !active.bossRef.equals(bossRef)) {
            return;
        }
        // Conditional remove: only the caller that actually removes this entry sends the hide, so
        // the viewer never gets it twice.
        if (activeBars.remove(playerUuid, active)) {
            sendHide(active);
        }
    }

    @Override
    public void hideAllForBoss(@Nonnull Ref<EntityStore> bossRef) {
        // Each matching viewer's entry is removed and that viewer alone gets the hide. Viewers
        // showing other bosses keep their bars.
        activeBars.values().removeIf(active -> {
            if (!active.bossRef.equals(bossRef)) {
                return false;
            }
            sendHide(active);
            return true;
        });
    }

    @Override
    public void hideAllForPlayer(@Nonnull UUID playerUuid) {
        // Removes whatever boss this viewer is showing, with no bossRef check.
        ActiveBar active = activeBars.remove(playerUuid);
        if (active != null) {
            sendHide(active);
        }
    }

    @Override
    public void hideAll() {
        activeBars.values().removeIf(active -> {
            sendHide(active);
            return true;
        });
    }

    @Override
    public void pushHealth(
            @Nonnull UUID playerUuid,
            @Nonnull Ref<EntityStore> bossRef,
            float currentHp,
            float maxHp
    ) {
        // The packet is only sent on show, so there is no per-tick work here.
    }

    /** Tears down one viewer's bar with the hide packet. */
    private static void sendHide(@Nonnull ActiveBar active) {
        // A hide needs no name or hard-mode flag; only the stored id picks the bar to clear.
        active.playerRef.getPacketHandler().writeNoCache(
                new UpdateBossBar(active.networkId, null, true, false));
    }

    /**
     * Resolves the active mode's {@code bossBarHardMode} flag for the dungeon
     * this world belongs to, falling back to {@code false} whenever any link in
     * the chain is missing.
     */
    private static boolean isHardMode(@Nonnull World world) {
        String dungeonId = InstanceUtil.getDungeonId(world);
        if (dungeonId == null) {
            return false;
        }
        DungeonFrameworkInstanceConfigAsset instanceConfig =
                DungeonFrameworkInstanceConfigAsset.getAssetMap().getAsset(dungeonId);
        DungeonModifiersService modifiersService = DungeonFramework.get().getDungeonModifiersService();
        if (instanceConfig == null || modifiersService == null) {
            return false;
        }
        // A world with no mode, or a mode the dungeon config doesn't define, gives a null mode and
        // therefore false.
        ModeDefinition mode = instanceConfig.findMode(modifiersService.getWorldMode(world.getName()));
        return mode != null && mode.isBossBarHardMode();
    }
}
