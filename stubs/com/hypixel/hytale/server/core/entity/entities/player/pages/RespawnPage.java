// Part of the stand-in for the game server API: the page a player sees after death (item loss status).
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.gameplay.DeathConfig;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class RespawnPage extends CustomUIPage {
    private final DeathConfig.ItemsLossMode itemsLossMode;

    public RespawnPage(PlayerRef playerRef, DeathConfig.ItemsLossMode itemsLossMode) {
        super(playerRef, CustomPageLifetime.CantClose);
        this.itemsLossMode = itemsLossMode;
    }

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, Store<EntityStore> store) {
        commandBuilder.set("#ItemsLossStatus.TextSpans", Message.raw("Items lost: " + itemsLossMode));
    }
}
