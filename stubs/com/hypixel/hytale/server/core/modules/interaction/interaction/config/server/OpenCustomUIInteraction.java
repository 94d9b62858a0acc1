// Part of the stand-in for the game server API: opens the custom page its "Page" supplier makes.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.server;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class OpenCustomUIInteraction extends SimpleInstantInteraction {
    public static final CodecMapCodec<CustomPageSupplier> PAGE_CODEC = new CodecMapCodec<>();
    public static final BuilderCodec<OpenCustomUIInteraction> CODEC =
            BuilderCodec.builder(OpenCustomUIInteraction.class, OpenCustomUIInteraction::new, SimpleInstantInteraction.CODEC)
                    .append(new KeyedCodec<>("Page", PAGE_CODEC), (i, v) -> i.page = v, i -> i.page).add()
                    .build();

    static {
        com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction.CODEC
                .register("OpenCustomUI", OpenCustomUIInteraction.class, CODEC);
    }

    /** Makes the page to open for a player, or null when there is none to open. */
    public interface CustomPageSupplier {
        CustomUIPage tryCreate(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor, PlayerRef playerRef, InteractionContext context);
    }

    private CustomPageSupplier page;

    public CustomPageSupplier getPage() { return page; }

    @Override
    protected void firstRun(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler) {
        Ref<EntityStore> ref = context.getEntity();
        var buffer = context.getCommandBuffer();
        PlayerRef playerRef = buffer.getComponent(ref, PlayerRef.getComponentType());
        Player player = buffer.getComponent(ref, Player.getComponentType());
        CustomUIPage created = playerRef == null || page == null ? null : page.tryCreate(ref, buffer, playerRef, context);
        if (created == null) {
            context.getState().state = InteractionState.Failed;
            return;
        }
        player.getPageManager().openCustomPage(ref, ref.getStore(), created);
    }
}
