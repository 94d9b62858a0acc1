// Part of the stand-in for the game server API: changes the role an NPC plays.
package com.hypixel.hytale.server.npc.systems;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;

public final class RoleChangeSystem {
    private RoleChangeSystem() {
    }

    /**
     * Gives the NPC a new role of the role asset {@code roleIndex}, at once, when it still plays {@code currentRole}
     * and that role can be built; appearance, state and sub-state are not modelled.
     */
    public static void requestRoleChange(Ref<EntityStore> ref, Role currentRole, int roleIndex, boolean changeAppearance,
                                         String state, String subState, ComponentAccessor<EntityStore> accessor) {
        NPCEntity npc = accessor.getComponent(ref, NPCEntity.getComponentType());
        if (npc == null || npc.getRole() != currentRole) return;
        Role role = NPCPlugin.get().createRole(roleIndex);
        if (role != null) npc.setRole(role);
    }
}
