// Part of the stand-in for the game server API: how an effect is removed (COMPLETE: entirely).
package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

public enum RemovalBehavior { COMPLETE }
