package com.evvoria.dungeonframework.utils;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Name matching for the framework's world and block-type patterns.
 */
public final class StringUtil {

    private StringUtil() {}

    /**
     * True when {@code value} matches {@code pattern}, where each '*' stands for any run of
     * characters (also none) and every other character must match exactly, for example
     * "instance-Dungeon_Of_Fear-1a2b" against "*Dungeon_Of_Fear*".
     */
    public static boolean matchesPattern(@Nonnull String value, @Nonnull String pattern) {
        StringBuilder regex = new StringBuilder();
        for (String part : pattern.split("\\*", -1)) {
            if (!regex.isEmpty()) regex.append(".*");
            regex.append(Pattern.quote(part));
        }
        return Pattern.matches(regex.toString(), value);
    }
}
