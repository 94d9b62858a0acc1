// Part of the stand-in for the game server API: the mixer channel of a sound.
package com.hypixel.hytale.protocol;

public enum SoundCategory { SFX, UI, Music, Ambient }
