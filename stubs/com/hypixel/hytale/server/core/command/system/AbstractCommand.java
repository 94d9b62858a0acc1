// Part of the stand-in for the game server API: a command with its name, aliases, arguments and sub-commands.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCommand {
    private final String name;
    private final String description;
    private final List<String> aliases = new ArrayList<>();
    private final List<RequiredArg<?>> arguments = new ArrayList<>();
    protected final List<AbstractCommand> subCommands = new ArrayList<>();

    protected AbstractCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public List<RequiredArg<?>> getArguments() { return arguments; }
    public List<AbstractCommand> getSubCommands() { return subCommands; }

    public void addAliases(String... names) {
        aliases.addAll(List.of(names));
    }

    public boolean isCalled(String word) {
        return name.equalsIgnoreCase(word) || aliases.stream().anyMatch(word::equalsIgnoreCase);
    }

    protected <T> RequiredArg<T> withRequiredArg(String argName, String argDescription, ArgumentType<T> type) {
        RequiredArg<T> arg = new RequiredArg<>(argName, argDescription, type);
        arguments.add(arg);
        return arg;
    }

    /** Runs the command with its parsed arguments. */
    public abstract void run(CommandContext context);
}
