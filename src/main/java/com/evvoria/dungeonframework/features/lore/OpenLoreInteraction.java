/*
 * Defines an instant interaction. On its first run it reads the interacting entity's PlayerRef and
 * Player components through the context's command buffer and makes sure a discovered-lore
 * component exists. It then opens a new lore page with that data through the player's page
 * manager. The codec adds no fields to the base instant interaction, so an asset configures only
 * the inherited settings.
 */
package com.evvoria.dungeonframework.features.lore;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Interaction that opens the lore book ({@link LoreUIPage}) on the pages the interacting player
 * has discovered. It ends as Failed for a non-player entity.
 */
public class OpenLoreInteraction extends SimpleInstantInteraction {

    /**
     * Creates instances with the no-argument constructor and inherits every field from the base
     * codec.
     */
    @Nonnull
    public static final BuilderCodec<OpenLoreInteraction> CODEC = BuilderCodec.builder(
                    OpenLoreInteraction.class, OpenLoreInteraction::new, SimpleInstantInteraction.CODEC
            )
            .documentation("opens the player's lore book")
            .build();

    @Override
    @Nonnull
    public WaitForDataFrom getWaitForDataFrom() {
        // Returning Server keeps the wait on the server side, where firstRun reads components and
        // opens the page.
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        Ref<EntityStore> ref = context.getEntity();
        // Without a command buffer neither component can be read, so the interaction fails below.
        PlayerRef playerRef = commandBuffer != null ? commandBuffer.getComponent(ref, PlayerRef.getComponentType()) : null;
        Player player = commandBuffer != null ? commandBuffer.getComponent(ref, Player.getComponentType()) : null;
        if (playerRef == null || player == null) {
            // Marking the state Failed and returning means no page is opened and no lore component
            // is added.
            context.getState().state = InteractionState.Failed;
            return;
        }
        // A player who has discovered nothing yet gets an empty record, so the book opens on the
        // no-lore message.
        DiscoveredLoreData loreData = commandBuffer.ensureAndGetComponent(ref, DiscoveredLoreData.getComponentType());
        // The page opens against the entity's own store, using the lore data as just ensured.
        player.getPageManager().openCustomPage(ref, ref.getStore(), new LoreUIPage(playerRef, loreData));
    }
}
