/*
 * Describes one dungeon's settings as a JSON asset: CODEC decodes the file into an instance, and
 * the asset store, looked up once from AssetRegistry and cached, holds every loaded config in a
 * map keyed by id. Callers reach a config through getConfig(instanceId) and then read its HUD
 * block, named modes, portal particle ids and party scaling. Modes can be matched loosely through
 * findMode. Keys absent from the JSON leave fields null, except Modes, which stays an empty map,
 * and the HUD colors, which keep their built-in defaults.
 */
package com.evvoria.dungeonframework.features.instance;

import com.evvoria.dungeonframework.features.instance.modifiers.ModeDefinition;
import com.evvoria.dungeonframework.features.instance.modifiers.PartyScaling;
import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetKeyValidator;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.codec.validation.ValidatorCache;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Per-dungeon config asset. One JSON file per dungeon:
 *   <code>&lt;InstanceId&gt;/InstanceConfig.json</code>
 *
 * Holds HUD texts, modes, portal particle ids and party scaling.
 *
 * Loaded by InstanceConfigAssetStore.
 */
public final class DungeonFrameworkInstanceConfigAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, DungeonFrameworkInstanceConfigAsset>> {

    /**
     * Assigned in the static block at the end of the class, after modesCodec has been built there.
     */
    @Nonnull
    public static final AssetBuilderCodec<String, DungeonFrameworkInstanceConfigAsset> CODEC;
    /**
     * The method reference defers the store lookup until a key is actually validated, so building
     * this cache at class load does not touch AssetRegistry.
     */
    @Nonnull
    public static final ValidatorCache<String> VALIDATOR_CACHE =
            new ValidatorCache<>(new AssetKeyValidator<>(DungeonFrameworkInstanceConfigAsset::getAssetStore));

    /**
     * Null until the first getAssetStore call fills it; every later call reuses the cached store.
     */
    private static AssetStore<String, DungeonFrameworkInstanceConfigAsset,
            DefaultAssetMap<String, DungeonFrameworkInstanceConfigAsset>> ASSET_STORE;

    /**
     * Written and read only through the codec's extra-data setter and getter.
     */
    private AssetExtraInfo.Data extraData;
    /**
     * Filled by the codec from the asset key; with InstanceConfigAssetStore that key is the name
     * of the folder holding the JSON file.
     */
    private String id;
    @Nullable private Integer version;
    @Nullable private HudSettings hud;
    /**
     * The codec setter ignores a null value, so this field is never null and callers can iterate
     * it without checks.
     */
    @Nonnull private Map<String, ModeDefinition> modes = Collections.emptyMap();
    @Nullable private String portalParticleId;
    @Nullable private String portalTintParticleId;
    @Nullable private PartyScaling partyScaling;

    /**
     * Package-private; the codecs create instances through this constructor reference rather than
     * outside code.
     */
    DungeonFrameworkInstanceConfigAsset() {
    }

    @Nonnull
    public static AssetStore<String, DungeonFrameworkInstanceConfigAsset,
            DefaultAssetMap<String, DungeonFrameworkInstanceConfigAsset>> getAssetStore() {
        if (ASSET_STORE == null) {
            // The asset type's class is the lookup key, so this only succeeds once a store for
            // this class has been registered.
            ASSET_STORE = AssetRegistry.getAssetStore(DungeonFrameworkInstanceConfigAsset.class);
        }
        return ASSET_STORE;
    }

    @Nonnull
    public static DefaultAssetMap<String, DungeonFrameworkInstanceConfigAsset> getAssetMap() {
        return getAssetStore().getAssetMap();
    }

    @Nullable
    public static DungeonFrameworkInstanceConfigAsset getConfig(@Nonnull String instanceId) {
        // Returns null when no config was loaded under that id, for example when no dungeon folder
        // of that name exists.
        return getAssetMap().getAsset(instanceId);
    }

    @Nonnull
    @Override public String getId() { return this.id; }

    /** May be null if the JSON omits a Hud block. */
    @Nullable public HudSettings getHud() { return this.hud; }

    /** Null when the JSON omits a Version field. */
    @Nullable public Integer getVersion() { return this.version; }

    /** Named modes. Map key is the mode name; {@link #findMode} also matches
     *  case-insensitively. Empty when the asset declares no Modes block. */
    @Nonnull public Map<String, ModeDefinition> getModes() { return this.modes; }

    /** Portal particle id. Null when not declared. */
    @Nullable public String getPortalParticleId() { return this.portalParticleId; }

    /** Portal tint particle id. Null when not declared. */
    @Nullable public String getPortalTintParticleId() { return this.portalTintParticleId; }

    /** Party-scaling rules. Null when absent from JSON. */
    @Nullable public PartyScaling getPartyScaling() { return this.partyScaling; }

    /** Looks up a mode by name: exact match first, then case-insensitive. Returns null
     *  when no such mode is declared. */
    @Nullable
    public ModeDefinition findMode(@Nonnull String modeName) {
        // The exact lookup is a single hash probe, so the linear scan below only runs when the
        // caller's casing differs.
        ModeDefinition exact = this.modes.get(modeName);
        if (exact != null) return exact;
        for (Map.Entry<String, ModeDefinition> e : this.modes.entrySet()) {
            // With modes {"Hard": m}, findMode("hard") misses the exact lookup and this loop
            // returns m; if two keys differ only by case, the one the hash map iterates first
            // wins.
            if (e.getKey().equalsIgnoreCase(modeName)) return e.getValue();
        }
        return null;
    }

    /** Inner settings block — colors + display key + subtitle key. */
    public static final class HudSettings {
        @Nullable private String displayNameKey;
        @Nullable private String subtitleKey;
        /**
         * These defaults apply only when a Hud block exists but omits a color; with no Hud block
         * at all, getHud returns null and the defaults are never reached.
         */
        @Nonnull private String displayNameColor = "#fce284";
        @Nonnull private String subtitleColor = "#c28fff";
        @Nonnull private String timerBarColor = "#d597ff";

        HudSettings() {
        }

        /** Localization key for the dungeon's display name. Null when not declared. */
        @Nullable public String getDisplayNameKey() { return this.displayNameKey; }

        /** Localization key for the dungeon's subtitle. Null when not declared. */
        @Nullable public String getSubtitleKey() { return this.subtitleKey; }

        /** Hex color like "#fce284", which is the default. */
        @Nonnull public String getDisplayNameColor() { return this.displayNameColor; }

        @Nonnull public String getSubtitleColor() { return this.subtitleColor; }

        @Nonnull public String getTimerBarColor() { return this.timerBarColor; }

        /**
         * Each setter skips null, so an omitted key keeps the field's initial value rather than
         * overwriting it with null.
         */
        @Nonnull
        public static final BuilderCodec<HudSettings> CODEC = BuilderCodec.builder(HudSettings.class, HudSettings::new)
                .append(new KeyedCodec<String>("DisplayNameKey", Codec.STRING, true),
                        (cfg, v) -> { if (v != null) cfg.displayNameKey = v; }, cfg -> cfg.displayNameKey).add()
                .append(new KeyedCodec<String>("SubtitleKey", Codec.STRING, true),
                        (cfg, v) -> { if (v != null) cfg.subtitleKey = v; }, cfg -> cfg.subtitleKey).add()
                .append(new KeyedCodec<String>("DisplayNameColor", Codec.STRING, true),
                        (cfg, v) -> { if (v != null) cfg.displayNameColor = v; }, cfg -> cfg.displayNameColor).add()
                .append(new KeyedCodec<String>("SubtitleColor", Codec.STRING, true),
                        (cfg, v) -> { if (v != null) cfg.subtitleColor = v; }, cfg -> cfg.subtitleColor).add()
                .append(new KeyedCodec<String>("TimerBarColor", Codec.STRING, true),
                        (cfg, v) -> { if (v != null) cfg.timerBarColor = v; }, cfg -> cfg.timerBarColor).add()
                .build();
    }

    static {
        // Key = mode name (case-insensitive lookup via findMode), value = ModeDefinition.
        MapCodec<ModeDefinition, Map<String, ModeDefinition>> modesCodec =
                new MapCodec<>(
                        ModeDefinition.CODEC,
                        Object2ObjectOpenHashMap::new);

        // Strings form the key codec; the id and extra-data setters let the asset store attach the
        // key and metadata to each decoded asset. Version, Hud, the particle ids and PartyScaling
        // are assigned as decoded, so they can be null, while Modes keeps its empty map when the
        // decoded value is null.
        CODEC = AssetBuilderCodec.builder(DungeonFrameworkInstanceConfigAsset.class, DungeonFrameworkInstanceConfigAsset::new, Codec.STRING, (asset, s) -> asset.id = s, asset -> asset.id, (asset, data) -> asset.extraData = data, asset -> asset.extraData)
                .append(new KeyedCodec<Integer>("Version", Codec.INTEGER, true),
                        (asset, value) -> asset.version = value,
                        asset -> asset.version).add()
                .append(new KeyedCodec<HudSettings>("Hud", HudSettings.CODEC, true),
                        (asset, value) -> asset.hud = value,
                        asset -> asset.hud).add()
                .append(new KeyedCodec<Map<String, ModeDefinition>>("Modes", modesCodec, true),
                        (asset, value) -> { if (value != null) asset.modes = value; },
                        asset -> asset.modes).add()
                .append(new KeyedCodec<String>("PortalParticleId", Codec.STRING, true),
                        (asset, value) -> asset.portalParticleId = value,
                        asset -> asset.portalParticleId).add()
                .append(new KeyedCodec<String>("PortalTintParticleId", Codec.STRING, true),
                        (asset, value) -> asset.portalTintParticleId = value,
                        asset -> asset.portalTintParticleId).add()
                .append(new KeyedCodec<PartyScaling>("PartyScaling", PartyScaling.CODEC, true),
                        (asset, value) -> asset.partyScaling = value,
                        asset -> asset.partyScaling).add()
                .build();
    }
}
