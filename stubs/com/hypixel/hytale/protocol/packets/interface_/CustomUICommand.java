// Part of the stand-in for the game server API: one UI command (append a document, clear, or set a value).
package com.hypixel.hytale.protocol.packets.interface_;

public record CustomUICommand(String type, String selector, String document, Object value) {
    @Override
    public String toString() {
        return switch (type) {
            case "append" -> "append " + (selector == null ? "" : selector + " <- ") + document;
            case "clear" -> "clear " + selector;
            default -> "set " + selector + " = " + value;
        };
    }
}
