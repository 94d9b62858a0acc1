// Part of the stand-in for the game server API: an item an objective gave a player as reward.
package com.hypixel.hytale.builtin.adventure.objectives.historydata;

public record ItemObjectiveRewardHistoryData(String itemId, int quantity) {
}
