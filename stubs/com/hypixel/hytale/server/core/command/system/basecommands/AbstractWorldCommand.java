// Part of the stand-in for the game server API: a command run in the sender's world.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class AbstractWorldCommand extends AbstractCommand {
    protected AbstractWorldCommand(String name, String description) {
        super(name, description);
    }

    protected abstract void execute(CommandContext context, World world, Store<EntityStore> store);

    @Override
    public void run(CommandContext context) {
        if (!(context.sender() instanceof Player player) || player.getWorld() == null) {
            context.sendMessage(Message.raw("This command runs in a world; only a player in one can use it"));
            return;
        }
        World world = player.getWorld();
        execute(context, world, world.getEntityStore().getStore());
    }
}
