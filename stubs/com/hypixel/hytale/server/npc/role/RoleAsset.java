// Part of the stand-in for the game server API: an NPC role (NPC/Roles/<Id>.json): health, drop list, motion, and the actions run when a player interacts.
package com.hypixel.hytale.server.npc.role;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * Keys: "MaxHealth" (default 100), "DropList", "MotionController" ("Walk" or "Fly", default Walk), "MaxSpeed" in blocks
 * per second (default 5), "MaxRotationSpeed" in radians per second (default 6), and "InteractionInstruction": an array
 * of action objects, each with a "Type" naming a builder registered with NPCPlugin.registerCoreComponentType.
 */
public class RoleAsset implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, RoleAsset>> {
    private static final Codec<BsonArray> RAW_ARRAY = new Codec<>() {
        @Override
        public BsonArray decode(BsonValue value, ExtraInfo extraInfo) {
            return value == null || value.isNull() ? null : value.asArray();
        }

        @Override
        public BsonValue encode(BsonArray value, ExtraInfo extraInfo) {
            return value;
        }
    };

    public static final AssetBuilderCodec<String, RoleAsset> CODEC = AssetBuilderCodec.builder(RoleAsset.class, RoleAsset::new,
                    Codec.STRING, (r, id) -> r.id = id, r -> r.id, (r, d) -> r.data = d, r -> r.data)
            .append(new KeyedCodec<>("MaxHealth", Codec.FLOAT, true), (r, v) -> { if (v != null) r.maxHealth = v; }, r -> r.maxHealth).add()
            .append(new KeyedCodec<>("DropList", Codec.STRING, true), (r, v) -> r.dropListId = v, r -> r.dropListId).add()
            .append(new KeyedCodec<>("MotionController", new EnumCodec<>(MotionControllerType.class), true),
                    (r, v) -> { if (v != null) r.motionController = v; }, r -> r.motionController).add()
            .append(new KeyedCodec<>("MaxSpeed", Codec.DOUBLE, true), (r, v) -> { if (v != null) r.maxSpeed = v; }, r -> r.maxSpeed).add()
            .append(new KeyedCodec<>("MaxRotationSpeed", Codec.DOUBLE, true), (r, v) -> { if (v != null) r.maxRotationSpeed = v; }, r -> r.maxRotationSpeed).add()
            .append(new KeyedCodec<>("InteractionInstruction", RAW_ARRAY, true), (r, v) -> { if (v != null) r.interactionActions = v; }, r -> r.interactionActions).add()
            .build();

    static {
        AssetRegistry.register(HytaleAssetStore.builder(RoleAsset.class, new IndexedLookupTableAssetMap<String, RoleAsset>())
                .setPath("NPC/Roles").setCodec(CODEC).build());
    }

    public enum MotionControllerType { Walk, Fly }

    private String id;
    private AssetExtraInfo.Data data;
    private float maxHealth = 100f;
    private String dropListId;
    private MotionControllerType motionController = MotionControllerType.Walk;
    private double maxSpeed = 5.0;
    private double maxRotationSpeed = 6.0;
    private BsonArray interactionActions = new BsonArray();

    public static IndexedLookupTableAssetMap<String, RoleAsset> getAssetMap() {
        return AssetRegistry.<String, RoleAsset, IndexedLookupTableAssetMap<String, RoleAsset>>getAssetStore(RoleAsset.class).getAssetMap();
    }

    @Override
    public String getId() { return id; }
    public float getMaxHealth() { return maxHealth; }
    public String getDropListId() { return dropListId; }
    public MotionControllerType getMotionController() { return motionController; }
    public double getMaxSpeed() { return maxSpeed; }
    public double getMaxRotationSpeed() { return maxRotationSpeed; }
    /** The action objects of the interaction instruction, as written. */
    public BsonArray getInteractionActions() { return interactionActions; }
}
