package com.evvoria.dungeonframework.api;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Static access point to the {@link DungeonFrameworkAPI}. {@code DungeonFramework.init} binds the
 * implementation. Returns null while nothing is bound.
 */
public final class DungeonFrameworkAPIProvider {

    private DungeonFrameworkAPIProvider() {}

    /**
     * Volatile, so a bind on one thread is visible to get() on another without locking.
     */
    private static volatile DungeonFrameworkAPI INSTANCE;

    @Nullable
    public static DungeonFrameworkAPI get() {
        // Null before init and after unbind. Consumers must check for it.
        return INSTANCE;
    }

    /** Internal, invoked by the framework. Not for consumer use. */
    public static void bind(@Nonnull DungeonFrameworkAPI api) {
        // Rebinding silently replaces any earlier implementation.
        INSTANCE = api;
    }

    /** Internal, clears the bound implementation. Not for consumer use. */
    public static void unbind() {
        INSTANCE = null;
    }
}
