// Part of the stand-in for the game server API: records UI commands; a document no asset pack holds cannot be appended.
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;

import org.bson.BsonValue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class UICommandBuilder {
    private final List<CustomUICommand> commands = new ArrayList<>();

    /** Fails unless an asset pack holds Common/UI/Custom/{@code documentPath}, as a client would. */
    private static void requireDocument(String documentPath) {
        for (AssetPack pack : AssetModule.get().getAssetPacks()) {
            if (Files.isRegularFile(pack.getRoot().resolve("Common/UI/Custom").resolve(documentPath))) return;
        }
        throw new IllegalArgumentException("UI document not found in any asset pack: " + documentPath);
    }

    public UICommandBuilder append(String documentPath) {
        requireDocument(documentPath);
        commands.add(new CustomUICommand("append", null, documentPath, null));
        return this;
    }

    public UICommandBuilder append(String selector, String documentPath) {
        requireDocument(documentPath);
        commands.add(new CustomUICommand("append", selector, documentPath, null));
        return this;
    }

    public UICommandBuilder clear(String selector) {
        commands.add(new CustomUICommand("clear", selector, null, null));
        return this;
    }

    private UICommandBuilder put(String selector, Object value) {
        commands.add(new CustomUICommand("set", selector, null, value));
        return this;
    }

    public UICommandBuilder set(String selector, String value) { return put(selector, value); }
    public UICommandBuilder set(String selector, boolean value) { return put(selector, value); }
    public UICommandBuilder set(String selector, int value) { return put(selector, value); }
    public UICommandBuilder set(String selector, float value) { return put(selector, value); }
    public UICommandBuilder set(String selector, double value) { return put(selector, value); }
    public UICommandBuilder set(String selector, Message value) { return put(selector, value); }
    public UICommandBuilder set(String selector, List<DropdownEntryInfo> entries) { return put(selector, List.copyOf(entries)); }

    public UICommandBuilder setObject(String selector, Object value) { return put(selector, value); }

    private UICommandBuilder setBsonValue(String selector, BsonValue value) { return put(selector, value); }

    public CustomUICommand[] getCommands() {
        return commands.toArray(CustomUICommand[]::new);
    }
}
