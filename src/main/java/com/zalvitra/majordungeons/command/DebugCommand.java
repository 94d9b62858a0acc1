/*
 * Groups debug subcommands under "debug": a moon-phase setter and the block inspector. The moon
 * command moves the world clock to a night in the current game year, on a day picked from the
 * requested phase, and then reports the phase the time resource computes.
 */
package com.zalvitra.majordungeons.command;

import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractWorldCommand;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import javax.annotation.Nonnull;

public final class DebugCommand extends AbstractCommandCollection {

    public DebugCommand() {
        super("debug", "Major Dungeons debug and testing commands");
        this.addSubCommand(new MoonCommand());
        this.addSubCommand(new BlockInspectCommand());
    }

    /**
     * Rewrites the world clock so that the moon phase comes out as the requested index.
     */
    private static final class MoonCommand extends AbstractWorldCommand {

        private static final int MIN_PHASE = 0;
        private static final int MAX_PHASE = 4;

        /**
         * The validator rejects values outside 0..4 before execute runs. execute checks again
         * against the configured phase count.
         */
        private final RequiredArg<Integer> phaseArg = withRequiredArg(
                "phase",
                "Moon phase index, 0 = full moon, 4 = new moon",
                ArgTypes.INTEGER
        ).addValidator(Validators.range(MIN_PHASE, MAX_PHASE));

        MoonCommand() {
            super("moon", "Set the current world's moon phase (0 = full moon) and advance time to night");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull World world, @Nonnull Store<EntityStore> store) {
            int phase = this.phaseArg.get(context);
            WorldTimeResource time = store.getResource(WorldTimeResource.getResourceType());

            // Read the total moon phase count from the world's GameplayConfig.
            int totalPhases = readTotalMoonPhases(world);
            // This check applies the config's count, which may be lower than the validator's limit
            // of 4.
            if (phase < MIN_PHASE || phase >= totalPhases) {
                context.sendMessage(Message.raw(
                        "Phase must be between 0 and " + (totalPhases - 1) + " (got " + phase + ")"));
                return;
            }

            // Target instant: current game year with the day-of-year set to
            // `phase + 1`, at 22:00 UTC.
            LocalDateTime current = LocalDateTime.ofInstant(time.getGameTime(), ZoneOffset.UTC);
            // Day-of-year is phase + 1, so phase 2 becomes day 3 at 22:00:00. The year is kept and
            // the earlier time-of-day is dropped, so the new instant may be earlier than the
            // current one.
            LocalDateTime target = current
                    .withDayOfYear(phase + 1)
                    .withHour(22)
                    .withMinute(0)
                    .withSecond(0)
                    .withNano(0);
            // The phase and hour in the reply below are read back from the time resource after
            // this call, not taken from the argument.
            time.setGameTime(target.toInstant(ZoneOffset.UTC), world, store);

            context.sendMessage(Message.raw(
                    "Moon set to phase " + time.getMoonPhase()
                            + ", time advanced to hour " + time.getCurrentHour() + " (night)"));
        }

        /**
         * Any Throwable while reading the config, not just an exception, yields the default of
         * five phases.
         */
        private static int readTotalMoonPhases(@Nonnull World world) {
            try {
                return world.getGameplayConfig().getWorldConfig().getTotalMoonPhases();
            } catch (Throwable ignored) {
                // Fall back to five phases if the config can't be read.
                return 5;
            }
        }
    }
}
