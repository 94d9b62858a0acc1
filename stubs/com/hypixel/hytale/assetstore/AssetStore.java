// Part of the stand-in for the game server API: loads the JSON files of one asset type into its asset map.
package com.hypixel.hytale.assetstore;

import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.AssetMap;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.logger.HytaleLogger;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

public class AssetStore<K, T, M extends AssetMap<K, T>> {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private final Class<T> assetClass;
    private final String path;
    private final AssetBuilderCodec<K, T> codec;
    private final Function<T, K> keyFunction;
    private final List<Class<?>> loadsAfter;
    private final M assetMap;

    protected AssetStore(Class<T> assetClass, String path, AssetBuilderCodec<K, T> codec, Function<T, K> keyFunction,
                         List<Class<?>> loadsAfter, M assetMap) {
        this.assetClass = assetClass;
        this.path = path;
        this.codec = codec;
        this.keyFunction = keyFunction;
        this.loadsAfter = List.copyOf(loadsAfter);
        this.assetMap = assetMap;
    }

    public M getAssetMap() { return assetMap; }
    public Class<T> getAssetClass() { return assetClass; }
    /** The folder under a pack's Server/ folder that holds these assets. */
    public String getPath() { return path; }
    public AssetBuilderCodec<K, T> getCodec() { return codec; }
    public List<Class<?>> getLoadsAfter() { return loadsAfter; }

    /** Loads every *.json file below {@code assetsPath}. */
    public AssetLoadResult<K, T> loadAssetsFromDirectory(String packKey, Path assetsPath) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(assetsPath)) {
            files = walk.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".json")).sorted().toList();
        }
        return loadAssetsFromPaths(packKey, files);
    }

    /** Decodes each file and puts the asset into the map; a file that fails is logged and skipped. */
    public AssetLoadResult<K, T> loadAssetsFromPaths(String packKey, List<Path> paths) throws IOException {
        Map<K, T> loaded = new LinkedHashMap<>();
        List<String> failed = new ArrayList<>();
        for (Path file : paths) {
            try {
                K key = decodeFilePathKey(file);
                BsonDocument document = RawJsonReader.parse(Files.readString(file, StandardCharsets.UTF_8)).asDocument();
                AssetExtraInfo.Data data = new AssetExtraInfo.Data(assetClass, key, readTags(document));
                T asset = codec.decodeAsset(key, document, data);
                K assetKey = keyFunction != null ? keyFunction.apply(asset) : null;
                K mapKey = assetKey != null ? assetKey : key;
                assetMap.putAsset(mapKey, asset, data);
                loaded.put(mapKey, asset);
            } catch (IOException | RuntimeException e) {
                failed.add(file.toString());
                LOGGER.atWarning().log("Failed to load %s asset %s (pack %s): %s", assetClass.getSimpleName(), file, packKey, e.getMessage());
            }
        }
        return new AssetLoadResult<>(loaded, failed);
    }

    private static Map<String, String[]> readTags(BsonDocument document) {
        Map<String, String[]> tags = new LinkedHashMap<>();
        BsonValue raw = document.get("Tags");
        if (raw != null && raw.isDocument()) {
            raw.asDocument().forEach((tag, values) -> tags.put(tag, values.isArray()
                    ? values.asArray().stream().filter(BsonValue::isString).map(v -> v.asString().getValue()).toArray(String[]::new)
                    : new String[0]));
        }
        return tags;
    }

    /** The key of the asset in {@code path}: its file name without ".json". */
    public K decodeFilePathKey(Path path) {
        String name = path.getFileName().toString();
        if (name.endsWith(".json")) name = name.substring(0, name.length() - ".json".length());
        return codec.getKeyCodec().decode(new BsonString(name), new ExtraInfo());
    }
}
