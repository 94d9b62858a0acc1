// Part of the stand-in for the game server API: an asset decoded from JSON and kept in an asset map.
package com.hypixel.hytale.assetstore.map;

public interface JsonAssetWithMap<K, M> {
    K getId();
}
