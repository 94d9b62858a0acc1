// Part of the stand-in for the game server API: a sound (Audio/SoundEvents/<Id>.json), numbered by load order.
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;

public class SoundEvent implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, SoundEvent>> {
    public static final AssetBuilderCodec<String, SoundEvent> CODEC = AssetBuilderCodec.builder(SoundEvent.class, SoundEvent::new,
            Codec.STRING, (s, id) -> s.id = id, s -> s.id, (s, d) -> s.data = d, s -> s.data).build();

    static {
        AssetRegistry.register(HytaleAssetStore.builder(SoundEvent.class, new IndexedLookupTableAssetMap<String, SoundEvent>())
                .setPath("Audio/SoundEvents").setCodec(CODEC).build());
    }

    private String id;
    private AssetExtraInfo.Data data;

    public static IndexedLookupTableAssetMap<String, SoundEvent> getAssetMap() {
        return AssetRegistry.<String, SoundEvent, IndexedLookupTableAssetMap<String, SoundEvent>>getAssetStore(SoundEvent.class).getAssetMap();
    }

    @Override
    public String getId() { return id; }
}
