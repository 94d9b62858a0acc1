// Part of the stand-in for the game server API: makes an NPC a mount: its owner, the role it had before, and where the rider sits.
package com.hypixel.hytale.builtin.mounts;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3f;

public class NPCMountComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, NPCMountComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(NPCMountComponent.class, "NPCMount", null, NPCMountComponent::new);

    static {
        EntityStore.REGISTRY.registerSystem(new NPCMountSystems.OnAdd());
    }

    private PlayerRef ownerPlayerRef;
    private int originalRoleIndex = Integer.MIN_VALUE;
    private final Vector3f anchor = new Vector3f();

    public NPCMountComponent() {
    }

    public static ComponentType<EntityStore, NPCMountComponent> getComponentType() { return TYPE; }

    /** The player the mount carries; null when it has none. */
    public PlayerRef getOwnerPlayerRef() { return ownerPlayerRef; }
    public void setOwnerPlayerRef(PlayerRef ownerPlayerRef) { this.ownerPlayerRef = ownerPlayerRef; }
    /** The index of the role the NPC gets back when the rider dismounts. */
    public int getOriginalRoleIndex() { return originalRoleIndex; }
    public void setOriginalRoleIndex(int originalRoleIndex) { this.originalRoleIndex = originalRoleIndex; }
    /** Where the rider sits, relative to the mount's position. */
    public Vector3f getAnchor() { return anchor; }
    public void setAnchor(float x, float y, float z) { anchor.set(x, y, z); }

    @Override
    public NPCMountComponent clone() {
        NPCMountComponent copy = new NPCMountComponent();
        copy.ownerPlayerRef = ownerPlayerRef;
        copy.originalRoleIndex = originalRoleIndex;
        copy.anchor.set(anchor);
        return copy;
    }
}
