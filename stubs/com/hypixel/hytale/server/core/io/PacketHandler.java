// Part of the stand-in for the game server API: a player's connection; it keeps what was sent to it.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;

import java.util.ArrayList;
import java.util.List;

public class PacketHandler {
    private final List<Packet> sent = new ArrayList<>();

    public synchronized void write(Packet packet) {
        sent.add(packet);
    }

    public void writeNoCache(Packet packet) {
        write(packet);
    }

    /** What was sent since the last call, oldest first. */
    public synchronized List<Packet> drainSent() {
        List<Packet> out = List.copyOf(sent);
        sent.clear();
        return out;
    }
}
