// Part of the stand-in for the game server API: an entity event that a handler may cancel.
package com.hypixel.hytale.component.system;

public abstract class CancellableEcsEvent {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
