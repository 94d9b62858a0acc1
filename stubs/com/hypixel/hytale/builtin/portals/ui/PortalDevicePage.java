// Part of the stand-in for the game server API: the host's portal device page: the portal type and an "Enter" button.
package com.hypixel.hytale.builtin.portals.ui;

import com.hypixel.hytale.builtin.portals.PortalsPlugin;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.asset.type.item.config.PortalKey;
import com.hypixel.hytale.server.core.asset.type.portalworld.PortalType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3i;

/**
 * Builds a page that writes the portal type id into #PortalType.Text and sends an Action of Enter
 * from #EnterButton; any other action is dropped, and Enter hands the stored device position,
 * portal type and key to PortalsPlugin.enterPortal.
 */
public class PortalDevicePage extends InteractiveCustomUIPage<PortalDevicePage.PageEvent> {
    private final Vector3i devicePos;
    private final PortalType portalType;
    private final PortalKey portalKey;

    public PortalDevicePage(PlayerRef playerRef, Vector3i devicePos, PortalType portalType, PortalKey portalKey) {
        super(playerRef, CustomPageLifetime.CanDismiss, PageEvent.CODEC);
        this.devicePos = devicePos;
        this.portalType = portalType;
        this.portalKey = portalKey;
    }

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, Store<EntityStore> store) {
        commandBuilder.set("#PortalType.Text", portalType.getId());
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#EnterButton", EventData.of("Action", "Enter"), true);
    }

    /** "Enter": the page closes and the player goes through the portal. */
    @Override
    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, PageEvent data) {
        if (!"Enter".equals(data.action)) return;
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player != null) player.getPageManager().closeCustomPage();
        PortalsPlugin.enterPortal(playerRef, portalType, portalKey, devicePos);
    }

    public static class PageEvent {
        public static final BuilderCodec<PageEvent> CODEC = BuilderCodec.builder(PageEvent.class, PageEvent::new)
                .append(new KeyedCodec<>("Action", Codec.STRING, true), (e, v) -> e.action = v, e -> e.action).add()
                .build();
        private String action;
    }
}
