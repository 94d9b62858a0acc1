/*
 * Describes one boss type as a JSON asset kept in the Hytale asset store under a string id. CODEC
 * maps the BossBar, Miniboss, Arena and KillRewardDropLists keys onto fields. The static
 * getAssetMap is the lookup that the death and tick systems use with a boss type id. BossBarConfig
 * is a nested decoded object whose radii are exposed squared for distance checks.
 */
package com.evvoria.dungeonframework.features.boss;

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
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.validation.ValidatorCache;
import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Boss definition asset: boss bar settings, miniboss flag, arena config and
 * kill reward drop lists.
 */
public final class DungeonFrameworkBossAsset
    implements JsonAssetWithMap<String, DefaultAssetMap<String, DungeonFrameworkBossAsset>> {

    public static final class BossBarConfig {

        /**
         * These are the defaults that remain when decoding supplies no value for the matching key.
         */
        private String displayName = "";
        @Nullable private String displayNameKey;
        private String nameColor = "#cc3333";
        private float showRadius = 75f;
        private float hideRadius = 80f;

        @Nonnull public Message getName() {
            // A translation key, when set, takes precedence over the literal DisplayName.
            return displayNameKey != null ? Message.translation(displayNameKey)
                                          : Message.raw(displayName);
        }
        public String getNameColor() { return nameColor; }
        /**
         * Widened to double before squaring; the default of 75 gives 5625.0.
         */
        public double getShowRadiusSq() { return (double) showRadius * showRadius; }
        /**
         * The default of 80 gives 6400.0; keeping it above showRadius leaves a band where a shown
         * bar stays up.
         */
        public double getHideRadiusSq() { return (double) hideRadius * hideRadius; }

        /**
         * The null-checking setters keep the field defaults for DisplayName, NameColor and both
         * radii. DisplayNameKey is assigned as decoded, so a null value means getName uses the raw
         * name.
         */
        @Nonnull
        public static final BuilderCodec<BossBarConfig> CODEC = BuilderCodec.builder(
                BossBarConfig.class,
                BossBarConfig::new
            )
            .append(
                new KeyedCodec<>("DisplayNameKey", Codec.STRING, true),
                (b, v) -> b.displayNameKey = v,
                b -> b.displayNameKey
            )
            .add()
            .append(
                new KeyedCodec<>("DisplayName", Codec.STRING, true),
                (b, v) -> { if (v != null) b.displayName = v; },
                b -> b.displayName
            )
            .add()
            .append(
                new KeyedCodec<>("NameColor", Codec.STRING, true),
                (b, v) -> { if (v != null) b.nameColor = v; },
                b -> b.nameColor
            )
            .add()
            .append(
                new KeyedCodec<>("ShowRadius", Codec.FLOAT, true),
                (b, v) -> { if (v != null) b.showRadius = v; },
                b -> b.showRadius
            )
            .add()
            .append(
                new KeyedCodec<>("HideRadius", Codec.FLOAT, true),
                (b, v) -> { if (v != null) b.hideRadius = v; },
                b -> b.hideRadius
            )
            .add()
            .build();
    }

    /**
     * Assigns id and extraData through the asset hooks. BossBar and Arena are stored as decoded,
     * so a missing block leaves them null, and a null Miniboss becomes false.
     */
    @Nonnull
    public static final AssetBuilderCodec<String, DungeonFrameworkBossAsset> CODEC = AssetBuilderCodec.builder(
            DungeonFrameworkBossAsset.class,
            DungeonFrameworkBossAsset::new,
            Codec.STRING,
            (a, s) -> a.id = s,
            a -> a.id,
            (a, d) -> a.extraData = d,
            a -> a.extraData
        )
        .append(
            new KeyedCodec<>("BossBar", BossBarConfig.CODEC, true),
            (a, v) -> a.bossBar = v,
            a -> a.bossBar
        )
        .add()
        .append(
            new KeyedCodec<>("Miniboss", Codec.BOOLEAN, true),
            (a, v) -> a.miniboss = v != null && v,
            a -> a.miniboss
        )
        .add()
        .append(
            new KeyedCodec<>("Arena", BossArenaConfig.CODEC, true),
            (a, v) -> a.arena = v,
            a -> a.arena
        )
        .add()
        .append(
            new KeyedCodec<>("KillRewardDropLists", new ArrayCodec<>(Codec.STRING, String[]::new), true),
            (a, v) -> a.killRewardDropLists = v,
            a -> a.killRewardDropLists
        )
        .add()
        .build();

    /**
     * Validates asset keys against this type's store; getAssetStore is passed as a method
     * reference rather than called here.
     */
    @Nonnull
    public static final ValidatorCache<String> VALIDATOR_CACHE =
        new ValidatorCache<>(new AssetKeyValidator<>(DungeonFrameworkBossAsset::getAssetStore));

    /**
     * Cached on first use by getAssetStore.
     */
    private static AssetStore<String, DungeonFrameworkBossAsset, DefaultAssetMap<String, DungeonFrameworkBossAsset>> ASSET_STORE;

    @Nonnull
    public static AssetStore<String, DungeonFrameworkBossAsset, DefaultAssetMap<String, DungeonFrameworkBossAsset>>
    getAssetStore() {
        // The registry is consulted only on the first call; later calls return the cached store.
        if (ASSET_STORE == null) {
            ASSET_STORE = AssetRegistry.getAssetStore(DungeonFrameworkBossAsset.class);
        }
        return ASSET_STORE;
    }

    public static DefaultAssetMap<String, DungeonFrameworkBossAsset> getAssetMap() {
        // The boss systems call this with a boss type id and treat a null asset as a reason to
        // stop.
        return getAssetStore().getAssetMap();
    }

    private AssetExtraInfo.Data extraData;
    private String id;
    @Nullable private BossBarConfig bossBar;
    /**
     * Entries may be null; BossDeathSystem checks each slot before resolving it.
     */
    @Nullable private String[] killRewardDropLists;
    private boolean miniboss;
    @Nullable private BossArenaConfig arena;

    @Override
    public String getId() {
        return id;
    }

    /**
     * Null means no boss bar, and BossTickSystem returns early for such bosses.
     */
    @Nullable public BossBarConfig getBossBar() { return bossBar; }

    @Nullable public String[] getKillRewardDropLists() { return killRewardDropLists; }

    public boolean isMiniboss() { return miniboss; }

    /** {@code null} when no arena is configured for this boss. */
    @Nullable public BossArenaConfig getArena() { return arena; }
}
