// Part of the stand-in for the game server API: which input started an interaction.
package com.hypixel.hytale.protocol;

public enum InteractionType { Primary, Secondary, Use, Pickup }
