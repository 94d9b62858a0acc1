// Part of the stand-in for the game server API: binds a UI element event to data sent to the server.
package com.hypixel.hytale.protocol.packets.interface_;

import java.util.Map;

public record CustomUIEventBinding(CustomUIEventBindingType type, String selector, Map<String, String> data, boolean locksInterface) {
}
