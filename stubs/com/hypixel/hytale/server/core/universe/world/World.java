// Part of the stand-in for the game server API: a world; its stores tick and its queued tasks run once per tick.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.asset.type.gameplay.DeathConfig;
import com.hypixel.hytale.server.core.asset.type.gameplay.GameplayConfig;
import com.hypixel.hytale.server.core.modules.entity.component.Spectating;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class World implements Executor {
    private final String name;
    private final WorldConfig worldConfig = new WorldConfig();
    private final EntityStore entityStore;
    private final ChunkStore chunkStore;
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private boolean alive = true;

    public World(String name) {
        this.name = name;
        this.entityStore = new EntityStore(this);
        this.chunkStore = new ChunkStore(this);
    }

    public String getName() { return name; }
    public WorldConfig getWorldConfig() { return worldConfig; }
    public EntityStore getEntityStore() { return entityStore; }
    public ChunkStore getChunkStore() { return chunkStore; }
    public boolean isAlive() { return alive; }

    public GameplayConfig getGameplayConfig() {
        GameplayConfig config = GameplayConfig.getAssetMap().getAsset(worldConfig.getGameplayConfig());
        return config != null ? config : GameplayConfig.DEFAULT;
    }

    /** The death config in force: the world's override, else its gameplay config's. */
    public DeathConfig getDeathConfig() {
        DeathConfig override = worldConfig.getDeathConfigOverride();
        return override != null ? override : getGameplayConfig().getDeathConfig();
    }

    public List<PlayerRef> getPlayerRefs() {
        List<PlayerRef> out = new ArrayList<>();
        var store = entityStore.getStore();
        for (var ref : store.getEntities(PlayerRef.getComponentType())) out.add(store.getComponent(ref, PlayerRef.getComponentType()));
        return out;
    }

    public int getNonSpectatorPlayerCount() {
        var store = entityStore.getStore();
        int count = 0;
        for (var ref : store.getEntities(PlayerRef.getComponentType())) {
            if (store.getComponent(ref, Spectating.getComponentType()) == null) count++;
        }
        return count;
    }

    /** Runs {@code task} on the world's thread at its next tick. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host: one tick of the world, queued tasks first, then the entity and block stores. */
    public void tick(float dt) {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        entityStore.getStore().tick(dt);
        chunkStore.getStore().tick(dt);
    }

    /** Host: unloads the world's entities; it takes no more tasks or ticks. */
    public void shutdown() {
        alive = false;
        entityStore.getStore().shutdown();
        chunkStore.getStore().shutdown();
    }
}
