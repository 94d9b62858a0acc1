// Part of the stand-in for the game server API: the player component of a player's entity.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.player.data.PlayerConfigData;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;

import org.joml.Vector3d;

public class Player implements Component<EntityStore>, CommandSender {
    private static final ComponentType<EntityStore, Player> TYPE =
            EntityStore.REGISTRY.registerComponent(Player.class, "Player", null, null);
    private final PlayerRef playerRef;
    private final PlayerConfigData playerConfigData = new PlayerConfigData();
    private final HudManager hudManager = new HudManager();
    private final PageManager pageManager;
    private GameMode gameMode = GameMode.Adventure;
    private World world;
    private int mountEntityId;
    private boolean waitingForClientReady;

    public Player(PlayerRef playerRef) {
        this.playerRef = playerRef;
        this.pageManager = new PageManager(playerRef);
    }

    public static ComponentType<EntityStore, Player> getComponentType() { return TYPE; }

    public PlayerRef getPlayerRef() { return playerRef; }
    public Ref<EntityStore> getReference() { return playerRef.getReference(); }
    public World getWorld() { return world; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }
    public PlayerConfigData getPlayerConfigData() { return playerConfigData; }
    public HudManager getHudManager() { return hudManager; }
    public PageManager getPageManager() { return pageManager; }
    public boolean isWaitingForClientReady() { return waitingForClientReady; }
    /** The NetworkId id of the entity the player rides, 0 when none. */
    public int getMountEntityId() { return mountEntityId; }
    public void setMountEntityId(int mountEntityId) { this.mountEntityId = mountEntityId; }

    /** Host: the world the player is in, and whether their client has yet to report ready there. */
    public void setWorld(World world, boolean waitingForClientReady) {
        this.world = world;
        this.waitingForClientReady = waitingForClientReady;
    }

    /** Adds the stack to the player's inventory, hotbar first. */
    public static ItemStackTransaction giveItem(ItemStack stack, Ref<EntityStore> ref, CommandBuffer<EntityStore> commandBuffer) {
        return InventoryComponent.getCombined(commandBuffer, ref, InventoryComponent.HOTBAR_FIRST).addItemStack(stack);
    }

    /** Tells the player they picked up {@code stack} (from {@code position}, when known). */
    public static void notifyPickupItem(Ref<EntityStore> ref, ItemStack stack, Vector3d position, ComponentAccessor<EntityStore> accessor) {
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null) {
            NotificationUtil.sendNotification(playerRef.getPacketHandler(), Message.translation(stack.getItem().getTranslationKey()), null, stack.toPacket());
        }
    }

    @Override
    public void sendMessage(Message message) { playerRef.sendMessage(message); }

    @Override
    public Player clone() { return this; }
}
