// Part of the stand-in for the game server API: the NPC module: role lookup, NPC spawning, action builders, and NPC interaction.
package com.hypixel.hytale.server.npc;

import com.google.gson.JsonParser;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.function.consumer.TriConsumer;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.prefab.PrefabCopyableComponent;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.asset.builder.ExecutionContext;
import com.hypixel.hytale.server.npc.asset.builder.InstructionType;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderActionBase;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.instructions.Action;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.RoleAsset;
import com.hypixel.hytale.server.npc.systems.RoleSystems;
import com.hypixel.hytale.server.npc.systems.SteeringSystem;

import it.unimi.dsi.fastutil.Pair;

import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class NPCPlugin {
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    private static final NPCPlugin INSTANCE = new NPCPlugin();
    private final Map<String, Supplier<? extends BuilderActionBase>> coreComponentTypes = new ConcurrentHashMap<>();

    private NPCPlugin() {
        RoleAsset.getAssetMap();
        EntityStore.REGISTRY.registerSystem(new RoleSystems.BehaviourTickSystem());
        EntityStore.REGISTRY.registerSystem(new SteeringSystem());
        EntityStore.REGISTRY.registerSystem(new DeathSystems.DropRoleLoot());
        EntityStore.REGISTRY.registerSystem(new DeathSystems.CorpseRemoval());
    }

    public static NPCPlugin get() { return INSTANCE; }

    /** Makes {@code typeName} usable as the "Type" of an action object in role files. */
    public void registerCoreComponentType(String typeName, Supplier<? extends BuilderActionBase> factory) {
        coreComponentTypes.put(typeName, factory);
    }

    /** The index of the role asset, or a negative number when there is none. */
    public int getIndex(String roleName) {
        return RoleAsset.getAssetMap().getIndex(roleName);
    }

    /**
     * A new role of the role asset {@code roleIndex}, its interaction actions built by their registered builders; null
     * (and a warning) when there is no such role or one of its action objects is not valid.
     */
    public Role createRole(int roleIndex) {
        RoleAsset asset = RoleAsset.getAssetMap().getAsset(roleIndex);
        if (asset == null) return null;
        List<Action> actions = new ArrayList<>();
        try {
            for (BsonValue value : asset.getInteractionActions()) {
                BsonDocument document = value.asDocument();
                String type = document.containsKey("Type") ? document.getString("Type").getValue() : null;
                Supplier<? extends BuilderActionBase> factory = type != null ? coreComponentTypes.get(type) : null;
                if (factory == null) throw new IllegalArgumentException("Unknown action type " + type);
                BuilderActionBase builder = factory.get().readConfig(JsonParser.parseString(document.toJson()));
                if (!builder.getInstructionTypes().contains(InstructionType.Interaction)) {
                    throw new IllegalArgumentException("Action " + type + " may not be used in an interaction instruction");
                }
                actions.add(builder.build(new BuilderSupport(new ExecutionContext())));
            }
        } catch (RuntimeException e) {
            LOGGER.atWarning().log("Role %s is not valid: %s", asset.getId(), e.getMessage());
            return null;
        }
        return new Role(roleIndex, asset, actions);
    }

    /**
     * Spawns an NPC of the role asset {@code roleIndex}: with its role, transform, UUID, network id, full health,
     * effects, velocity and movement states. {@code preAddToWorld} may change the holder before the entity is added;
     * {@code postSpawn} runs after. The model is not modelled. Null when the role cannot be built.
     */
    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position, Rotation3f rotation,
                                                         String modelOverride,
                                                         TriConsumer<NPCEntity, Holder<EntityStore>, Store<EntityStore>> preAddToWorld,
                                                         TriConsumer<NPCEntity, Ref<EntityStore>, Store<EntityStore>> postSpawn) {
        Role role = createRole(roleIndex);
        if (role == null) return null;
        RoleAsset asset = RoleAsset.getAssetMap().getAsset(roleIndex);
        NPCEntity npc = new NPCEntity(role, position, rotation.y(), rotation.x());
        EntityStatMap stats = new EntityStatMap();
        stats.addStat(DefaultEntityStatTypes.getHealth(), 0f, asset.getMaxHealth());
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(NPCEntity.getComponentType(), npc);
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(position, rotation));
        holder.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        holder.addComponent(NetworkId.getComponentType(), new NetworkId());
        holder.addComponent(EntityStatMap.getComponentType(), stats);
        holder.addComponent(EffectControllerComponent.getComponentType(), new EffectControllerComponent());
        holder.addComponent(Velocity.getComponentType(), new Velocity());
        holder.addComponent(MovementStatesComponent.getComponentType(), new MovementStatesComponent());
        holder.addComponent(PrefabCopyableComponent.getComponentType(), PrefabCopyableComponent.INSTANCE);
        if (preAddToWorld != null) preAddToWorld.accept(npc, holder, store);
        Ref<EntityStore> ref = store.addEntity(holder, AddReason.SPAWN);
        if (postSpawn != null && ref.isValid()) postSpawn.accept(npc, ref, store);
        return Pair.of(ref, npc);
    }

    /** Spawns an NPC of the named role (see spawnEntity); null when there is no such role. The spawn group is not modelled. */
    public Pair<Ref<EntityStore>, INonPlayerCharacter> spawnNPC(Store<EntityStore> store, String roleName, String spawnGroup,
                                                                Vector3d position, Rotation3f rotation) {
        int roleIndex = getIndex(roleName);
        if (roleIndex < 0) return null;
        Pair<Ref<EntityStore>, NPCEntity> spawned = spawnEntity(store, roleIndex, position, rotation, null, null, null);
        return spawned == null ? null : Pair.of(spawned.first(), spawned.second());
    }

    /**
     * Host: the player entity {@code playerRef} interacts with the NPC {@code npcRef}: the actions of its role's
     * interaction instruction run in order, until one cannot. False when the NPC is dead or has none, or one could not run.
     */
    public boolean interact(Ref<EntityStore> npcRef, Ref<EntityStore> playerRef, Store<EntityStore> store) {
        NPCEntity npc = store.getComponent(npcRef, NPCEntity.getComponentType());
        if (npc == null || npc.getRole() == null || store.getComponent(npcRef, DeathComponent.getComponentType()) != null) return false;
        List<Action> actions = npc.getRole().getInteractionActions();
        for (Action action : actions) {
            if (!action.execute(npcRef, npc.getRole(), playerRef, store)) return false;
        }
        return !actions.isEmpty();
    }
}
