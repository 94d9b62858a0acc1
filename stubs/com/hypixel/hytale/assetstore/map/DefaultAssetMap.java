// Part of the stand-in for the game server API: an asset map by key.
package com.hypixel.hytale.assetstore.map;

public class DefaultAssetMap<K, T> extends AssetMap<K, T> {
    public DefaultAssetMap() {
    }
}
