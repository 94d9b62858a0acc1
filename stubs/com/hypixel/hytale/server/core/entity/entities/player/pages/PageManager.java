// Part of the stand-in for the game server API: the custom page a player has open.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PageManager {
    private final PlayerRef playerRef;
    private CustomUIPage customPage;

    public PageManager(PlayerRef playerRef) {
        this.playerRef = playerRef;
    }

    /** Builds {@code page} and sends it; it replaces the page that was open. */
    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, CustomUIPage page) {
        UICommandBuilder commands = new UICommandBuilder();
        UIEventBuilder events = new UIEventBuilder();
        page.build(ref, commands, events, store);
        customPage = page;
        playerRef.getPacketHandler().write(new CustomPage(page.getClass().getName(), true, true, page.getLifetime(),
                commands.getCommands(), events.getEvents()));
    }

    public void updateLegacyCustomPage(CustomPage packet) {
        playerRef.getPacketHandler().write(packet);
    }

    public CustomUIPage getCustomPage() { return customPage; }

    public void closeCustomPage() { customPage = null; }
}
