// Part of the stand-in for the game server API: why an entity left a store.
package com.hypixel.hytale.component;

public enum RemoveReason { REMOVE, UNLOAD }
