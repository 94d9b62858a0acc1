// Part of the stand-in for the game server API: checks a decoded or parsed value.
package com.hypixel.hytale.codec.validation;

@FunctionalInterface
public interface Validator<T> {
    /** @return null when {@code value} passes, else what is wrong with it */
    String validate(T value);
}
