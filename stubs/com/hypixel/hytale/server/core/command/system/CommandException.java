// Part of the stand-in for the game server API: a typed command line that does not parse.
package com.hypixel.hytale.server.core.command.system;

public class CommandException extends RuntimeException {
    public CommandException(String message) {
        super(message);
    }
}
