// Part of the stand-in for the game server API: finds the command a typed line names, parses its arguments and runs it.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CommandManager {
    private static final CommandManager INSTANCE = new CommandManager();
    private final List<AbstractCommand> commands = new ArrayList<>();

    private CommandManager() {
    }

    public static CommandManager get() { return INSTANCE; }

    public synchronized void register(AbstractCommand command) {
        commands.add(command);
    }

    /** Runs {@code line} (with or without a leading '/') as typed by {@code sender}; problems go back to the sender. */
    public void handle(CommandSender sender, String line) {
        List<String> words = new ArrayList<>(Arrays.asList(line.trim().replaceFirst("^/", "").split("\\s+")));
        AbstractCommand command;
        synchronized (this) {
            command = commands.stream().filter(c -> c.isCalled(words.get(0))).findFirst().orElse(null);
        }
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: " + words.get(0)));
            return;
        }
        StringBuilder path = new StringBuilder("/").append(command.getName());
        int next = 1;
        while (next < words.size()) {
            String word = words.get(next);
            AbstractCommand sub = command.getSubCommands().stream().filter(c -> c.isCalled(word)).findFirst().orElse(null);
            if (sub == null) break;
            command = sub;
            path.append(' ').append(sub.getName());
            next++;
        }
        if (!command.getSubCommands().isEmpty() && command.getArguments().isEmpty()) {
            StringBuilder usage = new StringBuilder("Usage: ").append(path).append(" <");
            command.getSubCommands().forEach(c -> usage.append(usage.charAt(usage.length() - 1) == '<' ? "" : "|").append(c.getName()));
            sender.sendMessage(Message.raw(usage.append('>').toString()));
            return;
        }
        StringBuilder usage = new StringBuilder("Usage: ").append(path);
        command.getArguments().forEach(a -> usage.append(" <").append(a.getName()).append('>'));
        Map<RequiredArg<?>, Object> values = new LinkedHashMap<>();
        try {
            for (RequiredArg<?> arg : command.getArguments()) {
                int count = arg.getType().getWordCount();
                if (next + count > words.size()) throw new CommandException("Missing argument " + arg.getName());
                values.put(arg, arg.parse(words.subList(next, next + count)));
                next += count;
            }
            if (next < words.size()) throw new CommandException("Too many arguments");
        } catch (CommandException | NumberFormatException e) {
            sender.sendMessage(Message.raw(e.getMessage() + ". " + usage));
            return;
        }
        command.run(new CommandContext(sender, values));
    }
}
