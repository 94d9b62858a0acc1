package com.evvoria.dungeonframework.api;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Public framework API. Obtain an instance through {@link DungeonFrameworkAPIProvider}.
 */
public interface DungeonFrameworkAPI {

    /** The default mode name. */
    String DEFAULT_MODE = "Default";

    /**
     * Registers a listener for boss kills.
     */
    void addBossKilledListener(@Nonnull Consumer<BossKilledEvent> listener);

    /**
     * Counterpart of addBossKilledListener. Keep a reference to the consumer you registered so you
     * can pass it here later.
     */
    void removeBossKilledListener(@Nonnull Consumer<BossKilledEvent> listener);

    /**
     * Returns whether {@code worldName} is a dungeon instance.
     */
    boolean isDungeonWorld(@Nonnull String worldName);

    /** The dungeon id of a dungeon world, or {@code null} when it is not a dungeon instance. */
    @Nullable
    String getDungeonId(@Nonnull String worldName);

    /** The mode name of a dungeon world, or {@code null} when not a dungeon instance. */
    @Nullable
    String getDungeonMode(@Nonnull String worldName);

    /**
     * The active difficulty modifiers of a dungeon world. Null when the world is not a dungeon instance.
     */
    @Nullable
    DungeonModifiersView getActiveModifiers(@Nonnull String worldName);

    /**
     * Registers a listener for dungeon entries.
     */
    void addDungeonEnteredListener(@Nonnull Consumer<DungeonEnteredEvent> listener);

    /**
     * Counterpart of addDungeonEnteredListener. Keep a reference to the consumer you registered so
     * you can pass it here later.
     */
    void removeDungeonEnteredListener(@Nonnull Consumer<DungeonEnteredEvent> listener);

    /**
     * Registers a listener for dungeon exits.
     */
    void addDungeonExitedListener(@Nonnull Consumer<DungeonExitedEvent> listener);

    /**
     * Counterpart of addDungeonExitedListener. Keep a reference to the consumer you registered so
     * you can pass it here later.
     */
    void removeDungeonExitedListener(@Nonnull Consumer<DungeonExitedEvent> listener);

    /**
     * Registers a listener for dungeon completions, see {@link DungeonCompletedEvent}.
     */
    void addDungeonCompletedListener(@Nonnull Consumer<DungeonCompletedEvent> listener);

    /**
     * Counterpart of addDungeonCompletedListener. Keep a reference to the consumer you registered
     * so you can pass it here later.
     */
    void removeDungeonCompletedListener(@Nonnull Consumer<DungeonCompletedEvent> listener);
}
