// Part of the stand-in for the game server API: a death config a world can change.
package com.hypixel.hytale.server.core.asset.type.gameplay;

import com.hypixel.hytale.server.core.asset.type.gameplay.respawn.RespawnController;

public class MutableDeathConfig extends DeathConfig {
    public MutableDeathConfig(DeathConfig source) {
        this.respawnController = source.getRespawnController();
        this.itemsLossMode = source.getItemsLossMode();
        this.itemsAmountLossPercentage = source.getItemsAmountLossPercentage();
        this.itemsDurabilityLossPercentage = source.getItemsDurabilityLossPercentage();
    }

    public void setRespawnController(RespawnController respawnController) { this.respawnController = respawnController; }
    public void setItemsLossMode(ItemsLossMode itemsLossMode) { this.itemsLossMode = itemsLossMode; }
    public void setItemsAmountLossPercentage(double percentage) { this.itemsAmountLossPercentage = percentage; }
    public void setItemsDurabilityLossPercentage(double percentage) { this.itemsDurabilityLossPercentage = percentage; }
}
