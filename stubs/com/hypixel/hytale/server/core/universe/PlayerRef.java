// Part of the stand-in for the game server API: a connected player, kept on the player's entity; holds what they were sent.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PlayerRef implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PlayerRef> TYPE =
            EntityStore.REGISTRY.registerComponent(PlayerRef.class, "PlayerRef", null, null);
    private final UUID uuid;
    private final String username;
    private final PacketHandler packetHandler = new PacketHandler();
    private final List<Message> messages = new ArrayList<>();
    private Ref<EntityStore> reference;
    private UUID worldUuid;

    public PlayerRef(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    public UUID getUuid() { return uuid; }
    public String getUsername() { return username; }
    public PacketHandler getPacketHandler() { return packetHandler; }
    public Ref<EntityStore> getReference() { return reference != null && reference.isValid() ? reference : null; }
    public UUID getWorldUuid() { return worldUuid; }

    public boolean isValid() {
        return reference != null && reference.isValid();
    }

    /** Host: the player's entity and world after they enter a world. */
    public void setReference(Ref<EntityStore> reference, UUID worldUuid) {
        this.reference = reference;
        this.worldUuid = worldUuid;
    }

    public synchronized void sendMessage(Message message) {
        messages.add(message);
    }

    /** The messages received since the last call. */
    public synchronized List<Message> drainMessages() {
        List<Message> out = List.copyOf(messages);
        messages.clear();
        return out;
    }

    @Override
    public PlayerRef clone() {
        return this;
    }
}
