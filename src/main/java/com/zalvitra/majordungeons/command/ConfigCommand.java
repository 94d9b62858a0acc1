/*
 * Defines a player command named "config". Its execute fetches the Player component for the
 * calling entity and opens a new DungeonFrameworkConfigPage, bound to that player's PlayerRef,
 * through the player's page manager.
 */
package com.zalvitra.majordungeons.command;

import com.evvoria.dungeonframework.ui.DungeonFrameworkConfigPage;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * /md config: opens the framework config page for the player who typed it.
 */
public final class ConfigCommand extends AbstractPlayerCommand {

    public ConfigCommand() {
        // Passes the command name and the description shown for it.
        super("config", "Open the Major Dungeons config page");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        Player player = store.getComponent(ref, Player.getComponentType());
        // An entity without a Player component gets no page and no message.
        if (player == null) return;
        player.getPageManager().openCustomPage(ref, store, new DungeonFrameworkConfigPage(playerRef));
    }
}
