// Part of the stand-in for the game server API: something a task set up that is undone when the task stops.
package com.hypixel.hytale.builtin.adventure.objectives.transaction;

public abstract class TransactionRecord {
    public abstract void revert();
}
