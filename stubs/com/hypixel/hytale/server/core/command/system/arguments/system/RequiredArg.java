// Part of the stand-in for the game server API: a required positional argument of a command.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.codec.validation.Validator;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandException;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import java.util.ArrayList;
import java.util.List;

public class RequiredArg<T> {
    private final String name;
    private final String description;
    private final ArgumentType<T> type;
    private final List<Validator<? super T>> validators = new ArrayList<>();

    public RequiredArg(String name, String description, ArgumentType<T> type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    public String getName() { return name; }
    public ArgumentType<T> getType() { return type; }

    public RequiredArg<T> addValidator(Validator<? super T> validator) {
        validators.add(validator);
        return this;
    }

    public T get(CommandContext context) {
        return context.get(this);
    }

    /** Parses and validates the argument's words. */
    public T parse(List<String> words) {
        T value = type.parse(words);
        for (Validator<? super T> validator : validators) {
            String problem = validator.validate(value);
            if (problem != null) throw new CommandException(name + " " + problem);
        }
        return value;
    }
}
