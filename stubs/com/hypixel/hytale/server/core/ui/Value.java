// Part of the stand-in for the game server API: a UI property value.
package com.hypixel.hytale.server.core.ui;

public record Value<T>(T value) {
    public static <T> Value<T> of(T value) {
        return new Value<>(value);
    }

    @Override
    public String toString() { return String.valueOf(value); }
}
