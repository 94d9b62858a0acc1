// Part of the stand-in for the game server API: one entry of a dropdown.
package com.hypixel.hytale.server.core.ui;

public record DropdownEntryInfo(LocalizableString label, String value) {
    @Override
    public String toString() { return value; }
}
