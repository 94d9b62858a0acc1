package com.evvoria.dungeonframework;

import com.evvoria.dungeonframework.api.DungeonFrameworkAPIProvider;
import com.evvoria.dungeonframework.api.internal.DungeonFrameworkAPIImpl;
import com.evvoria.dungeonframework.features.boss.hud.BossBarService;
import com.evvoria.dungeonframework.features.instance.hud.CustomInstanceHudService;
import com.evvoria.dungeonframework.features.instance.modifiers.DungeonModifiersService;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared-internal singleton the framework uses to expose cross-feature services and runtime state.
 * <p>
 * Lifecycle: {@link #init(JavaPlugin, ConfigSupplier)} creates the singleton and binds the public API
 * through {@link DungeonFrameworkAPIProvider}. From that point on, {@link #get()} returns the singleton.
 */
public final class DungeonFramework {

    /**
     * Set once by init. Nothing in this class ever clears it.
     */
    private static DungeonFramework INSTANCE;

    @Nonnull
    private final JavaPlugin owner;
    @Nonnull
    private final ConfigSupplier configSupplier;

    /**
     * The services stay null until their setters run. Callers of the getters must handle null.
     */
    @Nullable
    private BossBarService bossBarService;
    @Nullable
    private CustomInstanceHudService instanceHudService;
    @Nullable
    private DungeonModifiersService dungeonModifiersService;
    @Nonnull
    private final DungeonFrameworkAPIImpl api = new DungeonFrameworkAPIImpl();

    private DungeonFramework(@Nonnull JavaPlugin owner, @Nonnull ConfigSupplier configSupplier) {
        this.owner = owner;
        this.configSupplier = configSupplier;
    }

    /**
     * Initializes the singleton and binds the public API.
     * Re-init is rejected to surface integration mistakes early.
     */
    public static void init(@Nonnull JavaPlugin owner, @Nonnull ConfigSupplier configSupplier) {
        // A second init throws instead of replacing the instance, so the API bound by the first
        // call stays bound.
        if (INSTANCE != null) {
            throw new IllegalStateException("DungeonFramework already initialized");
        }
        // The instance is assigned before binding, so get() already works when API consumers
        // become able to see the implementation.
        INSTANCE = new DungeonFramework(owner, configSupplier);
        // Binds this api field, so DungeonFrameworkAPIProvider.get() and getApi() hand out the
        // same object.
        DungeonFrameworkAPIProvider.bind(INSTANCE.api);
    }

    @Nonnull
    public DungeonFrameworkAPIImpl getApi() {
        return api;
    }

    @Nonnull
    public static DungeonFramework get() {
        // Unlike DungeonFrameworkAPIProvider.get(), this throws rather than returning null before
        // init.
        if (INSTANCE == null) {
            throw new IllegalStateException(
                "DungeonFramework not initialized, call DungeonFramework.init in your plugin's setup()"
            );
        }
        return INSTANCE;
    }

    @Nonnull
    public HytaleLogger getLogger() {
        return owner.getLogger();
    }

    @Nonnull
    public FrameworkConfig getConfig() {
        // Nothing is cached here. Each call asks the supplier, so the supplier decides whether a
        // reloaded config is seen.
        return configSupplier.get();
    }

    @Nullable
    public BossBarService getBossBarService() {
        return bossBarService;
    }

    public void setBossBarService(@Nonnull BossBarService bossBarService) {
        this.bossBarService = bossBarService;
    }

    @Nullable
    public CustomInstanceHudService getInstanceHudService() {
        return instanceHudService;
    }

    public void setInstanceHudService(@Nonnull CustomInstanceHudService instanceHudService) {
        this.instanceHudService = instanceHudService;
    }

    @Nullable
    public DungeonModifiersService getDungeonModifiersService() {
        return dungeonModifiersService;
    }

    public void setDungeonModifiersService(@Nonnull DungeonModifiersService dungeonModifiersService) {
        this.dungeonModifiersService = dungeonModifiersService;
    }

    /**
     * Lazy accessor for {@link FrameworkConfig}, so the owning plugin can hand the framework a method
     * reference instead of the resolved instance. It is invoked on every {@link #getConfig()} call.
     */
    @FunctionalInterface
    public interface ConfigSupplier {
        @Nonnull
        FrameworkConfig get();
    }
}
