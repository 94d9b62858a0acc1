// Part of the stand-in for the game server API: a plugin's way to register commands.
package com.hypixel.hytale.server.core.command.system;

public class CommandRegistry {
    public void registerCommand(AbstractCommand command) {
        CommandManager.get().register(command);
    }
}
