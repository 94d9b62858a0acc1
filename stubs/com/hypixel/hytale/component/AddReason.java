// Part of the stand-in for the game server API: why an entity entered a store.
package com.hypixel.hytale.component;

public enum AddReason { SPAWN, LOAD }
