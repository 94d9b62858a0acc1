// Part of the stand-in for the game server API: what one load of asset files gave.
package com.hypixel.hytale.assetstore;

import java.util.List;
import java.util.Map;

public record AssetLoadResult<K, T>(Map<K, T> loaded, List<String> failed) {
}
