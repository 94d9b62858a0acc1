// Part of the stand-in for the game server API: a root interaction about to run, or running, in a context.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;

public record InteractionChain(InteractionType type, InteractionContext context, RootInteraction rootInteraction) {
}
