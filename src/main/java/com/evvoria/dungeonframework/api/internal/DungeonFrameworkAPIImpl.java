/*
 * Implements the public dungeon API. It answers queries about whether a world is a dungeon
 * instance, which mode it runs and which modifiers apply. It also keeps four listener lists that
 * internal code feeds through the fire methods. A world counts as a dungeon only when its name
 * parses to an instance id and that id has a loaded instance config asset, and getDungeonMode and
 * getActiveModifiers build on that check. Each fire method passes its event to the shared dispatch
 * helper, which calls the listeners in registration order on the caller's thread.
 */
package com.evvoria.dungeonframework.api.internal;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.api.BossKilledEvent;
import com.evvoria.dungeonframework.api.DungeonCompletedEvent;
import com.evvoria.dungeonframework.api.DungeonEnteredEvent;
import com.evvoria.dungeonframework.api.DungeonExitedEvent;
import com.evvoria.dungeonframework.api.DungeonFrameworkAPI;
import com.evvoria.dungeonframework.api.DungeonModifiersView;
import com.evvoria.dungeonframework.features.instance.DungeonFrameworkInstanceConfigAsset;
import com.evvoria.dungeonframework.features.instance.InstanceUtil;
import com.evvoria.dungeonframework.features.instance.modifiers.DungeonModifiersService;
import com.evvoria.dungeonframework.features.instance.modifiers.InstanceModifiers;
import com.hypixel.hytale.logger.HytaleLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class DungeonFrameworkAPIImpl implements DungeonFrameworkAPI {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /**
     * Copy-on-write lists let listeners be added or removed while a dispatch is iterating. Each
     * loop walks a snapshot, so a change made during dispatch takes effect from the next event.
     * Adding the same listener twice makes it run twice.
     */
    private final List<Consumer<BossKilledEvent>> bossKilledListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<DungeonEnteredEvent>> dungeonEnteredListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<DungeonExitedEvent>> dungeonExitedListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<DungeonCompletedEvent>> dungeonCompletedListeners = new CopyOnWriteArrayList<>();

    @Override
    public void addBossKilledListener(@Nonnull Consumer<BossKilledEvent> listener) {
        bossKilledListeners.add(listener);
    }

    @Override
    public void removeBossKilledListener(@Nonnull Consumer<BossKilledEvent> listener) {
        // Removal drops one occurrence matched by equals, so a lambda or method reference must be
        // the same object that was added. An unknown listener is ignored.
        bossKilledListeners.remove(listener);
    }

    @Override
    public boolean isDungeonWorld(@Nonnull String worldName) {
        return getDungeonId(worldName) != null;
    }

    @Nullable
    @Override
    public String getDungeonId(@Nonnull String worldName) {
        // A name that parses to an id with no config asset still yields null, so isDungeonWorld
        // rejects worlds of unregistered instances.
        String id = InstanceUtil.parseInstanceId(worldName);
        if (id == null) return null;
        return DungeonFrameworkInstanceConfigAsset.getAssetMap().getAsset(id) != null ? id : null;
    }

    @Nullable
    @Override
    public String getDungeonMode(@Nonnull String worldName) {
        if (!isDungeonWorld(worldName)) return null;
        DungeonModifiersService service = DungeonFramework.get().getDungeonModifiersService();
        // With no modifiers service, a dungeon world still reports the mode "Default", while
        // non-dungeon worlds return null above.
        if (service == null) return "Default";
        return service.getWorldMode(worldName);
    }

    @Nullable
    @Override
    public DungeonModifiersView getActiveModifiers(@Nonnull String worldName) {
        String dungeonId = getDungeonId(worldName);
        if (dungeonId == null) return null;
        DungeonModifiersService service = DungeonFramework.get().getDungeonModifiersService();
        if (service == null) return null;
        String mode = service.getWorldMode(worldName);
        InstanceModifiers m = service.getActiveModifiers(worldName, dungeonId);
        // With no active modifiers the view is neutral: all four multipliers are 1.0, and there is
        // no time limit or PvP setting. A base health of 200 times the multiplier stays 200.
        if (m == null) {
            return new DungeonModifiersView(dungeonId, mode, 1.0, 1.0, 1.0, 1.0, null, null);
        }
        return new DungeonModifiersView(dungeonId, mode,
                m.getMobHealthMultiplier(),
                m.getMobDamageMultiplier(),
                m.getBossHealthMultiplier(),
                m.getBossDamageMultiplier(),
                m.getTimeLimitSeconds(),
                m.getIsPvpEnabled());
    }

    @Override
    public void addDungeonEnteredListener(@Nonnull Consumer<DungeonEnteredEvent> listener) {
        dungeonEnteredListeners.add(listener);
    }

    @Override
    public void removeDungeonEnteredListener(@Nonnull Consumer<DungeonEnteredEvent> listener) {
        dungeonEnteredListeners.remove(listener);
    }

    @Override
    public void addDungeonExitedListener(@Nonnull Consumer<DungeonExitedEvent> listener) {
        dungeonExitedListeners.add(listener);
    }

    @Override
    public void removeDungeonExitedListener(@Nonnull Consumer<DungeonExitedEvent> listener) {
        dungeonExitedListeners.remove(listener);
    }

    @Override
    public void addDungeonCompletedListener(@Nonnull Consumer<DungeonCompletedEvent> listener) {
        dungeonCompletedListeners.add(listener);
    }

    @Override
    public void removeDungeonCompletedListener(@Nonnull Consumer<DungeonCompletedEvent> listener) {
        dungeonCompletedListeners.remove(listener);
    }

    public void fireBossKilled(@Nonnull BossKilledEvent event) {
        dispatch(bossKilledListeners, event, "BossKilled");
    }

    public void fireDungeonEntered(@Nonnull DungeonEnteredEvent event) {
        dispatch(dungeonEnteredListeners, event, "DungeonEntered");
    }

    public void fireDungeonExited(@Nonnull DungeonExitedEvent event) {
        dispatch(dungeonExitedListeners, event, "DungeonExited");
    }

    public void fireDungeonCompleted(@Nonnull DungeonCompletedEvent event) {
        dispatch(dungeonCompletedListeners, event, "DungeonCompleted");
    }

    private static <T> void dispatch(@Nonnull List<Consumer<T>> listeners,
                                     @Nonnull T event,
                                     @Nonnull String name) {
        // Listeners run one after another. A Throwable from one, including an Error, is logged
        // with the event name and the loop moves on. Later listeners still receive the event, and
        // the firing code never sees the failure.
        for (Consumer<T> listener : listeners) {
            try {
                listener.accept(event);
            } catch (Throwable t) {
                LOGGER.at(Level.WARNING).log(
                        "DungeonFrameworkAPI %s listener threw: %s", name, t);
            }
        }
    }
}
