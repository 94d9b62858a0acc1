/*
 * Implements an NPC action. Each instance keeps the builder and builder support it was made with.
 * Every execute resolves the shop id from them and opens a new barter page through the interacting
 * player's page manager. The acting NPC's ref and role are not used.
 */
package com.evvoria.dungeonframework.features.npc;

import com.evvoria.dungeonframework.features.npc.builders.BuilderActionOpenTabbedBarterShop;
import com.evvoria.dungeonframework.ui.TabbedBarterPage;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.instructions.Action;
import com.hypixel.hytale.server.npc.role.Role;

import javax.annotation.Nonnull;

/**
 * NPC action "OpenTabbedBarterShop": opens the configured tabbed barter shop for the player who
 * interacts with the NPC.
 */
public final class ActionOpenTabbedBarterShop implements Action {

    @Nonnull
    private final BuilderActionOpenTabbedBarterShop builder;
    @Nonnull
    private final BuilderSupport support;

    /**
     * The shop id is not resolved here; it is read from the builder on each execute, using the
     * support held since construction.
     */
    public ActionOpenTabbedBarterShop(@Nonnull BuilderActionOpenTabbedBarterShop builder, @Nonnull BuilderSupport support) {
        this.builder = builder;
        this.support = support;
    }

    @Override
    public boolean execute(@Nonnull Ref<EntityStore> ref, @Nonnull Role role, @Nonnull Ref<EntityStore> playerRef,
                           @Nonnull Store<EntityStore> store) {
        // The third argument is the interacting entity, and its components are looked up in the
        // given store.
        Player player = store.getComponent(playerRef, Player.getComponentType());
        PlayerRef playerRefComponent = store.getComponent(playerRef, PlayerRef.getComponentType());
        // Only players have a page to open.
        if (player == null || playerRefComponent == null) return false;
        player.getPageManager().openCustomPage(playerRef, store,
                new TabbedBarterPage(playerRefComponent, builder.getShopId(support)));
        // True reports that the page was opened; false above means no page was opened.
        return true;
    }
}
