package com.evvoria.dungeonframework.features.instance.mob;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Swaps each newly added instance mob's role drop list to the variant the
 * active modifiers resolve, restoring the original when they resolve none.
 * The original is remembered per entity UUID while a replacement is in place
 * and forgotten when the entity is removed.
 */
public final class MobDropListSwapSystem extends RefSystem<EntityStore> {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Resolved once when the class loads. A null here turns every swap into a no-op for the rest
     * of the run.
     */
    private static final Field DROP_LIST_ID_FIELD = resolveDropListField();

    private static Field resolveDropListField() {
        try {
            // The drop list is written onto the role through its declared field "dropListId". If
            // that field is absent, the lookup fails and swapping is disabled.
            Field f = Role.class.getDeclaredField("dropListId");
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException e) {
            LOGGER.at(Level.WARNING).log(
                    "Role.dropListId field not found, drop list replacement is disabled, %s",
                    e.getMessage());
            return null;
        }
    }

    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(NPCEntity.getComponentType());
    }

    @Override
    public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                              @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        World world = store.getExternalData().getWorld();
        applyDropListSwap(world, ref, store);
    }

    @Override
    public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                               @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Forgetting on removal keeps the remembered originals limited to entities that still
        // exist.
        UUID uuid = MobScalingService.getEntityUuid(ref, store);
        if (uuid != null) {
            MobScalingService.forgetOriginalDropList(uuid);
        }
    }

    /** Picks the drop list the current configuration resolves for the given mob and writes it onto its role. */
    static void applyDropListSwap(@Nonnull World world, @Nonnull Ref<EntityStore> ref,
                                          @Nonnull Store<EntityStore> store) {
        if (DROP_LIST_ID_FIELD == null) {
            return;
        }
        ComponentType<EntityStore, NPCEntity> npcType = NPCEntity.getComponentType();
        if (npcType == null) {
            return;
        }
        NPCEntity npc = store.getComponent(ref, npcType);
        if (npc == null) {
            return;
        }
        Role role = npc.getRole();
        if (role == null) {
            return;
        }

        UUID uuid = MobScalingService.getEntityUuid(ref, store);
        if (uuid == null) {
            return;
        }
        // The remembered value exists only while a replacement is active. In that state the role
        // holds the replacement, so it, not the role's current id, is the original.
        String original = MobScalingService.getOriginalDropList(uuid);
        if (original == null) {
            original = role.getDropListId();
            if (original == null) {
                return;
            }
            // Remembered before resolving, so a replacement written below can always be undone. If
            // no replacement applies, it is forgotten again below.
            MobScalingService.rememberOriginalDropList(uuid, original);
        }

        // resolveDropList returns the original when no replacement applies,
        // so a configuration change converges in both directions.
        String replacement = MobScalingService.resolveDropList(world, original);
        try {
            if (replacement.equals(original)) {
                // The field is written only when it differs, so repeated sweeps with an unchanged
                // configuration leave the role untouched.
                String currentId = (String) DROP_LIST_ID_FIELD.get(role);
                if (!original.equals(currentId)) {
                    DROP_LIST_ID_FIELD.set(role, original);
                }
                // The remembered original is only needed to undo an active
                // replacement, so it is dropped once the original is restored.
                MobScalingService.forgetOriginalDropList(uuid);
                return;
            }

            String currentId = (String) DROP_LIST_ID_FIELD.get(role);
            if (!replacement.equals(currentId)) {
                DROP_LIST_ID_FIELD.set(role, replacement);
            }
        } catch (ReflectiveOperationException e) {
            // On failure the role keeps whatever drop list it had, and the remembered original is
            // kept.
            LOGGER.at(Level.WARNING).log("Failed to swap drop list on NPC role, %s", e.getMessage());
        }
    }
}
