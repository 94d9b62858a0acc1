/*
 * For each familiar NPC, on every tick, finds the owner by UUID and removes the familiar if the
 * owner is gone or is not a player. Otherwise it either teleports the familiar beside the owner or
 * moves it toward them. All tuning comes from the asset looked up by the familiar ID. Movement
 * either writes a translation to the role's body steering or sets a velocity on the motion
 * controller, and then turns the familiar's yaw toward the owner. The system is ordered after the
 * role behaviour tick and before SteeringSystem, so the translation it writes is already in place
 * when SteeringSystem runs in the same tick.
 */
package com.evvoria.dungeonframework.features.familiars.system;

import com.evvoria.dungeonframework.features.familiars.FamiliarUtil;
import com.evvoria.dungeonframework.features.familiars.asset.DungeonFrameworkFamiliarAsset;
import com.evvoria.dungeonframework.features.familiars.component.FamiliarComponent;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.physics.util.PhysicsMath;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.movement.Steering;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.movement.controllers.MotionControllerBase;
import com.hypixel.hytale.server.npc.movement.controllers.MotionControllerFly;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.systems.RoleSystems;
import com.hypixel.hytale.server.npc.systems.SteeringSystem;

import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Runs every tick for familiar entities.
 * Each tick it reads the owner player's position and decides between two movement paths:
 *
 * <p><b>Walking path</b> — used while the owner is on the ground. The system sets
 * translation on the NPC Role's BodySteering and leaves the actual movement to the
 * NPC {@code MotionController}.
 *
 * <p><b>Velocity path</b> — used when the active {@code MotionController} is
 * {@link MotionControllerFly} <em>or</em> the owner is currently flying/gliding.
 * The owner's {@link com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent}
 * {@code flying|gliding} flag lets the familiar track flight up close to the player.
 *
 * <p>Both paths read all tunables from the per-ID
 * {@link com.evvoria.dungeonframework.features.familiars.asset.DungeonFrameworkFamiliarAsset}.
 * If the familiar strays too far from the owner it is teleported next to them instead.
 */
public final class FamiliarFollowSystem extends EntityTickingSystem<EntityStore> {

    /**
     * The vertical gap to the hover target below which the familiar counts as level with it. It
     * serves both the at-rest test and the walking path's vertical catch-up.
     */
    private static final double VERTICAL_REST_TOLERANCE = 0.5;
    private static final Set<Dependency<EntityStore>> DEPENDENCIES = Set.of(
            new SystemDependency<>(Order.AFTER, RoleSystems.BehaviourTickSystem.class),
            new SystemDependency<>(Order.BEFORE, SteeringSystem.class)
    );

    /**
     * Matches every entity that has a FamiliarComponent, a transform and an NPCEntity.
     */
    private final Query<EntityStore> query;

    // Reused each tick to avoid per-frame allocation on the velocity path.
    private final Vector3d desiredVelocity = new Vector3d();

    public FamiliarFollowSystem() {
        this.query = Query.and(
                FamiliarComponent.getComponentType(),
                TransformComponent.getComponentType(),
                NPCEntity.getComponentType()
        );
    }

    @Nonnull @Override public Query<EntityStore> getQuery() { return this.query; }
    @Nonnull @Override public Set<Dependency<EntityStore>> getDependencies() { return DEPENDENCIES; }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> familiarRef = archetypeChunk.getReferenceTo(index);

        FamiliarComponent familiar = store.getComponent(familiarRef, FamiliarComponent.getComponentType());
        if (familiar == null) return;

        UUID ownerUuid = familiar.getOwnerUuid();
        String familiarId = familiar.getFamiliarId();
        // A familiar missing either field is left where it is and is not removed.
        if (ownerUuid == null || familiarId == null) return;

        EntityStore entityStore = store.getExternalData();
        Ref<EntityStore> ownerRef = entityStore.getRefFromUUID(ownerUuid);
        // The owner is looked up by UUID on each tick. If the UUID no longer maps to a valid
        // reference, the familiar is queued for removal through the command buffer.
        if (ownerRef == null || !ownerRef.isValid()) {
            commandBuffer.tryRemoveEntity(familiarRef, RemoveReason.REMOVE);
            return;
        }

        // If the owner reference resolves to an entity that is not a player, the familiar is
        // removed in the same way.
        Player ownerPlayer = store.getComponent(ownerRef, Player.getComponentType());
        if (ownerPlayer == null) {
            commandBuffer.tryRemoveEntity(familiarRef, RemoveReason.REMOVE);
            return;
        }

        TransformComponent ownerTransform = store.getComponent(ownerRef, TransformComponent.getComponentType());
        TransformComponent familiarTransform = store.getComponent(familiarRef, TransformComponent.getComponentType());
        if (ownerTransform == null || familiarTransform == null) return;

        // An ID with no matching asset leaves the familiar idle but does not remove it.
        DungeonFrameworkFamiliarAsset asset = DungeonFrameworkFamiliarAsset.getAssetMap().getAsset(familiarId);
        if (asset == null) return;

        double maxHorizontalDistanceSq = asset.getMaxHorizontalDistanceSq();
        double maxVerticalDistance = asset.getMaxVerticalDistance();
        double hoverHeightOffset = asset.getHoverHeightOffset();
        double followRadius = asset.getFollowRadius();
        double followGain = asset.getFollowGain();

        Vector3d ownerPos = ownerTransform.getPosition();
        Vector3d familiarPos = familiarTransform.getPosition();

        // Horizontal-primary distance check.
        double dxToPlayer = ownerPos.x - familiarPos.x;
        // dyToTarget aims at the hover point above the owner and drives movement. dyToPlayer is
        // the raw height difference and is used only for the teleport test.
        double dyToTarget = (ownerPos.y + hoverHeightOffset) - familiarPos.y;
        double dyToPlayer = ownerPos.y - familiarPos.y;
        double dzToPlayer = ownerPos.z - familiarPos.z;

        // Squared distances avoid a square root in the common case. With a limit of 400, an offset
        // of dx 15, dz 15 gives 450 and teleports, while dx 12, dz 16 gives exactly 400 and does
        // not, because the test is strictly greater.
        double horizontalDistanceSq = (dxToPlayer * dxToPlayer) + (dzToPlayer * dzToPlayer);
        boolean exceededHorizontal = horizontalDistanceSq > maxHorizontalDistanceSq;
        boolean exceededVertical = Math.abs(dyToPlayer) > maxVerticalDistance;

        if (exceededHorizontal || exceededVertical) {
            // Too far from the owner: teleport next to them instead of moving.
            Vector3d offset = asset.getTeleportOffset();
            // The target is the owner's position plus the asset's teleport offset. It is then
            // passed, together with the owner's position, to FamiliarUtil.findSafeSpawnPosition,
            // whose result replaces it.
            Vector3d targetPos = new Vector3d(
                    ownerPos.x + offset.x,
                    ownerPos.y + offset.y,
                    ownerPos.z + offset.z
            );
            World world = entityStore.getWorld();
            targetPos = FamiliarUtil.findSafeSpawnPosition(world, targetPos, ownerPos);
            // The teleport is requested by adding a Teleport component with a default-constructed
            // Rotation3f through the command buffer. Returning here means no steering or velocity
            // is applied on this tick.
            commandBuffer.addComponent(familiarRef, Teleport.getComponentType(),
                    new Teleport(targetPos, new Rotation3f()));
            return;
        }

        // Pull the role so both paths can reach the MotionController / Steering.
        ComponentType<EntityStore, NPCEntity> npcComponentType = NPCEntity.getComponentType();
        if (npcComponentType == null) return;
        NPCEntity npcEntity = store.getComponent(familiarRef, npcComponentType);
        if (npcEntity == null) return;
        Role role = npcEntity.getRole();
        if (role == null) return;

        MotionController motionController = role.getActiveMotionController();
        // Both paths need the MotionControllerBase API (velocity, ground state, rotation speed),
        // so a familiar whose active controller is of another type gets no movement or facing from
        // this system.
        if (!(motionController instanceof MotionControllerBase baseController)) return;

        // Airborne determination: either a fly controller, or the owner is flying/gliding.
        boolean ownerAirborneByFlight = false;
        // An owner without a MovementStatesComponent is treated as not flying.
        MovementStatesComponent ownerMovement = store.getComponent(ownerRef, MovementStatesComponent.getComponentType());
        if (ownerMovement != null) {
            MovementStates states = ownerMovement.getMovementStates();
            ownerAirborneByFlight = states.flying || states.gliding;
        }

        boolean isFlyController = motionController instanceof MotionControllerFly;
        // The velocity path is chosen when the familiar's own controller is a fly controller or
        // the owner is flying or gliding. Otherwise the walking path is used.
        boolean useVelocityPath = isFlyController || ownerAirborneByFlight;

        // At rest means horizontally within followRadius and vertically within 0.5 of the hover
        // point. For example, with radius 3, a horizontal distance of 2.5 and dyToTarget 0.3, the
        // familiar is at rest; with dyToTarget 0.6, it is not.
        double horizontalDistance = Math.sqrt(horizontalDistanceSq);
        boolean atRest = horizontalDistance <= followRadius
                && Math.abs(dyToTarget) < VERTICAL_REST_TOLERANCE;

        // The velocity path turns the familiar on every tick, while the walking path turns it only
        // when at rest.
        if (useVelocityPath) {
            driveByVelocity(asset, baseController, dxToPlayer, dyToTarget, dzToPlayer,
                    horizontalDistance, followRadius, followGain);
            applyFacing(dxToPlayer, dzToPlayer, dt, familiarTransform, baseController);
        } else {
            driveByWalkSteering(asset, role.getBodySteering(), dxToPlayer, dyToTarget, dzToPlayer,
                    horizontalDistance, atRest, followRadius, followGain);
            // Facing only applied at rest on the walking path.
            if (atRest) {
                applyFacing(dxToPlayer, dzToPlayer, dt, familiarTransform, baseController);
            }
        }
    }

    /**
     * Walking path: clear translation at rest, otherwise set steering translation magnitude
     * proportional to distance beyond follow radius, capped at the asset's follow speed ratio.
     */
    private void driveByWalkSteering(@Nonnull DungeonFrameworkFamiliarAsset asset,
                                      @Nonnull Steering steering,
                                      double dxToPlayer, double dyToTarget, double dzToPlayer,
                                      double horizontalDistance, boolean atRest,
                                      double followRadius, double followGain) {
        // At rest, the translation is cleared so the familiar stops instead of keeping the
        // previous tick's value.
        if (atRest) {
            steering.clearTranslation();
            return;
        }

        double followSpeedRatio = asset.getFollowSpeedRatio();

        // Only the distance beyond followRadius counts. With radius 3, a distance of 5 and gain
        // 0.5, the overage is 2 and the fraction is 1.0, which clamps to a follow speed ratio of,
        // say, 0.8.
        double overage = Math.max(horizontalDistance - followRadius, 0.0);
        double speedFraction = clamp(overage * followGain, 0.0, followSpeedRatio);

        // Also close in when the target height is materially above/below the familiar.
        if (Math.abs(dyToTarget) > VERTICAL_REST_TOLERANCE) {
            // A large vertical gap can raise the speed. With gain 0.5 and dyToTarget 1.2, the
            // vertical fraction is 0.6, which replaces a smaller horizontal fraction such as 0.2.
            double verticalFraction = clamp(Math.abs(dyToTarget) * followGain, 0.0, followSpeedRatio);
            speedFraction = Math.max(speedFraction, verticalFraction);
        }

        // The direction includes the vertical part, so the one speed fraction is shared across all
        // three axes rather than added per axis.
        double directionLength = Math.sqrt(
                (dxToPlayer * dxToPlayer) + (dyToTarget * dyToTarget) + (dzToPlayer * dzToPlayer)
        );

        // Guards against dividing by zero when the familiar sits on its target point.
        if (directionLength > 1e-6) {
            // Scaling by speedFraction over the length makes the translation's length equal
            // speedFraction. With dx 3, dy 0, dz 4, the length is 5; with a fraction of 0.8, the
            // scale is 0.16, giving (0.48, 0, 0.64).
            double scale = speedFraction / directionLength;
            steering.setTranslation(
                    dxToPlayer * scale,
                    dyToTarget * scale,
                    dzToPlayer * scale
            );
        } else {
            steering.clearTranslation();
        }
    }

    /**
     * Velocity path: used for flight. Compute a desired velocity toward the player and hand
     * it to {@link MotionControllerBase#setVelocity}. Gravity is compensated via
     * {@code gravityCompensation} while not on the ground. No {@link Steering} interaction.
     */
    private void driveByVelocity(@Nonnull DungeonFrameworkFamiliarAsset asset,
                                  @Nonnull MotionControllerBase baseController,
                                  double dxToPlayer, double dyToTarget, double dzToPlayer,
                                  double horizontalDistance, double followRadius,
                                  double followGain) {
        double maxHorizontalSpeed = asset.getMaxHorizontalSpeed();
        double maxVerticalSpeed = asset.getMaxVerticalSpeed();
        double gravityCompensation = asset.getGravityCompensation();

        double targetVx;
        double targetVz;
        // Inside followRadius, horizontal velocity is zero and only the vertical correction
        // applies.
        if (horizontalDistance > followRadius) {
            double overage = horizontalDistance - followRadius;
            double speed = Math.min(overage * followGain, maxHorizontalSpeed);
            // Dividing by the horizontal distance gives a unit direction. With radius 3, distance
            // 5, gain 2 and a maximum of 6, the speed is 4, so dx 3, dz 4 yields vx 2.4, vz 3.2.
            targetVx = (dxToPlayer / horizontalDistance) * speed;
            targetVz = (dzToPlayer / horizontalDistance) * speed;
        } else {
            targetVx = 0.0;
            targetVz = 0.0;
        }

        // The vertical speed is proportional to the gap to the hover point and capped both ways.
        // For example, dyToTarget 2 with gain 2 and a maximum of 3 gives 3.
        double targetVy = clamp(dyToTarget * followGain, -maxVerticalSpeed, maxVerticalSpeed);

        // Compensation is added after the clamp, so while airborne the vertical velocity can
        // exceed maxVerticalSpeed by that amount.
        if (!baseController.onGround()) {
            targetVy += gravityCompensation;
        }

        // The shared desiredVelocity field is overwritten on each call instead of allocating a new
        // vector, so it holds only the most recently ticked familiar's value.
        desiredVelocity.set(targetVx, targetVy, targetVz);
        baseController.setVelocity(desiredVelocity, null, true);
    }

    /** Apply yaw rotation toward the owner, limited by the body rotation speed. Shared by both paths. */
    private void applyFacing(double dxToPlayer, double dzToPlayer, float dt,
                              @Nonnull TransformComponent familiarTransform,
                              @Nonnull MotionControllerBase baseController) {
        // Skipped when the familiar is almost straight above or below the owner, since there is
        // then no meaningful horizontal heading.
        if (Math.abs(dxToPlayer) <= 0.001 && Math.abs(dzToPlayer) <= 0.001) return;

        float currentYaw = familiarTransform.getRotation().y();
        float targetYaw = PhysicsMath.headingFromDirection(dxToPlayer, dzToPlayer);
        // The raw yaw difference is passed through PhysicsMath.normalizeTurnAngle before it is
        // limited.
        float yawDelta = PhysicsMath.normalizeTurnAngle(targetYaw - currentYaw);

        // The turn per tick is capped at the body rotation speed times dt. For example, a speed of
        // 6 with dt 0.05 allows at most 0.3 in either direction.
        float maxTurnPerTick = (float) (baseController.getCurrentMaxBodyRotationSpeed() * dt);
        if (yawDelta > maxTurnPerTick) {
            yawDelta = maxTurnPerTick;
        } else if (yawDelta < -maxTurnPerTick) {
            yawDelta = -maxTurnPerTick;
        }
        // The rotation is changed in place on the transform rather than through the command
        // buffer, so it takes effect at once.
        familiarTransform.getRotation().setY(currentYaw + yawDelta);
    }

    /**
     * Returns min for values below min and max for values above max. Callers always pass min no
     * greater than max.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
