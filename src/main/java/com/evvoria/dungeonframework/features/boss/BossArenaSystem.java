package com.evvoria.dungeonframework.features.boss;

import com.evvoria.dungeonframework.utils.BlockSectionUtil;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.RemovalBehavior;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.InteractionChain;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.component.Spectating;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.host.InteractionHost;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.interactions.NPCInteractionSimulationHandler;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Drives the boss-arena behaviour: keeps the boss shielded while any of its guards is alive, resets
 * the boss and its guards once the arena has stayed empty long enough after a fight started, and
 * periodically drops health packs while living players are in the arena.
 */
public final class BossArenaSystem extends EntityTickingSystem<EntityStore> {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    // Player scans and health-pack timing are not per-tick work, so this runs twice a second per boss.
    private static final long CHECK_INTERVAL_MS = 500L;

    // Attempts to find an open spot for one pack before giving up until the next interval.
    private static final int PACK_SPOT_TRIES = 8;

    // Lifetime passed to the health pack's interaction host.
    private static final float PACK_HOST_SECONDS = 25.0f;

    // Height above the floor block at which a pack is spawned.
    private static final double PACK_HEIGHT = 0.125;

    // Spacing of the sweep between the arena home and a pack spot.
    private static final double LINE_STEP = 0.5;

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Only entities carrying all three components tick, so the component lookups in tick()
        // below are guards against removal rather than filtering.
        return Query.and(BossComponent.getComponentType(), NPCEntity.getComponentType(), TransformComponent.getComponentType());
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        BossComponent boss = archetypeChunk.getComponent(index, BossComponent.getComponentType());
        if (boss == null) {
            return;
        }

        // Wall-clock time, not dt. The next check is booked before the asset lookup, so a boss
        // without arena config is also looked at only every 500 ms.
        long nowMs = System.currentTimeMillis();
        if (nowMs < boss.getNextArenaCheckMs()) {
            return;
        }
        boss.setNextArenaCheckMs(nowMs + CHECK_INTERVAL_MS);

        DungeonFrameworkBossAsset asset = DungeonFrameworkBossAsset.getAssetMap().getAsset(boss.getBossTypeId());
        BossArenaConfig arena = asset != null ? asset.getArena() : null;
        if (arena == null) {
            return;
        }

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        // A dead boss gets no shield upkeep, no reset and no packs.
        if (!ref.isValid() || store.getComponent(ref, DeathComponent.getComponentType()) != null) {
            return;
        }
        NPCEntity npcEntity = archetypeChunk.getComponent(index, NPCEntity.getComponentType());
        if (npcEntity == null) {
            return;
        }

        BossArenaConfig.Guards guards = arena.getGuards();
        if (guards != null) {
            // This runs before the fight-started test, so guards are adopted and the boss is
            // shielded while the arena is still idle. The scan centres on the leash point, not the
            // boss's current position.
            updateShield(ref, boss, new Vector3d(npcEntity.getLeashPoint()), guards, store, commandBuffer);
        }

        // A fight only matters once it has started. Until the boss has an attacker, is hurt, or a guard
        // is hurt, leave the boss alone and keep its timers cleared so nothing carries into the fight.
        if (boss.getAttackers().isEmpty() && !isDamaged(ref, store) && (guards == null || !guardsHurt(ref, boss, store))) {
            boss.clearArenaTimers();
            return;
        }

        TransformComponent transform = archetypeChunk.getComponent(index, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }

        World world = store.getExternalData().getWorld();
        Vector3d home = new Vector3d(npcEntity.getLeashPoint());
        int[] counts = countPlayers(world, store, home, transform.getPosition(), arena.getRadius());
        int livingInArena = counts[0];
        int deadInArena = counts[1];

        // An arenaEmptySinceMs of 0 means "not empty". Dead players also hold the arena, so a
        // party wiping still counts as present. A resetAfterSeconds of 0 or below turns resets
        // off.
        if (livingInArena > 0 || deadInArena > 0 || arena.getResetAfterSeconds() <= 0) {
            // A player is still in the arena, dead or alive, or resets are disabled; keep fighting.
            boss.setArenaEmptySinceMs(0);
        } else if (boss.getArenaEmptySinceMs() == 0) {
            // The arena is first seen empty here. The reset comes on a later check, so an arena
            // seen empty only once never resets.
            boss.setArenaEmptySinceMs(nowMs);
        } else if (nowMs - boss.getArenaEmptySinceMs() >= (long) (arena.getResetAfterSeconds() * 1000.0D)) {
            reset(ref, npcEntity, home, boss, store, commandBuffer);
            // The boss is queued for removal, so no packs are spawned for it.
            return;
        }

        BossArenaConfig.HealthPacks healthPacks = arena.getHealthPacks();
        if (healthPacks == null || livingInArena == 0) {
            // Only the living get fed; a lair with no one to fight holds no packs.
            return;
        }

        // For example, 12.5 s gives 12500 ms. The 500 ms check rate means a pack can drop up to
        // half a second late.
        long intervalMs = (long) (healthPacks.getIntervalSeconds() * 1000.0D);
        if (boss.getNextHealthPackMs() == 0) {
            // First sighting of a fight: arm the timer for a full interval rather than dropping a pack
            // the instant someone steps in.
            boss.setNextHealthPackMs(nowMs + intervalMs);
            return;
        }
        if (nowMs < boss.getNextHealthPackMs()) {
            return;
        }
        // The next pack is booked before spawning, so spots that fail wait a full interval rather
        // than retrying on the next check.
        boss.setNextHealthPackMs(nowMs + intervalMs);

        // Each pack gets its own spot search. A pack with no spot is skipped for this interval, so
        // fewer than getCount() may appear.
        for (int i = 0; i < healthPacks.getCount(); i++) {
            Vector3d spot = findPackSpot(world, home, healthPacks);
            if (spot == null) {
                continue;
            }
            spawnHealthPack(ref, spot, healthPacks.getRootInteraction(), commandBuffer);
        }
    }

    /**
     * Keeps the boss's shield in step with its guards. Guards found near the boss's home are adopted
     * and their homes recorded; fallen guards are marked in the home map. The boss is shielded and
     * invulnerable while one of its guards is alive.
     */
    private static void updateShield(@Nonnull Ref<EntityStore> ref, @Nonnull BossComponent boss, @Nonnull Vector3d home, @Nonnull BossArenaConfig.Guards guards, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Changes build up in a local copy. The component is written once, below, and only if
        // something changed.
        GuardHomesComponent existing = store.getComponent(ref, GuardHomesComponent.getComponentType());
        GuardHomesComponent homes = existing != null ? existing : new GuardHomesComponent();
        boolean homesChanged = false;

        for (Ref<EntityStore> entity : new ArrayList<>(TargetUtil.getAllEntitiesInSphere(home, guards.getRadius(), store))) {
            // The boss lies inside its own scan sphere and must not adopt itself.
            if (!entity.isValid() || entity.equals(ref)) {
                continue;
            }
            NPCEntity npc = store.getComponent(entity, NPCEntity.getComponentType());
            if (npc == null || !guards.isGuard(npc.getNPCTypeId())
                    || store.getComponent(entity, DeathComponent.getComponentType()) != null) {
                continue;
            }
            UUIDComponent uuid = store.getComponent(entity, UUIDComponent.getComponentType());
            // Guards are only ever added to the boss's set, never removed, so a guard is adopted
            // at most once.
            if (uuid == null || boss.getGuards().contains(uuid.getUuid())) {
                continue;
            }

            boss.addGuard(uuid.getUuid());

            Vector3d position = npc.getLeashPoint();
            GuardHomesComponent added = homes.withHome(new GuardHomesComponent.Home(
                    npc.getNPCTypeId(), position.x, position.y, position.z, npc.getLeashHeading()));
            // A null result leaves the home map as it was and does not count as a change.
            if (added != null) {
                homes = added;
                homesChanged = true;
            }
        }

        boolean alive = false;
        for (UUID guardUuid : boss.getGuards()) {
            Ref<EntityStore> guard = store.getExternalData().getRefFromUUID(guardUuid);
            // A guard whose UUID no longer resolves counts as not alive, so losing every guard
            // this way also drops the shield.
            if (guard == null || !guard.isValid()) {
                continue;
            }
            if (store.getComponent(guard, DeathComponent.getComponentType()) != null) {
                NPCEntity fallen = store.getComponent(guard, NPCEntity.getComponentType());
                if (fallen != null && fallen.getNPCTypeId() != null) {
                    // Mark the fallen guard at its home in the map.
                    Vector3d leashPoint = fallen.getLeashPoint();
                    GuardHomesComponent marked = homes.withFallen(fallen.getNPCTypeId(), leashPoint.x, leashPoint.y, leashPoint.z);
                    if (marked != null) {
                        homes = marked;
                        homesChanged = true;
                    }
                }
                continue;
            }
            alive = true;
        }

        if (homesChanged) {
            // The write goes through the command buffer, so the stored component changes only when
            // the buffer runs.
            commandBuffer.putComponent(ref, GuardHomesComponent.getComponentType(), homes);
        }

        EffectControllerComponent controller = store.getComponent(ref, EffectControllerComponent.getComponentType());
        EntityEffect shield = EntityEffect.getAssetMap().getAsset(guards.getShieldEffect());
        // If the shield effect asset is missing, the effect steps are skipped but invulnerability
        // is still granted while guards live.
        int shieldIndex = EntityEffect.getAssetMap().getIndex(guards.getShieldEffect());
        boolean invulnerable = store.getComponent(ref, Invulnerable.getComponentType()) != null;

        if (alive) {
            if (controller != null && shield != null && !controller.hasEffect(shieldIndex)) {
                controller.addEffect(ref, shield, commandBuffer);
            }
            if (!invulnerable) {
                commandBuffer.putComponent(ref, Invulnerable.getComponentType(), Invulnerable.INSTANCE);
            }
            return;
        }

        boolean shieldUp = controller != null && shield != null && controller.hasEffect(shieldIndex);
        if (shieldUp) {
            controller.removeEffect(ref, shieldIndex, RemovalBehavior.COMPLETE, commandBuffer);
            // The sound only plays when a shield was actually up. It sounds once per break, not on
            // every later check.
            playBreakSound(ref, guards, store);
        }
        // A boss that never had guards or a shield keeps any invulnerability it has of its own.
        if (invulnerable && (shieldUp || !boss.getGuards().isEmpty())) {
            commandBuffer.tryRemoveComponent(ref, Invulnerable.getComponentType());
        }
    }

    /** Plays the shield-break sound where the boss is, so nearby players hear it go. */
    private static void playBreakSound(@Nonnull Ref<EntityStore> ref, @Nonnull BossArenaConfig.Guards guards, @Nonnull Store<EntityStore> store) {
        String sound = guards.getBreakSound();
        if (sound == null) {
            return;
        }
        int index = SoundEvent.getAssetMap().getIndex(sound);
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        // An index of Integer.MIN_VALUE is treated as an unknown sound and skipped.
        if (index != Integer.MIN_VALUE && transform != null) {
            SoundUtil.playSoundEvent3d(index, SoundCategory.SFX, transform.getPosition(), store);
        }
    }

    private static boolean guardsHurt(@Nonnull Ref<EntityStore> ref, @Nonnull BossComponent boss, @Nonnull Store<EntityStore> store) {
        // A guard marked fallen counts as a hurt one, as does any tracked guard below full health.
        GuardHomesComponent homes = store.getComponent(ref, GuardHomesComponent.getComponentType());
        if (homes != null && homes.anyFallen()) {
            return true;
        }
        for (UUID guardUuid : boss.getGuards()) {
            Ref<EntityStore> guard = store.getExternalData().getRefFromUUID(guardUuid);
            if (guard != null && guard.isValid() && isDamaged(guard, store)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDamaged(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // A missing stat map or health stat reads as undamaged.
        EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
        EntityStatValue health = stats != null ? stats.get(DefaultEntityStatTypes.getHealth()) : null;
        return health != null && health.get() < health.getMax();
    }

    /**
     * {@code [alive, dead]} players inside the arena. A player counts when they stand within the
     * radius of either the anchor or the boss, so the reset follows the fight wherever it drifts.
     */
    @Nonnull
    private static int[] countPlayers(@Nonnull World world, @Nonnull Store<EntityStore> store, @Nonnull Vector3d anchor, @Nonnull Vector3d bossPosition, double radius) {
        int alive = 0;
        int dead = 0;
        // For example, radius 20 gives radiusSq 400. Comparing squared distances avoids a square
        // root per player.
        double radiusSq = radius * radius;
        for (PlayerRef playerRef : world.getPlayerRefs()) {
            Ref<EntityStore> playerEntity = playerRef.getReference();
            // Players whose entity lives in another store, meaning another world, are skipped.
            if (playerEntity == null || !playerEntity.isValid() || playerEntity.getStore() != store) {
                continue;
            }
            TransformComponent transform = store.getComponent(playerEntity, TransformComponent.getComponentType());
            if (transform == null) {
                continue;
            }
            Vector3d position = transform.getPosition();
            if (position.distanceSquared(anchor) > radiusSq && position.distanceSquared(bossPosition) > radiusSq) {
                continue;
            }
            // A dead player counts as dead even while spectating. A living spectator counts as
            // neither.
            if (store.getComponent(playerEntity, DeathComponent.getComponentType()) != null) {
                dead++;
            } else if (store.getComponent(playerEntity, Spectating.getComponentType()) == null) {
                alive++;
            }
        }
        return new int[] {alive, dead};
    }

    /**
     * Despawns the boss and its guards outright and recreates the boss at its leash point, with its
     * guards at their recorded homes.
     */
    private static void reset(@Nonnull Ref<EntityStore> ref, @Nonnull NPCEntity npcEntity, @Nonnull Vector3d home, @Nonnull BossComponent boss, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Role and leash rotation are read now, while the boss entity still exists.
        String npcRole = npcEntity.getNPCTypeId();
        Rotation3f rotation = new Rotation3f(npcEntity.getLeashPitch(), npcEntity.getLeashHeading(), 0f);

        // Take the revived home map now, before the boss is removed.
        GuardHomesComponent stored = store.getComponent(ref, GuardHomesComponent.getComponentType());
        GuardHomesComponent homes = stored != null ? stored.revived() : null;

        for (UUID guardUuid : boss.getGuards()) {
            Ref<EntityStore> guard = store.getExternalData().getRefFromUUID(guardUuid);
            if (guard != null && guard.isValid()) {
                commandBuffer.removeEntity(guard, RemoveReason.REMOVE);
            }
        }

        commandBuffer.removeEntity(ref, RemoveReason.REMOVE);
        // This is queued after the removals. The new boss spawns at the leash point, facing the
        // leash pitch and heading.
        commandBuffer.run(s -> {
            Ref<EntityStore> fresh = spawnArenaNpc(s, npcRole, home, rotation);
            if (fresh == null) {
                return;
            }
            // Carry the revived map and put the guards back out at their homes.
            if (homes != null) {
                s.putComponent(fresh, GuardHomesComponent.getComponentType(), homes);
                for (GuardHomesComponent.Home guardHome : homes.getHomes()) {
                    // Guards respawn facing their recorded yaw. They are not added to any boss's
                    // guard set here. Later checks adopt them through the scan in updateShield,
                    // but only if they stand within the guard radius of the home.
                    spawnArenaNpc(s, guardHome.getRole(),
                            new Vector3d(guardHome.getX(), guardHome.getY(), guardHome.getZ()),
                            new Rotation3f(0f, guardHome.getYaw(), 0f));
                }
            }
        });

        LOGGER.atInfo().log("Arena reset for boss %s, nobody left in the arena", npcRole);
    }

    /** Spawns one of the arena's NPCs and tags it as arena-spawned. */
    @Nullable
    private static Ref<EntityStore> spawnArenaNpc(@Nonnull Store<EntityStore> store, @Nonnull String role, @Nonnull Vector3d at, @Nonnull Rotation3f rotation) {
        Pair<Ref<EntityStore>, INonPlayerCharacter> pair = NPCPlugin.get().spawnNPC(store, role, null, at, rotation);
        if (pair == null) {
            LOGGER.atWarning().log("Arena reset could not spawn %s", role);
            return null;
        }
        Ref<EntityStore> spawned = pair.first();
        // Every NPC respawned by a reset carries this tag.
        store.putComponent(spawned, ArenaSpawnedComponent.getComponentType(), ArenaSpawnedComponent.INSTANCE);
        return spawned;
    }

    /** A random open floor spot around the arena home, with a clear line back to the home. */
    @Nullable
    private static Vector3d findPackSpot(@Nonnull World world, @Nonnull Vector3d center, @Nonnull BossArenaConfig.HealthPacks healthPacks) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int centerY = (int) Math.floor(center.y);
        // Clamps an inverted range. For example, min 6 and max 4 give a fixed distance of 4.
        double minRadius = Math.min(healthPacks.getMinRadius(), healthPacks.getMaxRadius());

        for (int attempt = 0; attempt < PACK_SPOT_TRIES; attempt++) {
            double angle = random.nextDouble(2.0D * Math.PI);
            // Distance is uniform along the radius, so spots cluster nearer the inner radius than
            // a per-area spread would.
            double distance = minRadius + random.nextDouble() * (healthPacks.getMaxRadius() - minRadius);

            double x = center.x + Math.cos(angle) * distance;
            double z = center.z + Math.sin(angle) * distance;
            int blockX = (int) Math.floor(x);
            int blockZ = (int) Math.floor(z);

            // Only floors within one block of the home's height qualify, so packs stay on roughly
            // the arena's level.
            int openY = openFloor(world, blockX, centerY, blockZ);
            if (openY == Integer.MIN_VALUE) {
                continue;
            }
            // The line is tested at the home's feet level, not at openY.
            if (!clearLine(world, center, x, z, centerY)) {
                continue;
            }
            // The pack sits at the block centre, 0.125 above the feet level.
            return new Vector3d(blockX + 0.5D, openY + PACK_HEIGHT, blockZ + 0.5D);
        }
        return null;
    }

    /**
     * The feet level in this column with solid floor a block down and open blocks at feet and head,
     * searched from one block above to one block below the given height; {@code Integer.MIN_VALUE}
     * when there is none.
     */
    private static int openFloor(@Nonnull World world, int x, int y, int z) {
        // Searches top down, so the highest of the three levels wins. For example, y 64 tries feet
        // 65, then 64, then 63.
        for (int feet = y + 1; feet >= y - 1; feet--) {
            if (isSolid(world, x, feet - 1, z) && isOpen(world, x, feet, z) && isOpen(world, x, feet + 1, z)) {
                return feet;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * True when every sampled column between the home and the spot is open at feet and head height.
     */
    private static boolean clearLine(@Nonnull World world, @Nonnull Vector3d center, double x, double z, int feetY) {
        double dx = x - center.x;
        double dz = z - center.z;
        // For example, a distance of 7.3 gives 15 samples. The last one lands on the spot itself.
        // Starting at step 1 skips the home column, and a zero distance gives no samples and
        // passes.
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) / LINE_STEP);
        for (int step = 1; step <= steps; step++) {
            double fraction = (double) step / steps;
            int blockX = (int) Math.floor(center.x + dx * fraction);
            int blockZ = (int) Math.floor(center.z + dz * fraction);
            if (!isOpen(world, blockX, feetY, blockZ) || !isOpen(world, blockX, feetY + 1, blockZ)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSolid(@Nonnull World world, int x, int y, int z) {
        BlockType blockType = BlockSectionUtil.getBlockType(world, x, y, z);
        // A null block type is neither solid here nor open below, so such columns fail both tests.
        return blockType != null && blockType.getMaterial() == BlockMaterial.Solid;
    }

    private static boolean isOpen(@Nonnull World world, int x, int y, int z) {
        BlockType blockType = BlockSectionUtil.getBlockType(world, x, y, z);
        return blockType != null && blockType.getMaterial() != BlockMaterial.Solid;
    }

    /**
     * Spawns a temporary entity to host the health-pack interaction chain, deferred onto a
     * command-buffer runnable.
     */
    private static void spawnHealthPack(@Nonnull Ref<EntityStore> bossRef, @Nonnull Vector3d position, @Nonnull String rootInteractionId, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        commandBuffer.run(s -> {
            // Skips the pack if the boss was removed before the buffer ran.
            if (!bossRef.isValid()) {
                return;
            }
            RootInteraction rootInteraction = RootInteraction.getAssetMap().getAsset(rootInteractionId);
            if (rootInteraction == null) {
                return;
            }
            // The host lives PACK_HOST_SECONDS. The chain is started as Primary with the host as
            // both source and target, then linked to the host.
            Ref<EntityStore> hostRef = InteractionHost.spawnHost(s, position, new Rotation3f(), PACK_HOST_SECONDS, new NPCInteractionSimulationHandler());
            if (hostRef == null) {
                return;
            }
            InteractionManager interactionManager = s.getComponent(hostRef, InteractionModule.get().getInteractionManagerComponent());
            if (interactionManager == null) {
                return;
            }
            InteractionContext context = InteractionContext.forProxyEntity(interactionManager, hostRef, hostRef, s);
            InteractionChain chain = interactionManager.initChain(InteractionType.Primary, context, rootInteraction, false);
            interactionManager.queueExecuteChain(chain);
            InteractionHost host = s.getComponent(hostRef, InteractionHost.getComponentType());
            if (host != null) {
                host.setChain(chain);
            }
        });
    }
}
