// Part of the stand-in for the game server API: the NPC component: its role and its leash (where it was placed, facing).
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

import org.joml.Vector3d;

public class NPCEntity implements Component<EntityStore>, INonPlayerCharacter {
    private static final ComponentType<EntityStore, NPCEntity> TYPE =
            EntityStore.REGISTRY.registerComponent(NPCEntity.class, "NPC", null, null);
    private Role role;
    private final Vector3d leashPoint;
    private final float leashHeading;
    private final float leashPitch;

    public NPCEntity(Role role, Vector3d leashPoint, float leashHeading, float leashPitch) {
        this.role = role;
        this.leashPoint = new Vector3d(leashPoint);
        this.leashHeading = leashHeading;
        this.leashPitch = leashPitch;
    }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() { return TYPE; }

    public Role getRole() { return role; }

    /** Host: the NPC takes another role (see RoleChangeSystem). */
    public void setRole(Role role) { this.role = role; }

    @Override
    public String getNPCTypeId() { return role != null ? role.getRoleName() : null; }

    public Vector3d getLeashPoint() { return leashPoint; }
    public float getLeashHeading() { return leashHeading; }
    public float getLeashPitch() { return leashPitch; }

    @Override
    public NPCEntity clone() {
        return new NPCEntity(role != null ? role.copy() : null, leashPoint, leashHeading, leashPitch);
    }
}
