// Part of the stand-in for the game server API: before or after, for system dependencies.
package com.hypixel.hytale.component.dependency;

public enum Order { BEFORE, AFTER }
