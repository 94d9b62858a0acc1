// Part of the stand-in for the game server API: the server's event bus and scheduler.
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.event.EventBus;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private static final HytaleServer INSTANCE = new HytaleServer();
    private final EventBus eventBus = new EventBus();

    private HytaleServer() {
    }

    public static HytaleServer get() { return INSTANCE; }

    public EventBus getEventBus() { return eventBus; }
}
