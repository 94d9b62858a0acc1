// Part of the stand-in for the game server API: a custom page that receives data events from the player.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPage;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.bson.BsonDocument;

public abstract class InteractiveCustomUIPage<T> extends CustomUIPage {
    private final BuilderCodec<T> eventCodec;

    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> eventCodec) {
        super(playerRef, lifetime);
        this.eventCodec = eventCodec;
    }

    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data) {
    }

    protected void sendUpdate(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, boolean clear) {
        playerRef.getPacketHandler().write(new CustomPage(getClass().getName(), false, clear, lifetime,
                commandBuilder.getCommands(), eventBuilder.getEvents()));
    }

    /** Host: a data event from the client, decoded with the page's event codec. */
    public void receiveDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, BsonDocument data) {
        handleDataEvent(ref, store, eventCodec.decode(data, new ExtraInfo()));
    }
}
