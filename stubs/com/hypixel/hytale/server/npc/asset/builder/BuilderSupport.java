// Part of the stand-in for the game server API: what a builder gets when it builds the runtime object of one NPC.
package com.hypixel.hytale.server.npc.asset.builder;

public class BuilderSupport {
    private final ExecutionContext executionContext;

    public BuilderSupport(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

    public ExecutionContext getExecutionContext() { return executionContext; }
}
