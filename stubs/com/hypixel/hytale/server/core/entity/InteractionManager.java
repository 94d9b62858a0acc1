// Part of the stand-in for the game server API: an entity's queued interaction chains; they run on the next tick.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

public class InteractionManager implements Component<EntityStore> {
    private final List<InteractionChain> queued = new ArrayList<>();
    private final CooldownHandler cooldownHandler = new CooldownHandler();

    public InteractionChain initChain(InteractionType type, InteractionContext context, RootInteraction rootInteraction, boolean predicted) {
        return new InteractionChain(type, context, rootInteraction);
    }

    public void queueExecuteChain(InteractionChain chain) {
        queued.add(chain);
    }

    /** Runs the queued chains with {@code buffer}; a chain stops at the first interaction that fails. */
    public void runQueued(CommandBuffer<EntityStore> buffer) {
        List<InteractionChain> chains = new ArrayList<>(queued);
        queued.clear();
        for (InteractionChain chain : chains) run(chain, buffer);
    }

    /** Runs one chain now. */
    public InteractionState run(InteractionChain chain, CommandBuffer<EntityStore> buffer) {
        InteractionContext context = chain.context().withCommandBuffer(buffer);
        for (Interaction interaction : chain.rootInteraction().getInteractions()) {
            interaction.execute(chain.type(), context, cooldownHandler);
            if (context.getState().state == InteractionState.Failed) return InteractionState.Failed;
            context.getState().state = InteractionState.NotFinished;
        }
        return InteractionState.Finished;
    }

    @Override
    public InteractionManager clone() { return new InteractionManager(); }
}
