// Part of the stand-in for the game server API: a data component attached to an entity of a store.
package com.hypixel.hytale.component;

public interface Component<ECS> extends Cloneable {
    Component<ECS> clone();
}
