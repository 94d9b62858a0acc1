// Part of the stand-in for the game server API: which UI element event sends data to the server.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType { Activating, RightClicking, SelectedTabChanged, ValueChanged, Validating }
