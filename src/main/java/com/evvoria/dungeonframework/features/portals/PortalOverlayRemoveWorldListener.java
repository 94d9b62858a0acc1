package com.evvoria.dungeonframework.features.portals;

import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.events.RemoveWorldEvent;

import javax.annotation.Nonnull;

public final class PortalOverlayRemoveWorldListener {

    private final EventRegistry events;

    public PortalOverlayRemoveWorldListener(@Nonnull EventRegistry events) {
        this.events = events;
    }

    public void register() {
        // register for all worlds
        this.events.registerGlobal(RemoveWorldEvent.class, this::onRemoveWorld);
    }

    /**
     * Matches only an overlay committed under exactly this world name. Worlds without one make
     * this a no-op.
     */
    private void onRemoveWorld(@Nonnull RemoveWorldEvent event) {
        World destinationWorld = event.getWorld();
        String destinationWorldName = destinationWorld.getName();

        // remove the particle overlay for this destination world so no particles are emitted from the source-world
        PortalOverlayRegistry.consumeActive(destinationWorldName);
    }
}
