// Part of the stand-in for the game server API: an interaction that does its work once, at once.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

public abstract class SimpleInstantInteraction extends Interaction {
    public static final BuilderCodec<SimpleInstantInteraction> CODEC =
            BuilderCodec.builder(SimpleInstantInteraction.class, () -> null).build();

    protected abstract void firstRun(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler);

    @Override
    public void execute(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler) {
        firstRun(type, context, cooldownHandler);
        if (context.getState().state == InteractionState.NotFinished) context.getState().state = InteractionState.Finished;
    }
}
