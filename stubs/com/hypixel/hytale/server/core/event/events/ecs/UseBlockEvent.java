// Part of the stand-in for the game server API: an entity uses a block; Pre may cancel the use, Post follows it.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.InteractionContext;

import org.joml.Vector3i;

public abstract class UseBlockEvent {
    private final InteractionType interactionType;
    private final InteractionContext context;
    private final Vector3i targetBlock;
    private final BlockType blockType;

    protected UseBlockEvent(InteractionType interactionType, InteractionContext context, Vector3i targetBlock, BlockType blockType) {
        this.interactionType = interactionType;
        this.context = context;
        this.targetBlock = targetBlock;
        this.blockType = blockType;
    }

    public InteractionType getInteractionType() { return interactionType; }
    public InteractionContext getContext() { return context; }
    public Vector3i getTargetBlock() { return targetBlock; }
    public BlockType getBlockType() { return blockType; }

    public static class Pre extends UseBlockEvent {
        private boolean cancelled;

        public Pre(InteractionType interactionType, InteractionContext context, Vector3i targetBlock, BlockType blockType) {
            super(interactionType, context, targetBlock, blockType);
        }

        public boolean isCancelled() { return cancelled; }
        public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
    }

    public static class Post extends UseBlockEvent {
        public Post(InteractionType interactionType, InteractionContext context, Vector3i targetBlock, BlockType blockType) {
            super(interactionType, context, targetBlock, blockType);
        }
    }
}
