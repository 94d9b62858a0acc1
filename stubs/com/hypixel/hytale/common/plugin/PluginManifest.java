// Part of the stand-in for the game server API: a plugin's or asset pack's manifest.json.
package com.hypixel.hytale.common.plugin;

import com.hypixel.hytale.codec.util.RawJsonReader;

import org.bson.BsonDocument;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class PluginManifest {
    private final String group;
    private final String name;
    private final String version;
    private final String main;

    public PluginManifest(String group, String name, String version, String main) {
        this.group = group;
        this.name = name;
        this.version = version;
        this.main = main;
    }

    public static PluginManifest read(Path file) throws IOException {
        BsonDocument document = RawJsonReader.parse(Files.readString(file, StandardCharsets.UTF_8)).asDocument();
        return new PluginManifest(text(document, "Group"), text(document, "Name"), text(document, "Version"), text(document, "Main"));
    }

    private static String text(BsonDocument document, String key) {
        return document.isString(key) ? document.getString(key).getValue() : null;
    }

    public String getGroup() { return group; }
    public String getName() { return name; }
    public String getVersion() { return version; }
    /** The plugin's entry class, for a plugin's manifest. */
    public String getMain() { return main; }
}
