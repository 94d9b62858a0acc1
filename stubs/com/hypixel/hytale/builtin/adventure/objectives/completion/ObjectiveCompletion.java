// Part of the stand-in for the game server API: what happens when an objective is done.
package com.hypixel.hytale.builtin.adventure.objectives.completion;

import com.hypixel.hytale.builtin.adventure.objectives.Objective;
import com.hypixel.hytale.builtin.adventure.objectives.config.completion.ObjectiveCompletionAsset;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class ObjectiveCompletion {
    private final ObjectiveCompletionAsset asset;

    public ObjectiveCompletion(ObjectiveCompletionAsset asset) {
        this.asset = asset;
    }

    public ObjectiveCompletionAsset getAsset() { return asset; }

    public abstract void handle(Objective objective, ComponentAccessor<EntityStore> accessor);
}
