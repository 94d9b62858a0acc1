// Part of the stand-in for the game server API: lets an entity without a client run interactions.
package com.hypixel.hytale.server.npc.interactions;

public class NPCInteractionSimulationHandler {
}
