// Part of the stand-in for the game server API: the priority of a system dependency (kept, not weighed).
package com.hypixel.hytale.component.dependency;

public enum OrderPriority { CLOSEST, FURTHEST }
