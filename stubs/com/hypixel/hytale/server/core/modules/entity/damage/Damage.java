// Part of the stand-in for the game server API: an amount of damage dealt to an entity, invoked on it as an entity event.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Damage extends CancellableEcsEvent {
    private final Source source;
    private final int damageCauseIndex;
    private float amount;

    public Damage(Source source, int damageCauseIndex, float amount) {
        this.source = source;
        this.damageCauseIndex = damageCauseIndex;
        this.amount = amount;
    }

    public Source getSource() { return source; }
    /** The index of the DamageCause asset. */
    public int getDamageCauseIndex() { return damageCauseIndex; }
    public float getAmount() { return amount; }
    public void setAmount(float amount) { this.amount = amount; }

    /** Who or what dealt the damage. */
    public interface Source {
    }

    /** Damage dealt by an entity. */
    public static class EntitySource implements Source {
        private final Ref<EntityStore> ref;

        public EntitySource(Ref<EntityStore> ref) { this.ref = ref; }

        public Ref<EntityStore> getRef() { return ref; }
    }

    /** Damage dealt by a projectile; the ref is the shooter's. */
    public static class ProjectileSource extends EntitySource {
        private final Ref<EntityStore> projectile;

        public ProjectileSource(Ref<EntityStore> shooter, Ref<EntityStore> projectile) {
            super(shooter);
            this.projectile = projectile;
        }

        public Ref<EntityStore> getProjectile() { return projectile; }
    }

    /** Damage from the world rather than an entity (a fall, drowning, ...). */
    public static class EnvironmentSource implements Source {
        private final String type;

        public EnvironmentSource(String type) { this.type = type; }

        public String getType() { return type; }
    }
}
