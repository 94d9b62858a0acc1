// Part of the stand-in for the game server API: a task's event handlers, taken off the bus when the task stops.
package com.hypixel.hytale.builtin.adventure.objectives.transaction;

import com.hypixel.hytale.event.EventRegistry;

public class RegistrationTransactionRecord extends TransactionRecord {
    private final EventRegistry registry;

    public RegistrationTransactionRecord(EventRegistry registry) {
        this.registry = registry;
    }

    public static TransactionRecord[] wrap(EventRegistry registry) {
        return new TransactionRecord[]{new RegistrationTransactionRecord(registry)};
    }

    @Override
    public void revert() { registry.shutdown(); }
}
