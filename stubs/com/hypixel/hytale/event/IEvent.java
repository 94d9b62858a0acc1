// Part of the stand-in for the game server API: an event that may be dispatched under a key of type K.
package com.hypixel.hytale.event;

public interface IEvent<K> {
}
