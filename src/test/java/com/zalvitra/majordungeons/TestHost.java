package com.zalvitra.majordungeons;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import stubhost.ExampleHost;
import stubhost.StandInServer;

/**
 * Boots the plugin once per test JVM the way the example host does (the plugin's own pack plus the
 * test pack), with one world "default" and one connected player. Each test class runs in its own
 * JVM (surefire reuseForks=false), since the framework refuses a second init.
 */
final class TestHost {
    static final Path TEST_PACK = Path.of("src/test/resources/testpack");
    static MajorDungeons plugin;
    static Path dataDirectory;
    static World world;
    static PlayerRef player;
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static ExampleHost host;

    private TestHost() {}

    static void boot() throws Exception {
        boot(Files.createTempDirectory("md-data"));
    }

    static void boot(Path data) throws Exception {
        if (plugin != null) return;
        dataDirectory = data;
        plugin = (MajorDungeons) StandInServer.startPlugin(Path.of("src/main/resources"), data, List.of(TEST_PACK));
        world = Universe.get().addWorld("default");
        player = Universe.get().connectPlayer("Tester", UUID.randomUUID(), world);
        host = new ExampleHost(new PrintStream(printed, true, StandardCharsets.UTF_8), player);
        tick(1);
    }

    static void tick(int count) {
        for (int i = 0; i < count; i++) StandInServer.tick();
    }

    /** Runs a command line as the player typed it, then lets one tick pass; returns what the player was told. */
    static List<String> type(String line) {
        player.drainMessages();
        var ref = player.getReference();
        CommandManager.get().handle(ref.getStore().getComponent(ref, Player.getComponentType()), line);
        tick(1);
        return player.drainMessages().stream().map(Message::toPlainText).toList();
    }

    /** Runs lines as the example start does (host lines or typed commands), a tick after each; returns what it printed. */
    static List<String> run(String... lines) {
        printed.reset();
        for (String line : lines) host.run(line);
        return printed.toString(StandardCharsets.UTF_8).lines().toList();
    }

    /** Moves the player to the named world (made when absent) and lets a tick pass. */
    static World enter(String worldName) {
        World target = StandInServer.moveTo(player, worldName);
        tick(1);
        return target;
    }

    /** The connected player of that name. */
    static PlayerRef playerRef(String name) {
        return Universe.get().getPlayers().stream().filter(p -> p.getUsername().equals(name)).findFirst().orElseThrow();
    }

    static String dungeonWorldName() {
        return "instance-Test_Dungeon-" + UUID.randomUUID();
    }
}
