// Part of the stand-in for the game server API: a folder of assets with its manifest.json.
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.common.plugin.PluginManifest;

import java.nio.file.Path;

public class AssetPack {
    private final Path root;
    private final PluginManifest manifest;

    public AssetPack(Path root, PluginManifest manifest) {
        this.root = root;
        this.manifest = manifest;
    }

    public Path getRoot() { return root; }
    public PluginManifest getManifest() { return manifest; }

    /** The pack key, "Group_Name" from its manifest, or the folder name without one. */
    public String getName() {
        return manifest == null ? root.getFileName().toString() : manifest.getGroup() + "_" + manifest.getName();
    }
}
