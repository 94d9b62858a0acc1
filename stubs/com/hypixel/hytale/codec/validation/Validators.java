// Part of the stand-in for the game server API: common validators.
package com.hypixel.hytale.codec.validation;

public final class Validators {
    private Validators() {
    }

    public static <T> Validator<T> nonNull() {
        return value -> value == null ? "must be set" : null;
    }

    public static Validator<Integer> range(int min, int max) {
        return value -> value == null || (value >= min && value <= max)
                ? null : "must be between " + min + " and " + max + ", was " + value;
    }
}
