// Part of the stand-in for the game server API: a system ticked once per store each world tick.
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.ISystem;

public abstract class TickingSystem<ECS> implements ISystem<ECS> {
    public abstract void tick(float dt, int systemIndex, Store<ECS> store);
}
