/*
 * Writes a mode's death overrides into a world's own mutable death config. On first use it creates
 * that per-world copy from the world's effective death config. Only the fields that the overrides
 * set are written, so repeated calls layer onto the same override object and leave unset fields as
 * they were. Respawn controller names and item-loss mode names are translated to engine values,
 * and unknown values are logged and skipped.
 */
package com.evvoria.dungeonframework.features.instance.death;

import com.evvoria.dungeonframework.features.instance.modifiers.DeathOverrides;
import com.hypixel.hytale.builtin.instances.config.ExitInstance;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.type.gameplay.DeathConfig;
import com.hypixel.hytale.server.core.asset.type.gameplay.MutableDeathConfig;
import com.hypixel.hytale.server.core.asset.type.gameplay.respawn.HomeOrSpawnPoint;
import com.hypixel.hytale.server.core.asset.type.gameplay.respawn.RespawnController;
import com.hypixel.hytale.server.core.asset.type.gameplay.respawn.WorldSpawnPoint;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;

import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class DeathOverrideService {

   @Nonnull
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

   /**
    * A custom item-loss mode with no engine value. Here it turns vanilla loss off, and the
    * on-death item drop system acts on it.
    */
   public static final String CONSUME_ITEMS_MODE = "CONSUME";

   /**
    * A single shared ExitInstance controller, used by every world that selects it.
    */
   private static final ExitInstance EXIT_INSTANCE = new ExitInstance();

   private DeathOverrideService() {
   }

   public static void apply(@Nonnull World world, @Nonnull DeathOverrides overrides) {
      MutableDeathConfig deathConfig = ensureWorldOverride(world);

      if (overrides.getRespawnController() != null) {
         RespawnController controller = resolveRespawnController(overrides.getRespawnController());
         if (controller != null) {
            deathConfig.setRespawnController(controller);
         }
      }

      if (overrides.getItemsLossMode() != null) {
         // Item-loss names match in any case: "consume" becomes CONSUME and "all" becomes ALL. A
         // value such as "Partial" fails valueOf and leaves the current mode untouched.
         String raw = overrides.getItemsLossMode().toUpperCase();
         if (CONSUME_ITEMS_MODE.equals(raw)) {
            // CONSUME is not a vanilla mode, so vanilla item loss is disabled
            deathConfig.setItemsLossMode(DeathConfig.ItemsLossMode.NONE);
         } else {
            try {
               deathConfig.setItemsLossMode(DeathConfig.ItemsLossMode.valueOf(raw));
            } catch (IllegalArgumentException e) {
               LOGGER.at(Level.WARNING).log("Unknown ItemsLossMode value '%s', allowed are NONE, ALL, CONFIGURED, CONSUME", overrides.getItemsLossMode());
            }
         }
      }

      if (overrides.getItemsAmountLossPercentage() != null) {
         deathConfig.setItemsAmountLossPercentage(overrides.getItemsAmountLossPercentage());
      }
      if (overrides.getItemsDurabilityLossPercentage() != null) {
         deathConfig.setItemsDurabilityLossPercentage(overrides.getItemsDurabilityLossPercentage());
      }
   }

   @Nonnull
   private static MutableDeathConfig ensureWorldOverride(@Nonnull World world) {
      // An existing override is reused as it is. Otherwise the current death config is copied,
      // installed as the override, and the world config is marked changed.
      WorldConfig worldConfig = world.getWorldConfig();
      MutableDeathConfig override = worldConfig.getDeathConfigOverride();
      if (override != null) {
         return override;
      }
      override = new MutableDeathConfig(world.getDeathConfig());
      worldConfig.setDeathConfigOverride(override);
      worldConfig.markChanged();
      return override;
   }

   @Nullable
   private static RespawnController resolveRespawnController(@Nonnull String name) {
      RespawnController result;
      // Names are matched exactly, so "worldspawnpoint" is unknown and yields null, which makes
      // apply keep the current controller.
      switch (name) {
         case "HomeOrSpawnPoint":
            result = HomeOrSpawnPoint.INSTANCE;
            break;
         case "WorldSpawnPoint":
            result = WorldSpawnPoint.INSTANCE;
            break;
         case "ExitInstance":
            result = EXIT_INSTANCE;
            break;
         default:
            LOGGER.at(Level.WARNING).log(
               "Unknown RespawnController '%s', allowed are HomeOrSpawnPoint, WorldSpawnPoint, ExitInstance",
               name
            );
            result = null;
            break;
      }
      return result;
   }
}
