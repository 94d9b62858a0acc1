// Part of the stand-in for the game server API: the codec of an asset; its id comes from the file, not the document.
package com.hypixel.hytale.assetstore.codec;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import org.bson.BsonDocument;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class AssetBuilderCodec<K, T> extends BuilderCodec<T> {
    private final Codec<K> keyCodec;
    private final BiConsumer<T, K> idSetter;
    private final BiConsumer<T, AssetExtraInfo.Data> dataSetter;

    protected AssetBuilderCodec(Builder<K, T> builder) {
        super(builder);
        this.keyCodec = builder.keyCodec;
        this.idSetter = builder.idSetter;
        this.dataSetter = builder.dataSetter;
    }

    public static <K, T> Builder<K, T> builder(Class<T> typeClass, Supplier<T> supplier, Codec<K> keyCodec,
                                               BiConsumer<T, K> idSetter, Function<T, K> idGetter,
                                               BiConsumer<T, AssetExtraInfo.Data> dataSetter,
                                               Function<T, AssetExtraInfo.Data> dataGetter) {
        return new Builder<>(typeClass, supplier, keyCodec, idSetter, dataSetter);
    }

    public Codec<K> getKeyCodec() { return keyCodec; }

    /** Decodes the asset stored under {@code key}. */
    public T decodeAsset(K key, BsonDocument document, AssetExtraInfo.Data data) {
        T asset = getDefaultValue();
        idSetter.accept(asset, key);
        dataSetter.accept(asset, data);
        decodeInto(document, asset, new ExtraInfo());
        return asset;
    }

    public static class Builder<K, T> extends BuilderCodec.BuilderBase<T, Builder<K, T>> {
        private final Codec<K> keyCodec;
        private final BiConsumer<T, K> idSetter;
        private final BiConsumer<T, AssetExtraInfo.Data> dataSetter;

        protected Builder(Class<T> typeClass, Supplier<T> supplier, Codec<K> keyCodec,
                          BiConsumer<T, K> idSetter, BiConsumer<T, AssetExtraInfo.Data> dataSetter) {
            super(typeClass, supplier, null);
            this.keyCodec = keyCodec;
            this.idSetter = idSetter;
            this.dataSetter = dataSetter;
        }

        public AssetBuilderCodec<K, T> build() {
            return new AssetBuilderCodec<>(this);
        }
    }
}
