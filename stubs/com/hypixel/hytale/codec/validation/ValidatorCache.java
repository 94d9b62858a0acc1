// Part of the stand-in for the game server API: holds the validator of an asset key.
package com.hypixel.hytale.codec.validation;

public class ValidatorCache<K> {
    private final Validator<K> validator;

    public ValidatorCache(Validator<K> validator) {
        this.validator = validator;
    }

    public Validator<K> getValidator() { return validator; }
}
