// Part of the stand-in for the game server API: the builder of an NPC action: reads its part of a role file and builds the Action.
package com.hypixel.hytale.server.npc.corecomponents.builders;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.server.npc.asset.builder.BuilderDescriptorState;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.asset.builder.InstructionType;
import com.hypixel.hytale.server.npc.asset.builder.holder.AssetHolder;
import com.hypixel.hytale.server.npc.asset.builder.validators.AssetValidator;
import com.hypixel.hytale.server.npc.instructions.Action;

import java.util.EnumSet;

public abstract class BuilderActionBase {
    private EnumSet<InstructionType> instructionTypes = EnumSet.allOf(InstructionType.class);

    public abstract String getShortDescription();

    public abstract String getLongDescription();

    public abstract BuilderDescriptorState getBuilderDescriptorState();

    /** Reads the builder's fields from the action's object in the role file; throws when it is not valid. */
    public abstract BuilderActionBase readConfig(JsonElement data);

    public abstract Action build(BuilderSupport builderSupport);

    /** The instruction types this action may be used in. */
    public EnumSet<InstructionType> getInstructionTypes() { return EnumSet.copyOf(instructionTypes); }

    /** Reads the string field {@code name} into {@code holder}; throws when it is absent or the validator rejects it. */
    protected void requireAsset(JsonElement data, String name, AssetHolder holder, AssetValidator validator,
                                BuilderDescriptorState state, String shortDescription, String longDescription) {
        JsonElement field = data != null && data.isJsonObject() ? ((JsonObject) data).get(name) : null;
        if (field == null || !field.isJsonPrimitive() || !field.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Missing required attribute \"" + name + "\" (" + shortDescription + ")");
        }
        String value = field.getAsString();
        if (validator != null && !validator.test(value)) {
            throw new IllegalArgumentException(validator.errorMessage(value, name));
        }
        holder.set(value);
    }

    protected void requireInstructionType(EnumSet<InstructionType> types) {
        instructionTypes = EnumSet.copyOf(types);
    }
}
