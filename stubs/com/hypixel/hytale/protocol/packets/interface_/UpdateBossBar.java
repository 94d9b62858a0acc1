// Part of the stand-in for the game server API: the packet that shows, changes or removes the native boss bar of an entity.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.protocol.Packet;

public record UpdateBossBar(int entityNetworkId, FormattedMessage name, boolean remove, boolean hardMode) implements Packet {
}
