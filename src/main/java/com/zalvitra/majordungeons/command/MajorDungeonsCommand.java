/*
 * Registers the root command "majordungeons", with the alias "md". It groups the config, modifier
 * and debug subcommand trees beneath it.
 */
package com.zalvitra.majordungeons.command;

import com.evvoria.dungeonframework.features.instance.command.ModifiersCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;

public final class MajorDungeonsCommand extends AbstractCommandCollection {

    public MajorDungeonsCommand() {
        super("majordungeons", "Major Dungeons commands");
        this.addAliases("md");
        this.addSubCommand(new ConfigCommand());
        this.addSubCommand(new ModifiersCommand());
        this.addSubCommand(new DebugCommand());
    }
}
