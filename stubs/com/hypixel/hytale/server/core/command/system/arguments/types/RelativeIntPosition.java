// Part of the stand-in for the game server API: a block position whose parts may be "~" or "~n", relative to the sender.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class RelativeIntPosition {
    private final String[] parts;

    public RelativeIntPosition(String x, String y, String z) {
        this.parts = new String[]{x, y, z};
    }

    public Vector3i getBlockPosition(CommandContext context, Store<EntityStore> store) {
        Vector3d origin = new Vector3d();
        if (context.sender() instanceof Player player && player.getReference() != null) {
            TransformComponent transform = store.getComponent(player.getReference(), TransformComponent.getComponentType());
            if (transform != null) origin = transform.getPosition();
        }
        return new Vector3i(resolve(parts[0], origin.x), resolve(parts[1], origin.y), resolve(parts[2], origin.z));
    }

    private static int resolve(String part, double origin) {
        if (!part.startsWith("~")) return Integer.parseInt(part);
        return MathUtil.floor(origin) + (part.length() == 1 ? 0 : Integer.parseInt(part.substring(1)));
    }
}
