/*
 * Marker component for summoned mounts, with one boolean flag that is copied when the component is
 * cloned. Its component type lives in a static field that must be set once, at registration,
 * before any lookup.
 */
package com.evvoria.dungeonframework.features.mounts;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Marks an NPC spawned as a summoned mount by {@link SpawnAndMountInteraction}
 * and carries a {@link #wasMounted} flag.
 */
public class SummonedMountComponent implements Component<EntityStore> {
	private boolean wasMounted = false;

	/**
	 * Null until setComponentType runs. getComponentType throws until then, and a second set also
	 * throws.
	 */
	private static ComponentType<EntityStore, SummonedMountComponent> COMPONENT_TYPE;

	public SummonedMountComponent() {
	}

	public boolean isWasMounted() {
		return wasMounted;
	}

	public void setWasMounted(boolean v) {
		this.wasMounted = v;
	}

	public static ComponentType<EntityStore, SummonedMountComponent> getComponentType() {
		if (COMPONENT_TYPE == null) {
			throw new IllegalStateException("SummonedMountComponent component type not set");
		}
		return COMPONENT_TYPE;
	}

	public static void setComponentType(ComponentType<EntityStore, SummonedMountComponent> type) {
		if (COMPONENT_TYPE != null) {
			throw new IllegalStateException("SummonedMountComponent component type already set");
		}
		COMPONENT_TYPE = type;
	}

	@Nonnull
	@Override
	public Component<EntityStore> clone() {
		SummonedMountComponent copy = new SummonedMountComponent();
		// The clone carries the flag over, so a copied entity keeps the same mounted state.
		copy.wasMounted = this.wasMounted;
		return copy;
	}
}
