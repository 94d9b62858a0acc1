// Part of the stand-in for the game server API: an item stack as sent to a client.
package com.hypixel.hytale.protocol;

public record ItemWithAllMetadata(String itemId, int quantity) {
}
