package com.evvoria.dungeonframework.interactions;

import com.evvoria.dungeonframework.features.lore.DiscoverLoreInteraction;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * The lore-unlocking interaction under the id "Unlock": it reads the same fields as
 * {@link DiscoverLoreInteraction} and unlocks the page the same way.
 */
public class UnlockInteraction extends DiscoverLoreInteraction {

    @Nonnull
    public static final BuilderCodec<UnlockInteraction> CODEC = BuilderCodec.builder(
                    UnlockInteraction.class, UnlockInteraction::new, DiscoverLoreInteraction.CODEC
            )
            .documentation("unlocks a lore page for the player")
            .build();
}
