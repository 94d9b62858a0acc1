/*
 * Applies item loss to players who leave a dungeon instance world, using the item-loss settings
 * from that instance's active death overrides. registerForWorld binds a listener to one world's
 * name. Each drain event then passes a series of guards before applyLoss clears or trims inventory
 * sections. The world name is captured at registration, so lookups use the source world rather
 * than the player's destination.
 */
package com.evvoria.dungeonframework.events;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.features.instance.DungeonFrameworkInstanceConfigAsset;
import com.evvoria.dungeonframework.features.instance.InstanceUtil;
import com.evvoria.dungeonframework.features.instance.modifiers.DeathOverrides;
import com.evvoria.dungeonframework.features.instance.modifiers.DungeonModifiersService;
import com.evvoria.dungeonframework.features.instance.modifiers.InstanceModifiers;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.event.EventRegistry;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.DrainPlayerFromWorldEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public final class DrainPlayerFromWorldListener {

    private DrainPlayerFromWorldListener() {}

    public static void registerForWorld(@Nonnull EventRegistry events,
                                        @Nonnull World world) {
        String sourceWorldName = world.getName();
        events.register(
                DrainPlayerFromWorldEvent.class,
                sourceWorldName,
                event -> onDrain(sourceWorldName, event)
        );
    }

    private static void onDrain(@Nonnull String sourceWorldName,
                                @Nonnull DrainPlayerFromWorldEvent event) {
        // Removals flagged as exceptional cause no loss.
        if (event.isRemovalExceptional()) return;

        String instanceId = InstanceUtil.parseInstanceId(sourceWorldName);
        if (instanceId == null) return;

        Holder<EntityStore> holder = event.getHolder();
        Player player = holder.getComponent(Player.getComponentType());
        if (player == null) return;

        // Players in Creative mode keep their items.
        if (player.getGameMode() == GameMode.Creative) return;

        DungeonModifiersService svc =
                DungeonFramework.get().getDungeonModifiersService();
        if (svc == null) return;

        if (DungeonFrameworkInstanceConfigAsset.getAssetMap().getAsset(instanceId) == null) {
            return;
        }

        InstanceModifiers active = svc.getActiveModifiers(sourceWorldName, instanceId);
        if (active == null) return;

        DeathOverrides overrides = active.getDeathOverrides();
        if (overrides == null) return;

        String lossMode = overrides.getItemsLossMode();
        if (lossMode == null) return;

        // The mode is upper-cased, so config values match regardless of case; for example
        // "configured" takes the CONFIGURED branch.
        applyLoss(holder, lossMode.toUpperCase(), overrides);
    }

    private static void applyLoss(@Nonnull Holder<EntityStore> holder,
                                  @Nonnull String mode,
                                  @Nonnull DeathOverrides overrides) {
        // CONSUME and ALL both clear every inventory section. NONE and any unrecognised mode leave
        // the inventory as it is.
        switch (mode) {
            case "CONSUME":
            case "ALL":
                dropAll(holder);
                break;
            case "CONFIGURED": {
                Double pct = overrides.getItemsAmountLossPercentage();
                // A missing, zero or negative percentage means no loss. Values above 100 are
                // capped, so 150 becomes a ratio of 1.0 and removes whole stacks.
                if (pct == null || pct <= 0.0) return;
                loseShare(holder, Math.min(pct, 100.0) / 100.0);
                break;
            }
            case "NONE":
            default:
                break;
        }
    }

    /**
     * Walks every slot of each present inventory section and trims only the stacks whose item
     * drops on death. All other items are kept whole.
     */
    private static void loseShare(@Nonnull Holder<EntityStore> holder, double ratio) {
        for (ComponentType<EntityStore, ? extends InventoryComponent> sectionType :
                InventoryComponent.EVERYTHING) {
            InventoryComponent section = holder.getComponent(sectionType);
            if (section == null) continue;
            ItemContainer container = section.getInventory();
            for (short slot = 0; slot < container.getCapacity(); slot++) {
                ItemStack stack = container.getItemStack(slot);
                if (ItemStack.isEmpty(stack) || !stack.getItem().dropsOnDeath()) continue;
                // Rounds down but always loses at least one item per stack. A quantity of 5 at
                // ratio 0.25 gives floor(1.25)=1 lost and 4 kept. A quantity of 1 at ratio 0.1
                // gives 0, which is raised to 1, so the slot is emptied.
                int lose = Math.max(1, (int) Math.floor(stack.getQuantity() * ratio));
                int keep = stack.getQuantity() - lose;
                if (keep > 0) {
                    container.replaceItemStackInSlot(slot, stack, stack.withQuantity(keep));
                } else {
                    container.removeItemStackFromSlot(slot);
                }
            }
        }
    }

    /**
     * Unlike loseShare, this clears whole sections without checking whether items drop on death.
     */
    private static void dropAll(@Nonnull Holder<EntityStore> holder) {
        for (ComponentType<EntityStore, ? extends InventoryComponent> sectionType :
                InventoryComponent.EVERYTHING) {
            InventoryComponent section = holder.getComponent(sectionType);
            if (section == null) continue;
            section.getInventory().clear();
        }
    }
}
