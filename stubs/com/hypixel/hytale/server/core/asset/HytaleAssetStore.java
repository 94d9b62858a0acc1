// Part of the stand-in for the game server API: an asset store built from a builder (path, codec, key rule, load order).
package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.AssetMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public class HytaleAssetStore<K, T, M extends AssetMap<K, T>> extends AssetStore<K, T, M> {

    @SuppressWarnings("unchecked")
    public HytaleAssetStore(Builder<K, T, M> builder) {
        super((Class<T>) builder.assetClass, builder.path, (AssetBuilderCodec<K, T>) builder.codec,
                (Function<T, K>) builder.keyFunction, builder.loadsAfter, (M) builder.assetMap);
    }

    public static <K, T, M extends AssetMap<K, T>> Builder<K, T, M> builder(Class<T> assetClass, M assetMap) {
        Builder<K, T, M> builder = new Builder<>();
        builder.assetClass = assetClass;
        builder.assetMap = assetMap;
        return builder;
    }

    /** The builder's settings; its setters return the raw builder, so chains work on casts to it too. */
    @SuppressWarnings("rawtypes")
    public abstract static class BuilderBase {
        Class<?> assetClass;
        AssetMap<?, ?> assetMap;
        String path;
        AssetBuilderCodec<?, ?> codec;
        Function<?, ?> keyFunction;
        final List<Class<?>> loadsAfter = new ArrayList<>();

        public Builder setPath(String path) {
            this.path = path;
            return (Builder) this;
        }

        public <K, T> Builder setCodec(AssetBuilderCodec<K, T> codec) {
            this.codec = codec;
            return (Builder) this;
        }

        public <K, T> Builder setKeyFunction(Function<T, K> keyFunction) {
            this.keyFunction = keyFunction;
            return (Builder) this;
        }

        public Builder loadsAfter(Class<?>... assetClasses) {
            loadsAfter.addAll(Arrays.asList(assetClasses));
            return (Builder) this;
        }

        @SuppressWarnings("unchecked")
        public HytaleAssetStore build() {
            return new HytaleAssetStore((Builder) this);
        }
    }

    public static class Builder<K, T, M extends AssetMap<K, T>> extends BuilderBase {
    }
}
