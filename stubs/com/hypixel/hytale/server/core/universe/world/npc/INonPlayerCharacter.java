// Part of the stand-in for the game server API: what the world knows of an NPC.
package com.hypixel.hytale.server.core.universe.world.npc;

public interface INonPlayerCharacter {
    /** The id of the NPC's role. */
    String getNPCTypeId();
}
