// Part of the stand-in for the game server API: how a custom page may be closed.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime { CantClose, CanDismiss, CanDismissOrCloseThroughInteraction }
