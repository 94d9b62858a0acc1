// Part of the stand-in for the game server API: the packet that opens or updates a custom page.
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.Packet;

public class CustomPage implements Packet {
    public final String key;
    public final boolean isInitial;
    public final boolean clear;
    public final CustomPageLifetime lifetime;
    public final CustomUICommand[] commands;
    public final CustomUIEventBinding[] eventBindings;

    public CustomPage(String key, boolean isInitial, boolean clear, CustomPageLifetime lifetime,
                      CustomUICommand[] commands, CustomUIEventBinding[] eventBindings) {
        this.key = key;
        this.isInitial = isInitial;
        this.clear = clear;
        this.lifetime = lifetime;
        this.commands = commands;
        this.eventBindings = eventBindings;
    }
}
