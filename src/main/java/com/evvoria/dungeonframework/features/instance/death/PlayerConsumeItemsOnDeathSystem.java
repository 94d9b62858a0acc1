/*
 * Runs when the death component is added to a player in a dungeon instance world whose active
 * death overrides use the custom CONSUME loss mode. The checks go from the player outward: a
 * non-creative player, a dungeon world, the modifiers service, active modifiers, death overrides,
 * and finally the loss mode. The handler returns at the first check that fails.
 * DeathOverrideService turns vanilla item loss to NONE for this mode, so the vanilla loss and this
 * drop do not both run.
 */
package com.evvoria.dungeonframework.features.instance.death;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.features.instance.InstanceUtil;
import com.evvoria.dungeonframework.features.instance.modifiers.DeathOverrides;
import com.evvoria.dungeonframework.features.instance.modifiers.DungeonModifiersService;
import com.evvoria.dungeonframework.features.instance.modifiers.InstanceModifiers;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.packets.interface_.CustomPage;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.RespawnPage;
import com.hypixel.hytale.server.core.inventory.InventoryUtils;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Drops all player inventory items on death when the active instance modifiers
 * set {@code DeathOverrides.ItemsLossMode} to {@code "CONSUME"}, and overrides the
 * items loss status in the respawn page UI to explain the loss.
 */
public final class PlayerConsumeItemsOnDeathSystem extends DeathSystems.OnDeathSystem {

    @Nonnull
    private static final Query<EntityStore> QUERY = Archetype.of(Player.getComponentType());

    /**
     * Ordered after the vanilla PlayerDeathScreen system, so this page update follows that
     * system's handling of the same death.
     */
    @Nonnull
    private static final Set<Dependency<EntityStore>> DEPENDENCIES = Set.of(
            new SystemDependency<>(Order.AFTER, DeathSystems.PlayerDeathScreen.class));

    /**
     * UI selector for the text spans of the respawn page's items-loss status element.
     */
    private static final String ITEMS_LOSS_STATUS_SELECTOR = "#ItemsLossStatus.TextSpans";

    private static final String ITEMS_CONSUMED_TRANSLATION_KEY = "DungeonFramework.instance.death.ItemLossMode.Consume";

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return DEPENDENCIES;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void onComponentAdded(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull DeathComponent component,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // The player is read through the command buffer, and a missing Player component ends the
        // handler.
        Player playerComponent = commandBuffer.getComponent(ref, Player.getComponentType());
        if (playerComponent == null) {
            return;
        }
        // Creative players are skipped, so they keep their items.
        if (playerComponent.getGameMode() == GameMode.Creative) {
            return;
        }

        World world = store.getExternalData().getWorld();
        String instanceId = InstanceUtil.getDungeonId(world);
        if (instanceId == null) {
            return;
        }

        DungeonModifiersService svc = DungeonFramework.get().getDungeonModifiersService();
        if (svc == null) {
            return;
        }
        InstanceModifiers active = svc.getActiveModifiers(world.getName(), instanceId);
        if (active == null) {
            return;
        }
        DeathOverrides overrides = active.getDeathOverrides();
        if (overrides == null) {
            return;
        }
        String lossMode = overrides.getItemsLossMode();
        // equalsIgnoreCase returns false for a null mode, so an unset ItemsLossMode ends here
        // without a separate null check; "consume" in any case matches.
        if (!DeathOverrideService.CONSUME_ITEMS_MODE.equalsIgnoreCase(lossMode)) {
            return;
        }

        InventoryUtils.dropAllItemStacks(ref, store);

        // The page update comes after the drop and happens only when a drop happened.
        overrideRespawnPageItemsLossStatus(playerComponent);
    }
    
    /**
     * Sends one set command that replaces the items-loss text with the translated consume message.
     * The command is wrapped as a CantClose custom page keyed by RespawnPage's class name, with no
     * event bindings.
     */
    private static void overrideRespawnPageItemsLossStatus(@Nonnull Player playerComponent) {
        UICommandBuilder cb = new UICommandBuilder();
        cb.set(ITEMS_LOSS_STATUS_SELECTOR,
                Message.translation(ITEMS_CONSUMED_TRANSLATION_KEY));
        playerComponent.getPageManager().updateLegacyCustomPage(new CustomPage(
            RespawnPage.class.getName(),
            false,
            false,
            CustomPageLifetime.CantClose,
            cb.getCommands(),
            UIEventBuilder.EMPTY_EVENT_BINDING_ARRAY));
    }
}
