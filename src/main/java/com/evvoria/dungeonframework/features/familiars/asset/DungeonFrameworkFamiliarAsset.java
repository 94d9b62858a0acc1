/*
 * Defines a JSON asset of per-familiar movement tuning, keyed by string id and held in a
 * DefaultAssetMap obtained from the asset registry. The codec overwrites a field only when its key
 * is present, so every omitted key keeps the initial value declared below. Lookups go through
 * getAssetMap, which goes through getAssetStore and its cached store. SpawnFamiliarInteraction
 * reads getTeleportOffset as a fallback spawn offset, looking the asset up by its own entity id.
 */
package com.evvoria.dungeonframework.features.familiars.asset;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetKeyValidator;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.validation.ValidatorCache;
import com.hypixel.hytale.math.vector.Vector3dUtil;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Each instance is stored in its asset map under the id that the codec assigns.
 */
public final class DungeonFrameworkFamiliarAsset
   implements JsonAssetWithMap<String, DefaultAssetMap<String, DungeonFrameworkFamiliarAsset>> {
   /**
    * The first builder lambdas bind the id and the extra data, and the appended keys follow them.
    */
   @Nonnull
   public static final AssetBuilderCodec<String, DungeonFrameworkFamiliarAsset> CODEC = AssetBuilderCodec.<String, DungeonFrameworkFamiliarAsset>builder(
         DungeonFrameworkFamiliarAsset.class,
         DungeonFrameworkFamiliarAsset::new,
         Codec.STRING,
         (asset, id) -> asset.id = id,
         asset -> asset.id,
         (asset, data) -> asset.extraData = data,
         asset -> asset.extraData
      )
      .append(new KeyedCodec<>("MaxFollowDistance", MaxFollowDistance.CODEC, true), (asset, value) -> {
         // Copies into the existing final instance rather than replacing it. The MaxFollowDistance
         // codec fills missing axes, so an object giving only Horizontal still sets vertical to
         // 20.
         if (value != null) {
            asset.maxFollowDistance.horizontal = value.horizontal;
            asset.maxFollowDistance.vertical = value.vertical;
         }
      }, asset -> asset.maxFollowDistance)
      .add()
      .<Vector3d>append(new KeyedCodec<>("TeleportOffset", Vector3dUtil.CODEC, true), (asset, value) -> {
         if (value != null) {
            // set copies the components into the final vector, so the instance returned by
            // getTeleportOffset stays the same object.
            asset.teleportOffset.set(value);
         }
      }, asset -> asset.teleportOffset)
      .add()
      .<Float>append(new KeyedCodec<>("HoverHeightOffset", Codec.FLOAT, true), (asset, value) -> {
         // The null check keeps an absent key from unboxing null, so the declared default stays;
         // the float keys below follow the same pattern.
         if (value != null) asset.hoverHeightOffset = value;
      }, asset -> asset.hoverHeightOffset)
      .add()
      .<Float>append(new KeyedCodec<>("FollowRadius", Codec.FLOAT, true), (asset, value) -> {
         if (value != null) asset.followRadius = value;
      }, asset -> asset.followRadius)
      .add()
      .<Float>append(new KeyedCodec<>("FollowGain", Codec.FLOAT, true), (asset, value) -> {
         if (value != null) asset.followGain = value;
      }, asset -> asset.followGain)
      .add()
      .<Float>append(new KeyedCodec<>("FollowSpeedRatio", Codec.FLOAT, true), (asset, value) -> {
         if (value != null) asset.followSpeedRatio = value;
      }, asset -> asset.followSpeedRatio)
      .add()
      .<Float>append(new KeyedCodec<>("MaxHorizontalSpeed", Codec.FLOAT, true), (asset, value) -> {
         if (value != null) asset.maxHorizontalSpeed = value;
      }, asset -> asset.maxHorizontalSpeed)
      .add()
      .<Float>append(new KeyedCodec<>("MaxVerticalSpeed", Codec.FLOAT, true), (asset, value) -> {
         if (value != null) asset.maxVerticalSpeed = value;
      }, asset -> asset.maxVerticalSpeed)
      .add()
      .<Float>append(new KeyedCodec<>("GravityCompensation", Codec.FLOAT, true), (asset, value) -> {
         if (value != null) asset.gravityCompensation = value;
      }, asset -> asset.gravityCompensation)
      .add()
      .build();
   /**
    * Validates string keys against this asset type's store, which it resolves through
    * getAssetStore.
    */
   @Nonnull
   public static final ValidatorCache<String> VALIDATOR_CACHE = new ValidatorCache<>(new AssetKeyValidator<>(DungeonFrameworkFamiliarAsset::getAssetStore));
   /**
    * Filled by getAssetStore, which queries the registry again on each call until it has a
    * non-null store to cache.
    */
   private static AssetStore<String, DungeonFrameworkFamiliarAsset, DefaultAssetMap<String, DungeonFrameworkFamiliarAsset>> ASSET_STORE;
   private AssetExtraInfo.Data extraData;
   private String id;
   @Nonnull
   private final MaxFollowDistance maxFollowDistance = new MaxFollowDistance();
   @Nonnull
   private final Vector3d teleportOffset = new Vector3d(1.5, 0.5, 1.5);
   private float hoverHeightOffset = 0.0f;
   private float followRadius = 1.5f;
   private float followGain = 2.5f;
   private float followSpeedRatio = 1.0f;
   private float maxHorizontalSpeed = 8.0f;
   private float maxVerticalSpeed = 6.0f;
   private float gravityCompensation = 1.5f;

   @Override
   @Nonnull
   public String getId() {
      return this.id;
   }

   /**
    * Squared so callers can compare it with a squared distance. Each factor is widened to double
    * first, so the default 20 gives 400.0.
    */
   public double getMaxHorizontalDistanceSq() {
      return (double)this.maxFollowDistance.horizontal * (double)this.maxFollowDistance.horizontal;
   }

   /**
    * Unlike the horizontal limit, this is returned as stored and not squared.
    */
   public float getMaxVerticalDistance() {
      return this.maxFollowDistance.vertical;
   }

   @Nonnull
   public Vector3d getTeleportOffset() {
      return this.teleportOffset;
   }

   public float getHoverHeightOffset() {
      return this.hoverHeightOffset;
   }

   public float getFollowRadius() {
      return this.followRadius;
   }

   public float getFollowGain() {
      return this.followGain;
   }

   public float getFollowSpeedRatio() {
      return this.followSpeedRatio;
   }

   public float getMaxHorizontalSpeed() {
      return this.maxHorizontalSpeed;
   }

   public float getMaxVerticalSpeed() {
      return this.maxVerticalSpeed;
   }

   public float getGravityCompensation() {
      return this.gravityCompensation;
   }

   @Nonnull
   public static AssetStore<String, DungeonFrameworkFamiliarAsset, DefaultAssetMap<String, DungeonFrameworkFamiliarAsset>> getAssetStore() {
      if (ASSET_STORE == null) {
         ASSET_STORE = AssetRegistry.getAssetStore(DungeonFrameworkFamiliarAsset.class);
      }

      return ASSET_STORE;
   }

   @Nonnull
   public static DefaultAssetMap<String, DungeonFrameworkFamiliarAsset> getAssetMap() {
      return getAssetStore().getAssetMap();
   }
}
