// Part of the stand-in for the game server API: glob patterns ('*' any run, '?' one character).
package com.hypixel.hytale.common.util;

import java.util.regex.Pattern;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isGlobPattern(String pattern) {
        return pattern != null && (pattern.indexOf('*') >= 0 || pattern.indexOf('?') >= 0);
    }

    public static boolean isGlobMatching(String pattern, String value) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '*') regex.append(".*");
            else if (c == '?') regex.append('.');
            else regex.append(Pattern.quote(String.valueOf(c)));
        }
        return value != null && Pattern.matches(regex.toString(), value);
    }
}
