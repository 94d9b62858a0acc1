// Part of the stand-in for the game server API: the damage module: its system groups and the host damage and death systems.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class DamageModule {
    private static final DamageModule INSTANCE = new DamageModule();
    private final SystemGroup<EntityStore> filterDamageGroup = new SystemGroup<>("FilterDamage");
    private final SystemGroup<EntityStore> inspectDamageGroup = new SystemGroup<>("InspectDamage");

    private DamageModule() {
        EntityStatMap.getComponentType();
        EntityStore.REGISTRY.registerSystem(new DamageSystems.FilterUnhurtable(filterDamageGroup));
        EntityStore.REGISTRY.registerSystem(new DamageSystems.ApplyDamage(filterDamageGroup, inspectDamageGroup));
        EntityStore.REGISTRY.registerSystem(new DeathSystems.PlayerDeathScreen());
        EntityStore.REGISTRY.registerSystem(new DeathSystems.ClearEffects());
    }

    public static DamageModule get() { return INSTANCE; }

    /** Systems that cancel or change damage before it is applied. */
    public SystemGroup<EntityStore> getFilterDamageGroup() { return filterDamageGroup; }

    /** Systems that look at damage after it was applied. */
    public SystemGroup<EntityStore> getInspectDamageGroup() { return inspectDamageGroup; }
}
