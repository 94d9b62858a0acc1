// Part of the stand-in for the game server API: the per-tick systems of NPC roles.
package com.hypixel.hytale.server.npc.systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

public final class RoleSystems {
    private RoleSystems() {
    }

    /** Starts each NPC's tick: its role decides the steering anew, and with no behaviour instructions modelled it asks for none. */
    public static final class BehaviourTickSystem extends EntityTickingSystem<EntityStore> {
        @Override
        public Query<EntityStore> getQuery() {
            return NPCEntity.getComponentType();
        }

        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer) {
            NPCEntity npc = chunk.getComponent(index, NPCEntity.getComponentType());
            if (npc.getRole() != null) npc.getRole().getBodySteering().clearTranslation();
        }
    }
}
