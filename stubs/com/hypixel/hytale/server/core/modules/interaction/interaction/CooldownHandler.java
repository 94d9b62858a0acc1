// Part of the stand-in for the game server API: the cooldowns of the entity running an interaction.
package com.hypixel.hytale.server.core.modules.interaction.interaction;

public class CooldownHandler {
}
