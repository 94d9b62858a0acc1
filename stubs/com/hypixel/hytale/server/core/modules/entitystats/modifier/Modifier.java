// Part of the stand-in for the game server API: a change to a stat's bounds.
package com.hypixel.hytale.server.core.modules.entitystats.modifier;

public abstract class Modifier {
    public enum ModifierTarget { MIN, MAX }

    protected ModifierTarget target = ModifierTarget.MAX;

    public ModifierTarget getTarget() { return target; }

    /** The bound after this modifier. */
    public abstract float apply(float value);
}
