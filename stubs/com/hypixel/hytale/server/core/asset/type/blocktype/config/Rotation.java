// Part of the stand-in for the game server API: a quarter-turn rotation about one axis.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public enum Rotation {
    None, Ninety, OneEighty, TwoSeventy;

    public double getRadians() { return Math.toRadians(ordinal() * 90); }
}
