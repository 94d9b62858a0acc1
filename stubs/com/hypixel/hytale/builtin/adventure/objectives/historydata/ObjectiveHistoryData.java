// Part of the stand-in for the game server API: what is recorded of an objective: its category and the rewards each player got.
package com.hypixel.hytale.builtin.adventure.objectives.historydata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectiveHistoryData {
    private final String category;
    private final Map<UUID, List<ItemObjectiveRewardHistoryData>> rewards = new ConcurrentHashMap<>();

    public ObjectiveHistoryData(String category) {
        this.category = category;
    }

    public String getCategory() { return category; }

    public void addRewardForPlayerUUID(UUID playerUuid, ItemObjectiveRewardHistoryData reward) {
        rewards.computeIfAbsent(playerUuid, uuid -> new ArrayList<>()).add(reward);
    }

    public List<ItemObjectiveRewardHistoryData> getRewardsForPlayerUUID(UUID playerUuid) {
        return List.copyOf(rewards.getOrDefault(playerUuid, List.of()));
    }
}
