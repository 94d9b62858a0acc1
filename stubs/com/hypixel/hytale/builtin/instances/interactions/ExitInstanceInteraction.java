// Part of the stand-in for the game server API: the "ExitInstance" interaction: the player leaves the instance world.
package com.hypixel.hytale.builtin.instances.interactions;

import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class ExitInstanceInteraction extends SimpleInstantInteraction {
    public static final BuilderCodec<ExitInstanceInteraction> CODEC =
            BuilderCodec.builder(ExitInstanceInteraction.class, ExitInstanceInteraction::new, SimpleInstantInteraction.CODEC).build();

    /** Moves the player out once the running system call returns (at once without a command buffer). */
    @Override
    protected void firstRun(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> buffer = context.getCommandBuffer();
        PlayerRef playerRef = buffer != null ? buffer.getComponent(context.getEntity(), PlayerRef.getComponentType())
                : context.getEntity().getStore().getComponent(context.getEntity(), PlayerRef.getComponentType());
        if (playerRef == null) {
            context.getState().state = InteractionState.Failed;
            return;
        }
        if (buffer != null) buffer.run(store -> InstancesPlugin.exitInstance(playerRef));
        else InstancesPlugin.exitInstance(playerRef);
    }
}
