// Part of the stand-in for the game server API: the kinds of role instruction an action may be used in.
package com.hypixel.hytale.server.npc.asset.builder;

public enum InstructionType { Interaction }
