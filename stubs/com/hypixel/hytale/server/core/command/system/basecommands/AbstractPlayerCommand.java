// Part of the stand-in for the game server API: a command run for the sending player.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class AbstractPlayerCommand extends AbstractCommand {
    protected AbstractPlayerCommand(String name, String description) {
        super(name, description);
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef, World world);

    @Override
    public void run(CommandContext context) {
        if (!(context.sender() instanceof Player player) || player.getReference() == null) {
            context.sendMessage(Message.raw("Only a player in a world can use this command"));
            return;
        }
        Ref<EntityStore> ref = player.getReference();
        execute(context, ref.getStore(), ref, player.getPlayerRef(), player.getWorld());
    }
}
