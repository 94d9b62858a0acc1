// Part of the stand-in for the game server API: the base class of a plugin, with its registries and lifecycle.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.lookup.ACodecMapCodec;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;
import com.hypixel.hytale.server.core.plugin.registry.AssetRegistry;
import com.hypixel.hytale.server.core.plugin.registry.CodecMapRegistry;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.nio.file.Path;

public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final HytaleLogger logger;
    private final EventRegistry eventRegistry = new EventRegistry(HytaleServer.get().getEventBus());
    private final AssetRegistry assetRegistry = new AssetRegistry();
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final ComponentRegistryProxy<EntityStore> entityStoreRegistry = new ComponentRegistryProxy<>(EntityStore.REGISTRY);
    private final ComponentRegistryProxy<ChunkStore> chunkStoreRegistry = new ComponentRegistryProxy<>(ChunkStore.REGISTRY);

    public JavaPlugin(JavaPluginInit init) {
        this.init = init;
        this.logger = HytaleLogger.get(init.getManifest().getName());
    }

    public HytaleLogger getLogger() { return logger; }
    public PluginManifest getManifest() { return init.getManifest(); }
    public Path getDataDirectory() { return init.getDataDirectory(); }
    public EventRegistry getEventRegistry() { return eventRegistry; }
    public AssetRegistry getAssetRegistry() { return assetRegistry; }
    public CommandRegistry getCommandRegistry() { return commandRegistry; }
    public ComponentRegistryProxy<EntityStore> getEntityStoreRegistry() { return entityStoreRegistry; }
    public ComponentRegistryProxy<ChunkStore> getChunkStoreRegistry() { return chunkStoreRegistry; }

    public <T, C extends Codec<? extends T>> CodecMapRegistry.Assets<T, C> getCodecRegistry(ACodecMapCodec<String, T, C> codec) {
        return new CodecMapRegistry.Assets<>(codec);
    }

    /** Binds a config file in the data folder; it is read on first use. */
    protected <T> Config<T> withConfig(String name, BuilderCodec<T> codec) {
        return new Config<>(getDataDirectory(), name, codec);
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }

    // ---- called by the host -----------------------------------------------------

    public final void hostSetup() {
        setup();
    }

    public final void hostStart() {
        start();
    }

    public final void hostShutdown() {
        shutdown();
        eventRegistry.shutdown();
    }
}
