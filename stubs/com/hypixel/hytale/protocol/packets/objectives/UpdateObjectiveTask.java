// Part of the stand-in for the game server API: tells a client the progress of one task of an objective.
package com.hypixel.hytale.protocol.packets.objectives;

import com.hypixel.hytale.protocol.ObjectiveTask;
import com.hypixel.hytale.protocol.Packet;

import java.util.UUID;

public record UpdateObjectiveTask(UUID objectiveUuid, int taskIndex, ObjectiveTask task) implements Packet {
}
