// Part of the stand-in for the game server API: a player's default and current movement settings, sent to their client.
package com.hypixel.hytale.server.core.entity.entities.player.movement;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.packets.player.UpdateMovementSettings;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.physics.component.PhysicsValues;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class MovementManager implements Component<EntityStore> {
    private static final ComponentType<EntityStore, MovementManager> TYPE =
            EntityStore.REGISTRY.registerComponent(MovementManager.class, "MovementManager", null, MovementManager::new);

    static {
        Universe.get().addPlayerSetup(holder -> holder.addComponent(TYPE, new MovementManager()));
    }

    private MovementConfig defaultConfig = MovementConfig.DEFAULT;
    private PhysicsValues defaultPhysics;
    private GameMode defaultGameMode = GameMode.Adventure;
    private MovementConfig config = MovementConfig.DEFAULT;
    private GameMode gameMode = GameMode.Adventure;

    public static ComponentType<EntityStore, MovementManager> getComponentType() { return TYPE; }

    /** The movement config in force. */
    public MovementConfig getSettings() { return config; }

    public void setDefaultSettings(MovementConfig config, PhysicsValues physicsValues, GameMode gameMode) {
        this.defaultConfig = config;
        this.defaultPhysics = physicsValues;
        this.defaultGameMode = gameMode;
    }

    /** Puts the default settings in force. */
    public void applyDefaultSettings() {
        config = defaultConfig;
        gameMode = defaultGameMode;
    }

    /** Sends the settings in force to the client. */
    public void update(PacketHandler packetHandler) {
        packetHandler.write(new UpdateMovementSettings(config.getId(), gameMode));
    }

    /** Makes MovementConfig.DEFAULT the default again, puts it in force and sends it to the player's client. */
    public void resetDefaultsAndUpdate(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor) {
        Player player = accessor.getComponent(ref, Player.getComponentType());
        setDefaultSettings(MovementConfig.DEFAULT, accessor.getComponent(ref, PhysicsValues.getComponentType()),
                player != null ? player.getGameMode() : defaultGameMode);
        applyDefaultSettings();
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null) update(playerRef.getPacketHandler());
    }

    @Override
    public MovementManager clone() {
        MovementManager copy = new MovementManager();
        copy.setDefaultSettings(defaultConfig, defaultPhysics, defaultGameMode);
        copy.config = config;
        copy.gameMode = gameMode;
        return copy;
    }
}
