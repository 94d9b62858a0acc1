// Part of the stand-in for the game server API: the worlds and connected players; the host adds, moves and removes them.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.builtin.adventure.objectives.ObjectivePlugin;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.DrainPlayerFromWorldEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;
import com.hypixel.hytale.server.core.universe.world.events.RemoveWorldEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public final class Universe {
    private static final Universe INSTANCE = new Universe();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, PlayerRef> players = new LinkedHashMap<>();
    private final List<Consumer<Holder<EntityStore>>> playerSetup = new ArrayList<>();
    /** The entities of disconnected players, as their saved data. */
    private final Map<UUID, Holder<EntityStore>> offlinePlayers = new LinkedHashMap<>();

    private Universe() {
    }

    public static Universe get() { return INSTANCE; }

    public synchronized Map<String, World> getWorlds() { return Collections.unmodifiableMap(new LinkedHashMap<>(worlds)); }

    public synchronized World getWorld(String name) { return worlds.get(name); }

    public synchronized World getWorld(UUID uuid) {
        for (World world : worlds.values()) {
            if (world.getWorldConfig().getUuid().equals(uuid)) return world;
        }
        return null;
    }

    public synchronized List<PlayerRef> getPlayers() { return List.copyOf(players.values()); }

    public synchronized PlayerRef getPlayer(UUID uuid) { return players.get(uuid); }

    // ---- host ---------------------------------------------------------------------

    /** Host modules add the components every new player entity starts with. */
    public synchronized void addPlayerSetup(Consumer<Holder<EntityStore>> setup) {
        playerSetup.add(setup);
    }

    /** Creates a world and dispatches AddWorldEvent. */
    public World addWorld(String name) {
        World world = new World(name);
        synchronized (this) {
            if (worlds.containsKey(name)) throw new IllegalArgumentException("World " + name + " exists");
            worlds.put(name, world);
        }
        HytaleServer.get().getEventBus().dispatch(new AddWorldEvent(world), name);
        return world;
    }

    /** Moves its players out to {@code fallback}, dispatches RemoveWorldEvent and unloads the world. */
    public void removeWorld(World world, World fallback) {
        for (PlayerRef playerRef : world.getPlayerRefs()) movePlayer(playerRef, fallback, true);
        HytaleServer.get().getEventBus().dispatch(new RemoveWorldEvent(world), world.getName());
        synchronized (this) {
            worlds.remove(world.getName());
        }
        world.shutdown();
    }

    /** Connects a player: their entity (their saved one when they were here before) enters {@code world}, then PlayerReadyEvent is dispatched. */
    public PlayerRef connectPlayer(String username, UUID uuid, World world) {
        Holder<EntityStore> saved;
        synchronized (this) {
            saved = offlinePlayers.remove(uuid);
            if (saved != null) players.put(uuid, saved.getComponent(PlayerRef.getComponentType()));
        }
        if (saved != null) {
            enter(saved, players.get(uuid), world, AddReason.LOAD);
            return players.get(uuid);
        }
        PlayerRef playerRef = new PlayerRef(uuid, username);
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(PlayerRef.getComponentType(), playerRef);
        holder.addComponent(Player.getComponentType(), new Player(playerRef));
        holder.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(uuid));
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(0, 64, 0), new Rotation3f()));
        holder.addComponent(NetworkId.getComponentType(), new NetworkId());
        List<Consumer<Holder<EntityStore>>> setups;
        synchronized (this) {
            players.put(uuid, playerRef);
            setups = List.copyOf(playerSetup);
        }
        setups.forEach(setup -> setup.accept(holder));
        enter(holder, playerRef, world, AddReason.SPAWN);
        return playerRef;
    }

    /** Disconnects the player: their entity leaves its world and is kept as their saved data; objectives with no player left online are unloaded. */
    public void disconnectPlayer(PlayerRef playerRef) {
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null) throw new IllegalStateException(playerRef.getUsername() + " is in no world");
        synchronized (this) {
            players.remove(playerRef.getUuid());
        }
        Holder<EntityStore> holder = ref.getStore().removeEntity(ref, RemoveReason.UNLOAD);
        synchronized (this) {
            offlinePlayers.put(playerRef.getUuid(), holder);
        }
        ObjectivePlugin.get().unloadOfflineObjectives(holder.getComponent(Player.getComponentType()));
    }

    /**
     * Moves the player from their world into {@code target}. {@code drained}: the world is closing around them,
     * so DrainPlayerFromWorldEvent (keyed by its name) is dispatched; a move of their own dispatches none.
     */
    public void movePlayer(PlayerRef playerRef, World target, boolean drained) {
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null) throw new IllegalStateException(playerRef.getUsername() + " is in no world");
        Store<EntityStore> store = ref.getStore();
        World source = store.getExternalData().getWorld();
        Holder<EntityStore> holder = store.removeEntity(ref, RemoveReason.UNLOAD);
        if (drained) HytaleServer.get().getEventBus().dispatch(new DrainPlayerFromWorldEvent(holder, source, false), source.getName());
        enter(holder, playerRef, target, AddReason.LOAD);
    }

    private void enter(Holder<EntityStore> holder, PlayerRef playerRef, World world, AddReason reason) {
        Player player = holder.getComponent(Player.getComponentType());
        player.getPageManager().closeCustomPage();
        player.setWorld(world, true);
        Ref<EntityStore> ref = world.getEntityStore().getStore().addEntity(holder, reason);
        playerRef.setReference(ref, world.getWorldConfig().getUuid());
        player.setWorld(world, false);
        HytaleServer.get().getEventBus().dispatch(new PlayerReadyEvent(player, ref), world.getName());
    }
}
