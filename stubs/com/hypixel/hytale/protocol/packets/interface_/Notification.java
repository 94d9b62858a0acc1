// Part of the stand-in for the game server API: a notification shown to a player, with an optional item.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.protocol.ItemWithAllMetadata;
import com.hypixel.hytale.protocol.Packet;

public record Notification(FormattedMessage message, FormattedMessage secondaryMessage, ItemWithAllMetadata item) implements Packet {
}
