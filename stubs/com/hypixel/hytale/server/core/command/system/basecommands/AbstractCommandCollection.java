// Part of the stand-in for the game server API: a command that only groups sub-commands.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

public abstract class AbstractCommandCollection extends AbstractCommand {
    protected AbstractCommandCollection(String name, String description) {
        super(name, description);
    }

    public void addSubCommand(AbstractCommand command) {
        subCommands.add(command);
    }

    @Override
    public void run(CommandContext context) {
    }
}
