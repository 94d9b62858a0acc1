// Part of the stand-in for the game server API: how a command argument is parsed from the typed words.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import com.hypixel.hytale.server.core.command.system.CommandException;

import java.util.List;

public abstract class ArgumentType<T> {
    private final String name;
    private final int wordCount;

    protected ArgumentType(String name, int wordCount) {
        this.name = name;
        this.wordCount = wordCount;
    }

    public String getName() { return name; }
    public int getWordCount() { return wordCount; }

    /** @throws CommandException when the words are not a valid value */
    public abstract T parse(List<String> words);
}
