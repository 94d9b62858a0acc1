// Part of the stand-in for the game server API: something an NPC does; the host runs a role's interaction actions for the player interacting with it.
package com.hypixel.hytale.server.npc.instructions;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

public interface Action {
    /**
     * Does the action of the NPC {@code ref} (with role {@code role}) for the player entity {@code playerRef};
     * false when it could not.
     */
    boolean execute(Ref<EntityStore> ref, Role role, Ref<EntityStore> playerRef, Store<EntityStore> store);
}
