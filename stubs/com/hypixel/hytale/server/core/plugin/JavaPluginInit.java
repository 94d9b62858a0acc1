// Part of the stand-in for the game server API: what the host hands a plugin's constructor.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginManifest;

import java.nio.file.Path;

public class JavaPluginInit {
    private final PluginManifest manifest;
    private final Path dataDirectory;

    public JavaPluginInit(PluginManifest manifest, Path dataDirectory) {
        this.manifest = manifest;
        this.dataDirectory = dataDirectory;
    }

    public PluginManifest getManifest() { return manifest; }
    public Path getDataDirectory() { return dataDirectory; }
}
