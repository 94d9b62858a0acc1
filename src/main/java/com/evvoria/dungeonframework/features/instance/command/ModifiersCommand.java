/*
 * Registers a "modifiers" command group with three admin subcommands over the dungeon modifiers
 * service: one sets the mode of the world the command runs in, one reports that world's mode, and
 * one queues a mode for the next world spawned for a given instance id. Both setters accept
 * "Default" in any letter case, even when the instance defines no modes. Any other mode must be
 * declared by the instance entry. After a live mode change, the command reruns the mob health and
 * drop sweeps and re-applies death overrides and the PvP flag on the running world.
 */
package com.evvoria.dungeonframework.features.instance.command;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.features.instance.InstanceUtil;
import com.evvoria.dungeonframework.features.instance.death.DeathOverrideService;
import com.evvoria.dungeonframework.features.instance.mob.MobScalingService;
import com.evvoria.dungeonframework.features.instance.modifiers.DungeonModifiersService;
import com.evvoria.dungeonframework.features.instance.modifiers.InstanceModifierEntry;
import com.evvoria.dungeonframework.features.instance.modifiers.InstanceModifiers;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractWorldCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public final class ModifiersCommand extends AbstractCommandCollection {

   /**
    * Compared case-insensitively, so "default" or "DEFAULT" pass the existence check in both
    * setters.
    */
   private static final String DEFAULT_MODE = "Default";

   public ModifiersCommand() {
      super("modifiers", "Major Dungeons instance modifiers admin and testing commands");
      this.addSubCommand(new ModeCommand());
      this.addSubCommand(new ModeGetCommand());
      this.addSubCommand(new PreModeCommand());
   }

   /**
    * Changes the current world's mode. The mode is stored with the service first. Only after that
    * are the sweeps queued and the active modifiers read, so each follow-up step comes after the
    * mode is stored.
    */
   private static final class ModeCommand extends AbstractWorldCommand {
      @Nonnull
      private final RequiredArg<String> modeArg;

      ModeCommand() {
         super("mode", "Set the active mode for the current instance world");
         this.modeArg = withRequiredArg("name", "Mode name to apply (Default, Hardcore, etc)", ArgTypes.STRING);
      }

      @Override
      protected void execute(@Nonnull CommandContext context, @Nonnull World world, @Nonnull Store<EntityStore> store) {
         String mode = this.modeArg.get(context);

         DungeonModifiersService svc = DungeonFramework.get().getDungeonModifiersService();
         if (svc == null) {
            context.sendMessage(Message.raw("Instance modifiers service not initialized"));
            return;
         }

         String instanceId = InstanceUtil.getDungeonId(world);
         if (instanceId == null) {
            context.sendMessage(Message.raw("Not currently in an instance world"));
            return;
         }

         InstanceModifierEntry entry = svc.getEntry(instanceId);
         // With no entry for the instance, only Default is accepted; for example, "Hardcore" on an
         // untracked instance is rejected here.
         boolean modeExists = DEFAULT_MODE.equalsIgnoreCase(mode)
               || (entry != null && entry.hasMode(mode));
         if (!modeExists) {
            context.sendMessage(Message.raw("Mode '" + mode + "' does not exist for instance '" + instanceId + "'"));
            return;
         }

         svc.setWorldMode(world.getName(), mode);

         // The two sweeps are handed to world.execute rather than run inline, so they run as a
         // task on the world instead of inside this command's call.
         world.execute(() -> {
            MobScalingService.sweepWorldHealth(world);
            MobScalingService.sweepWorldDropLists(world);
         });

         InstanceModifiers active = svc.getActiveModifiers(world.getName(), instanceId);
         if (active != null) {
            // Death overrides and PvP are applied only when the mode supplies them, so a mode
            // without them leaves the world's current death config and PvP setting as they were.
            if (active.getDeathOverrides() != null) {
               DeathOverrideService.apply(world, active.getDeathOverrides());
            }
            Boolean pvp = active.getIsPvpEnabled();
            if (pvp != null) {
               world.getWorldConfig().setPvpEnabled(pvp);
            }
         }

         // The reply echoes the mode as typed; for example, "hardcore" stays lower case even
         // though it matched a mode check.
         context.sendMessage(Message.raw("Mode for " + world.getName() + " set to " + mode));
      }
   }

   /**
    * Queues a mode by instance id rather than by world, so it works from any world the issuing
    * player is in. Unlike the mode command, it rejects any instance the service does not track,
    * even for Default.
    */
   private static final class PreModeCommand extends AbstractPlayerCommand {
      @Nonnull
      private final RequiredArg<String> instanceArg;
      @Nonnull
      private final RequiredArg<String> modeArg;

      PreModeCommand() {
         super("premode", "Queue a mode to apply to the next instance world spawned for the given instance id");
         this.instanceArg = withRequiredArg("instance", "Instance id (folder name under Server/Instances)", ArgTypes.STRING);
         this.modeArg = withRequiredArg("name", "Mode name to apply on next entry (Default clears, Hardcore, etc)", ArgTypes.STRING);
      }

      @Override
      protected void execute(
         @Nonnull CommandContext context,
         @Nonnull Store<EntityStore> store,
         @Nonnull Ref<EntityStore> ref,
         @Nonnull PlayerRef playerRef,
         @Nonnull World world
      ) {
         String instanceId = this.instanceArg.get(context);
         String mode = this.modeArg.get(context);

         DungeonModifiersService svc = DungeonFramework.get().getDungeonModifiersService();
         if (svc == null) {
            context.sendMessage(Message.raw("Instance modifiers service not initialized"));
            return;
         }

         InstanceModifierEntry entry = svc.getEntry(instanceId);
         if (entry == null) {
            context.sendMessage(Message.raw("Instance '" + instanceId + "' is not tracked by the framework"));
            return;
         }

         boolean modeExists = DEFAULT_MODE.equalsIgnoreCase(mode) || entry.hasMode(mode);
         if (!modeExists) {
            context.sendMessage(Message.raw("Mode '" + mode + "' does not exist for instance '" + instanceId + "'"));
            return;
         }

         // Default is passed to the service like any other mode; the reply reports it as clearing
         // the queued mode.
         svc.setPendingMode(instanceId, mode);
         if (DEFAULT_MODE.equalsIgnoreCase(mode)) {
            context.sendMessage(Message.raw("Cleared pending mode for instance '" + instanceId + "'"));
         } else {
            context.sendMessage(Message.raw("Pending mode for next '" + instanceId + "' entry set to " + mode));
         }
      }
   }

   /**
    * Reads the stored mode for the current world by name, without checking whether that world is
    * an instance, and prints whatever the service returns.
    */
   private static final class ModeGetCommand extends AbstractWorldCommand {
      ModeGetCommand() {
         super("mode-get", "Show the active mode for the current instance world");
      }

      @Override
      protected void execute(@Nonnull CommandContext context, @Nonnull World world, @Nonnull Store<EntityStore> store) {
         DungeonModifiersService svc = DungeonFramework.get().getDungeonModifiersService();
         if (svc == null) {
            context.sendMessage(Message.raw("Instance modifiers service not initialized"));
            return;
         }
         String mode = svc.getWorldMode(world.getName());
         context.sendMessage(Message.raw("Active mode for " + world.getName() + " is " + mode));
      }
   }
}
