// Part of the stand-in for the game server API: a named group of systems that dependencies can order against.
package com.hypixel.hytale.component;

public final class SystemGroup<ECS> {
    private final String name;

    public SystemGroup(String name) { this.name = name; }

    @Override
    public String toString() { return "SystemGroup{" + name + "}"; }
}
