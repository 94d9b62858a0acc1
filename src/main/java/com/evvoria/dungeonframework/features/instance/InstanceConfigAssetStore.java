/*
 * Loads the per-dungeon config assets by walking a pack's assets directory to any depth and
 * collecting every regular file named InstanceConfig.json. The collected paths go to the base
 * class's loadAssetsFromPaths, which decodes them. Each asset's key comes from decodeFilePathKey,
 * which is overridden to use the parent folder's name. That key becomes the asset id that
 * getConfig and the instance-world id lookup later match against.
 */
package com.evvoria.dungeonframework.features.instance;

import com.hypixel.hytale.assetstore.AssetLoadResult;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Walks the assets directory for <code>InstanceConfig.json</code> files and
 * registers them into the {@link DungeonFrameworkInstanceConfigAsset} asset
 * map keyed by the containing directory name.
 *
 * One JSON per dungeon, nested under its own folder.
 */
public final class InstanceConfigAssetStore
        extends HytaleAssetStore<String, DungeonFrameworkInstanceConfigAsset,
                DefaultAssetMap<String, DungeonFrameworkInstanceConfigAsset>> {

    private static final String CONFIG_FILENAME = "InstanceConfig.json";

    public InstanceConfigAssetStore(
            @Nonnull HytaleAssetStore.Builder<String, DungeonFrameworkInstanceConfigAsset,
                    DefaultAssetMap<String, DungeonFrameworkInstanceConfigAsset>> builder) {
        super(builder);
    }

    @Nonnull
    public AssetLoadResult<String, DungeonFrameworkInstanceConfigAsset> loadAssetsFromDirectory(
            @Nonnull String packKey, @Nonnull Path assetsPath) throws IOException {
        List<Path> files = new ArrayList<>();
        // The empty option set means symbolic links are not followed, and Integer.MAX_VALUE places
        // no limit on nesting depth.
        Files.walkFileTree(assetsPath, Set.of(), Integer.MAX_VALUE,
                new SimpleFileVisitor<Path>() {
                    @Override
                    @Nonnull
                    public FileVisitResult visitFile(@Nonnull Path file, @Nonnull BasicFileAttributes attrs) {
                        // The name must match exactly and with the same case, so a file such as
                        // instanceconfig.json is skipped.
                        if (attrs.isRegularFile()
                                && file.getFileName().toString().equals(CONFIG_FILENAME)) {
                            files.add(file);
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
        // When no config files are found, an empty list is passed on.
        return this.loadAssetsFromPaths(packKey, files);
    }

    /** Uses the containing folder's name as the asset key — one config per dungeon directory. */
    @Nullable
    @Override
    public String decodeFilePathKey(@Nonnull Path path) {
        Path parent = path.getParent();
        if (parent != null) {
            // For .../Prism_Plains/InstanceConfig.json the key is "Prism_Plains".
            return parent.getFileName().toString();
        }
        // Only a bare file name with no parent folder reaches the base class's default key rule.
        return super.decodeFilePathKey(path);
    }
}
