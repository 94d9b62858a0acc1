// Part of the stand-in for the game server API: what the asset store knows of an asset beside its fields.
package com.hypixel.hytale.assetstore;

import java.util.Map;

public class AssetExtraInfo {
    public static class Data {
        private final Class<?> assetClass;
        private final Object key;
        private final Map<String, String[]> rawTags;

        public Data(Class<?> assetClass, Object key, Map<String, String[]> rawTags) {
            this.assetClass = assetClass;
            this.key = key;
            this.rawTags = rawTags;
        }

        public Class<?> getAssetClass() { return assetClass; }
        public Object getKey() { return key; }

        /** The asset's "Tags" object: tag name to values. */
        public Map<String, String[]> getRawTags() { return rawTags; }
    }
}
