// Part of the stand-in for the game server API: a builder field naming an asset, read from the NPC's role file.
package com.hypixel.hytale.server.npc.asset.builder.holder;

import com.hypixel.hytale.server.npc.asset.builder.ExecutionContext;

public class AssetHolder {
    private String value;

    public AssetHolder() {
    }

    /** Host: the value the builder read. */
    public void set(String value) { this.value = value; }

    public String get(ExecutionContext context) { return value; }
}
