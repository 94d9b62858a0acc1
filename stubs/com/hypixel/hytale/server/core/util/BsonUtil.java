// Part of the stand-in for the game server API: writes BSON documents as JSON files.
package com.hypixel.hytale.server.core.util;

import org.bson.BsonDocument;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class BsonUtil {
    private static final JsonWriterSettings SETTINGS = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).indent(true).build();

    private BsonUtil() {
    }

    public static void writeDocument(Path path, BsonDocument document) throws IOException {
        if (path.getParent() != null) Files.createDirectories(path.getParent());
        Files.writeString(path, document.toJson(SETTINGS), StandardCharsets.UTF_8);
    }
}
