// Part of the stand-in for the game server API: an entity ticking system run once its interval has passed.
package com.hypixel.hytale.component.system.tick;

public abstract class DelayedEntitySystem<ECS> extends EntityTickingSystem<ECS> {
    private final float intervalSeconds;

    protected DelayedEntitySystem(float intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
    }

    public float getIntervalSeconds() { return intervalSeconds; }
}
