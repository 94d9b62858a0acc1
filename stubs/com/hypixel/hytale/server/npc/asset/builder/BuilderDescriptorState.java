// Part of the stand-in for the game server API: how settled an NPC builder is.
package com.hypixel.hytale.server.npc.asset.builder;

public enum BuilderDescriptorState { Stable }
