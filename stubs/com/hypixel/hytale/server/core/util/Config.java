// Part of the stand-in for the game server API: a plugin config kept as <data folder>/<name>.json.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class Config<T> {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private final Path file;
    private final BuilderCodec<T> codec;
    private T value;

    public Config(Path directory, String name, BuilderCodec<T> codec) {
        this.file = directory.resolve(name + ".json");
        this.codec = codec;
    }

    /** Reads the file; its absence, or a file that fails to decode, gives the defaults. */
    private void load() {
        if (Files.isRegularFile(file)) {
            try {
                value = RawJsonReader.readSync(file, codec, LOGGER);
                return;
            } catch (IOException | RuntimeException e) {
                LOGGER.atWarning().log("Config %s could not be read, using defaults: %s", file, e.getMessage());
            }
        }
        value = codec.getDefaultValue();
    }

    public T get() {
        if (value == null) load();
        return value;
    }

    public void save() {
        try {
            BsonUtil.writeDocument(file, codec.encode(get(), new ExtraInfo()));
        } catch (IOException e) {
            LOGGER.atWarning().log("Config %s could not be saved: %s", file, e.getMessage());
        }
    }
}
