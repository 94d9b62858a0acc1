// Part of the stand-in for the game server API: one section of an entity's inventory (an entity component holding its slots).
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

public abstract class InventoryComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Storage> STORAGE =
            EntityStore.REGISTRY.registerComponent(Storage.class, "InventoryStorage", null, Storage::new);
    private static final ComponentType<EntityStore, Armor> ARMOR =
            EntityStore.REGISTRY.registerComponent(Armor.class, "InventoryArmor", null, Armor::new);
    private static final ComponentType<EntityStore, Hotbar> HOTBAR =
            EntityStore.REGISTRY.registerComponent(Hotbar.class, "InventoryHotbar", null, Hotbar::new);
    private static final ComponentType<EntityStore, Utility> UTILITY =
            EntityStore.REGISTRY.registerComponent(Utility.class, "InventoryUtility", null, Utility::new);
    private static final ComponentType<EntityStore, Tool> TOOL =
            EntityStore.REGISTRY.registerComponent(Tool.class, "InventoryTool", null, Tool::new);
    private static final ComponentType<EntityStore, Backpack> BACKPACK =
            EntityStore.REGISTRY.registerComponent(Backpack.class, "InventoryBackpack", null, Backpack::new);

    @SuppressWarnings("unchecked")
    public static final ComponentType<EntityStore, ? extends InventoryComponent>[] EVERYTHING =
            new ComponentType[]{STORAGE, ARMOR, HOTBAR, UTILITY, TOOL, BACKPACK};
    /** The sections items are added to, hotbar first. */
    @SuppressWarnings("unchecked")
    public static final ComponentType<EntityStore, ? extends InventoryComponent>[] HOTBAR_FIRST =
            new ComponentType[]{HOTBAR, STORAGE, BACKPACK};

    static {
        Universe.get().addPlayerSetup(holder -> {
            holder.addComponent(STORAGE, new Storage());
            holder.addComponent(ARMOR, new Armor());
            holder.addComponent(HOTBAR, new Hotbar());
            holder.addComponent(UTILITY, new Utility());
            holder.addComponent(TOOL, new Tool());
            holder.addComponent(BACKPACK, new Backpack());
        });
    }

    private SimpleItemContainer inventory;

    protected InventoryComponent(int capacity) {
        this.inventory = new SimpleItemContainer((short) capacity);
    }

    public ItemContainer getInventory() { return inventory; }

    /** The entity's sections among {@code sections}, in that order, seen as one container. */
    public static CombinedItemContainer getCombined(ComponentAccessor<EntityStore> accessor, Ref<EntityStore> ref,
                                                    ComponentType<EntityStore, ? extends InventoryComponent>[] sections) {
        List<ItemContainer> parts = new ArrayList<>();
        for (ComponentType<EntityStore, ? extends InventoryComponent> section : sections) {
            InventoryComponent component = accessor.getComponent(ref, section);
            if (component != null) parts.add(component.getInventory());
        }
        return new CombinedItemContainer(parts);
    }

    @Override
    public InventoryComponent clone() {
        try {
            InventoryComponent copy = (InventoryComponent) super.clone();
            copy.inventory = inventory.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public static class Storage extends InventoryComponent {
        public Storage() { super(36); }

        public static ComponentType<EntityStore, Storage> getComponentType() { return STORAGE; }
    }

    public static class Armor extends InventoryComponent {
        public Armor() { super(4); }

        public static ComponentType<EntityStore, Armor> getComponentType() { return ARMOR; }
    }

    public static class Hotbar extends InventoryComponent {
        public Hotbar() { super(9); }

        public static ComponentType<EntityStore, Hotbar> getComponentType() { return HOTBAR; }
    }

    public static class Utility extends InventoryComponent {
        public Utility() { super(4); }

        public static ComponentType<EntityStore, Utility> getComponentType() { return UTILITY; }
    }

    public static class Tool extends InventoryComponent {
        public Tool() { super(1); }

        public static ComponentType<EntityStore, Tool> getComponentType() { return TOOL; }
    }

    public static class Backpack extends InventoryComponent {
        public Backpack() { super(0); }

        public static ComponentType<EntityStore, Backpack> getComponentType() { return BACKPACK; }
    }
}
