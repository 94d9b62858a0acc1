// Part of the stand-in for the game server API: the argument types commands use.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import com.hypixel.hytale.server.core.command.system.CommandException;

import java.util.List;

public final class ArgTypes {
    private ArgTypes() {
    }

    public static final ArgumentType<String> STRING = new ArgumentType<>("string", 1) {
        @Override
        public String parse(List<String> words) {
            return words.get(0);
        }
    };

    public static final ArgumentType<Integer> INTEGER = new ArgumentType<>("integer", 1) {
        @Override
        public Integer parse(List<String> words) {
            try {
                return Integer.parseInt(words.get(0));
            } catch (NumberFormatException e) {
                throw new CommandException("'" + words.get(0) + "' is not a whole number");
            }
        }
    };

    public static final ArgumentType<RelativeIntPosition> RELATIVE_BLOCK_POSITION = new ArgumentType<>("x y z", 3) {
        @Override
        public RelativeIntPosition parse(List<String> words) {
            for (String word : words) {
                if (!word.matches("~?-?\\d*") || word.isEmpty() || word.equals("-") || word.equals("~-")) {
                    throw new CommandException("'" + word + "' is not a block coordinate");
                }
            }
            return new RelativeIntPosition(words.get(0), words.get(1), words.get(2));
        }
    };
}
