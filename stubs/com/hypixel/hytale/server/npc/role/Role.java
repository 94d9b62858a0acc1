// Part of the stand-in for the game server API: the role one NPC plays: built from its RoleAsset, with its own drop list, motion and steering.
package com.hypixel.hytale.server.npc.role;

import com.hypixel.hytale.server.npc.instructions.Action;
import com.hypixel.hytale.server.npc.movement.Steering;
import com.hypixel.hytale.server.npc.movement.controllers.MotionController;
import com.hypixel.hytale.server.npc.movement.controllers.MotionControllerFly;
import com.hypixel.hytale.server.npc.movement.controllers.MotionControllerWalk;

import java.util.List;

public class Role {
    private final int roleIndex;
    private final RoleAsset asset;
    private final List<Action> interactionActions;
    private final MotionController activeMotionController;
    private final Steering bodySteering = new Steering();
    private String dropListId;

    public Role(int roleIndex, RoleAsset asset, List<Action> interactionActions) {
        this.roleIndex = roleIndex;
        this.asset = asset;
        this.interactionActions = List.copyOf(interactionActions);
        this.dropListId = asset.getDropListId();
        this.activeMotionController = asset.getMotionController() == RoleAsset.MotionControllerType.Fly
                ? new MotionControllerFly(asset.getMaxSpeed(), asset.getMaxRotationSpeed())
                : new MotionControllerWalk(asset.getMaxSpeed(), asset.getMaxRotationSpeed());
    }

    public int getRoleIndex() { return roleIndex; }
    public String getRoleName() { return asset.getId(); }
    public String getDropListId() { return dropListId; }
    public MotionController getActiveMotionController() { return activeMotionController; }
    public Steering getBodySteering() { return bodySteering; }
    /** The actions run, in order, for a player interacting with the NPC. */
    public List<Action> getInteractionActions() { return interactionActions; }

    /** A role of the same kind for another NPC, with this one's drop list. */
    public Role copy() {
        Role copy = new Role(roleIndex, asset, interactionActions);
        copy.dropListId = dropListId;
        return copy;
    }
}
