// Part of the stand-in for the game server API: a block hitbox (BlockHitboxes/<Id>.json), boxes in block units.
package com.hypixel.hytale.server.core.asset.type.blockhitbox;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;

import org.joml.Vector3d;

public class BlockBoundingBoxes implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, BlockBoundingBoxes>> {
    private static final Codec<Double[]> VECTOR = new ArrayCodec<>(Codec.DOUBLE, Double[]::new);
    private static final BuilderCodec<Box> BOX_CODEC = BuilderCodec.builder(Box.class, () -> new Box(new Vector3d(), new Vector3d(1, 1, 1)))
            .append(new KeyedCodec<>("Min", VECTOR), (b, v) -> b.min.set(v[0], v[1], v[2]), b -> new Double[]{b.min.x, b.min.y, b.min.z}).add()
            .append(new KeyedCodec<>("Max", VECTOR), (b, v) -> b.max.set(v[0], v[1], v[2]), b -> new Double[]{b.max.x, b.max.y, b.max.z}).add()
            .build();
    public static final AssetBuilderCodec<String, BlockBoundingBoxes> CODEC = AssetBuilderCodec.builder(BlockBoundingBoxes.class, BlockBoundingBoxes::new,
                    Codec.STRING, (h, id) -> h.id = id, h -> h.id, (h, d) -> h.data = d, h -> h.data)
            .append(new KeyedCodec<>("Boxes", new ArrayCodec<>(BOX_CODEC, Box[]::new), true), (h, v) -> { if (v != null) h.boxes = v; }, h -> h.boxes).add()
            .build();

    static {
        AssetRegistry.register(HytaleAssetStore.builder(BlockBoundingBoxes.class, new IndexedLookupTableAssetMap<String, BlockBoundingBoxes>())
                .setPath("BlockHitboxes").setCodec(CODEC).build());
    }

    private static final int[] COS = {1, 0, -1, 0};
    private static final int[] SIN = {0, 1, 0, -1};

    private String id;
    private AssetExtraInfo.Data data;
    private Box[] boxes = {new Box(new Vector3d(), new Vector3d(1, 1, 1))};

    public static IndexedLookupTableAssetMap<String, BlockBoundingBoxes> getAssetMap() {
        return AssetRegistry.<String, BlockBoundingBoxes, IndexedLookupTableAssetMap<String, BlockBoundingBoxes>>getAssetStore(BlockBoundingBoxes.class).getAssetMap();
    }

    @Override
    public String getId() { return id; }

    /** Whether a box reaches outside the block's own unit cell. */
    public boolean protrudesUnitBox() {
        for (Box box : boxes) {
            if (box.min.x < 0 || box.min.y < 0 || box.min.z < 0 || box.max.x > 1 || box.max.y > 1 || box.max.z > 1) return true;
        }
        return false;
    }

    /** The boxes turned by the rotation of {@code rotationIndex} about the block's centre. */
    public RotatedVariantBoxes get(int rotationIndex) {
        RotationTuple rotation = RotationTuple.get(rotationIndex);
        Box[] rotated = new Box[boxes.length];
        for (int i = 0; i < boxes.length; i++) rotated[i] = rotate(boxes[i], rotation);
        return new RotatedVariantBoxes(rotated);
    }

    private static Box rotate(Box box, RotationTuple rotation) {
        Vector3d min = new Vector3d(Double.MAX_VALUE);
        Vector3d max = new Vector3d(-Double.MAX_VALUE);
        for (int corner = 0; corner < 8; corner++) {
            Vector3d p = new Vector3d((corner & 1) == 0 ? box.min.x : box.max.x, (corner & 2) == 0 ? box.min.y : box.max.y,
                    (corner & 4) == 0 ? box.min.z : box.max.z).sub(0.5, 0.5, 0.5);
            int r = rotation.roll().ordinal();
            p.set(p.x * COS[r] - p.y * SIN[r], p.x * SIN[r] + p.y * COS[r], p.z);
            int t = rotation.pitch().ordinal();
            p.set(p.x, p.y * COS[t] - p.z * SIN[t], p.y * SIN[t] + p.z * COS[t]);
            int y = rotation.yaw().ordinal();
            p.set(p.x * COS[y] + p.z * SIN[y], p.y, -p.x * SIN[y] + p.z * COS[y]);
            p.add(0.5, 0.5, 0.5);
            min.min(p);
            max.max(p);
        }
        return new Box(min, max);
    }

    public static class RotatedVariantBoxes {
        private final Box[] boxes;

        RotatedVariantBoxes(Box[] boxes) {
            this.boxes = boxes;
        }

        /** The smallest box holding every box of the variant. */
        public Box getBoundingBox() {
            Vector3d min = new Vector3d(Double.MAX_VALUE);
            Vector3d max = new Vector3d(-Double.MAX_VALUE);
            for (Box box : boxes) {
                min.min(box.min);
                max.max(box.max);
            }
            return new Box(min, max);
        }
    }
}
