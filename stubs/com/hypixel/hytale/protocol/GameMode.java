// Part of the stand-in for the game server API: a player's game mode.
package com.hypixel.hytale.protocol;

public enum GameMode { Adventure, Creative }
