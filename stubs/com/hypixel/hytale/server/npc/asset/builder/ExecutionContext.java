// Part of the stand-in for the game server API: what builder values are resolved against (the stand-in's values need nothing from it).
package com.hypixel.hytale.server.npc.asset.builder;

public final class ExecutionContext {
}
