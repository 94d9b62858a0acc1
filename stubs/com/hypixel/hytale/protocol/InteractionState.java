// Part of the stand-in for the game server API: how an interaction ended.
package com.hypixel.hytale.protocol;

public enum InteractionState { NotFinished, Finished, Failed }
