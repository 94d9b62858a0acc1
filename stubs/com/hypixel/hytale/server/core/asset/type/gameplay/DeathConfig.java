// Part of the stand-in for the game server API: what happens when a player dies (respawn and item loss).
package com.hypixel.hytale.server.core.asset.type.gameplay;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.server.core.asset.type.gameplay.respawn.HomeOrSpawnPoint;
import com.hypixel.hytale.server.core.asset.type.gameplay.respawn.RespawnController;

public class DeathConfig {
    public static final BuilderCodec<DeathConfig> CODEC = BuilderCodec.builder(DeathConfig.class, DeathConfig::new)
            .append(new KeyedCodec<>("RespawnController", RespawnController.CODEC, true),
                    (c, v) -> { if (v != null) c.respawnController = v; }, c -> c.respawnController).add()
            .append(new KeyedCodec<>("ItemsLossMode", new EnumCodec<>(ItemsLossMode.class), true),
                    (c, v) -> { if (v != null) c.itemsLossMode = v; }, c -> c.itemsLossMode).add()
            .append(new KeyedCodec<>("ItemsAmountLossPercentage", Codec.DOUBLE, true),
                    (c, v) -> { if (v != null) c.itemsAmountLossPercentage = v; }, c -> c.itemsAmountLossPercentage).add()
            .append(new KeyedCodec<>("ItemsDurabilityLossPercentage", Codec.DOUBLE, true),
                    (c, v) -> { if (v != null) c.itemsDurabilityLossPercentage = v; }, c -> c.itemsDurabilityLossPercentage).add()
            .build();

    public enum ItemsLossMode { NONE, ALL, CONFIGURED }

    protected RespawnController respawnController = HomeOrSpawnPoint.INSTANCE;
    protected ItemsLossMode itemsLossMode = ItemsLossMode.NONE;
    protected double itemsAmountLossPercentage = 10.0;
    protected double itemsDurabilityLossPercentage = 10.0;

    public DeathConfig() {
    }

    public RespawnController getRespawnController() { return respawnController; }
    public ItemsLossMode getItemsLossMode() { return itemsLossMode; }
    public double getItemsAmountLossPercentage() { return itemsAmountLossPercentage; }
    public double getItemsDurabilityLossPercentage() { return itemsDurabilityLossPercentage; }
}
