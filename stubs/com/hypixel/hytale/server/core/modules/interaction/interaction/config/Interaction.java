// Part of the stand-in for the game server API: one step an item, block or NPC runs; picked by its "Type".
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

public abstract class Interaction {
    public static final CodecMapCodec<Interaction> CODEC = new CodecMapCodec<>();

    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Client;
    }

    /** Runs the interaction for the context's entity. */
    public abstract void execute(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler);

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
