// Part of the stand-in for the game server API: boots the stand-in server and loads a plugin the way the server does.
package stubhost;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

public final class StandInServer {
    public static final float TICK_SECONDS = 1f / 30f;

    private StandInServer() {
    }

    /** The host's modules and asset types, initialised before any plugin (they register components, systems and stores). */
    private static final List<String> HOST_CLASSES = List.of(
            "com.hypixel.hytale.server.core.modules.entity.EntityModule",
            "com.hypixel.hytale.server.core.modules.entity.damage.DamageModule",
            "com.hypixel.hytale.server.npc.NPCPlugin",
            "com.hypixel.hytale.server.core.modules.interaction.InteractionModule",
            "com.hypixel.hytale.server.core.modules.item.ItemModule",
            "com.hypixel.hytale.builtin.adventure.objectives.ObjectivePlugin",
            "com.hypixel.hytale.server.core.modules.block.BlockModule",
            "com.hypixel.hytale.builtin.blockspawner.BlockSpawnerPlugin",
            "com.hypixel.hytale.builtin.portals.PortalsPlugin",
            "com.hypixel.hytale.server.core.modules.time.TimeModule",
            "com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap",
            "com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent",
            "com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager",
            "com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent",
            "com.hypixel.hytale.server.core.modules.physics.component.PhysicsValues",
            "com.hypixel.hytale.server.core.modules.physics.component.Velocity",
            "com.hypixel.hytale.server.core.modules.entity.teleport.Teleport",
            "com.hypixel.hytale.builtin.mounts.NPCMountComponent",
            "com.hypixel.hytale.server.spawning.beacons.LegacySpawnBeaconEntity",
            "com.hypixel.hytale.server.spawning.beacons.BeaconSpawnConfig",
            "com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction",
            "com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction",
            "com.hypixel.hytale.server.core.asset.type.gameplay.GameplayConfig",
            "com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent",
            "com.hypixel.hytale.server.core.modules.entity.damage.DamageCause",
            "com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect",
            "com.hypixel.hytale.server.core.entity.entities.player.movement.MovementConfig",
            "com.hypixel.hytale.server.npc.role.RoleAsset",
            "com.hypixel.hytale.server.core.asset.type.item.config.Item",
            "com.hypixel.hytale.server.core.asset.type.item.config.ItemDropList",
            "com.hypixel.hytale.builtin.adventure.objectives.config.ObjectiveAsset",
            "com.hypixel.hytale.builtin.adventure.shop.barter.BarterShopAsset",
            "com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType",
            "com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes",
            "com.hypixel.hytale.server.core.asset.type.blockset.config.BlockSet",
            "com.hypixel.hytale.server.core.asset.type.portalworld.PortalType",
            "com.hypixel.hytale.builtin.blockspawner.BlockSpawnerTable");

    /** Initialises the host modules; later calls do nothing. */
    public static synchronized void boot() {
        for (String name : HOST_CLASSES) {
            try {
                Class.forName(name, true, StandInServer.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Host class missing: " + name, e);
            }
        }
    }

    /**
     * Loads the plugin whose manifest.json lies in {@code pluginPack}: constructs its main class with
     * a JavaPluginInit, runs setup(), loads the asset packs (the plugin's own first) and their
     * language files, then runs start().
     */
    public static JavaPlugin startPlugin(Path pluginPack, Path dataDirectory, List<Path> extraPacks) throws Exception {
        boot();
        PluginManifest manifest = PluginManifest.read(pluginPack.resolve("manifest.json"));
        Files.createDirectories(dataDirectory);
        JavaPlugin plugin = (JavaPlugin) Class.forName(manifest.getMain())
                .getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(manifest, dataDirectory));
        plugin.hostSetup();
        AssetModule.get().addPack(pluginPack);
        for (Path pack : extraPacks) AssetModule.get().addPack(pack);
        AssetModule.get().loadAllAssets();
        loadLanguages(pluginPack);
        for (Path pack : extraPacks) loadLanguages(pack);
        plugin.hostStart();
        return plugin;
    }

    private static long nextTickNanos;
    private static boolean realTime = true;

    /**
     * Whether ticks keep to 30 a second of wall time, as a server runs (the default; the plugin times some work by the
     * wall clock). A test that needs long spans of game time turns it off.
     */
    public static void setRealTime(boolean keepToWallTime) {
        realTime = keepToWallTime;
    }

    /** Advances every world one tick ({@value #TICK_SECONDS} s). */
    public static void tick() {
        for (long wait; realTime && (wait = nextTickNanos - System.nanoTime()) > 0; ) LockSupport.parkNanos(wait);
        nextTickNanos = System.nanoTime() + (long) (TICK_SECONDS * 1e9);
        for (World world : Universe.get().getWorlds().values()) world.tick(TICK_SECONDS);
    }

    /** Moves the player to the world of that name, made when absent (the add, drain and ready events as on a server). */
    public static World moveTo(PlayerRef player, String worldName) {
        World target = Universe.get().getWorld(worldName);
        if (target == null) target = Universe.get().addWorld(worldName);
        Universe.get().movePlayer(player, target, false);
        return target;
    }

    /** Reads the translations of every Server/Languages/**&#47;*.lang of a pack: lines "key = text", '#' starts a comment. */
    private static void loadLanguages(Path pack) throws IOException {
        Path languages = pack.resolve("Server/Languages");
        if (!Files.isDirectory(languages)) return;
        try (Stream<Path> files = Files.walk(languages)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".lang")).toList()) {
                Map<String, String> translations = new HashMap<>();
                for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    int eq = line.indexOf('=');
                    if (line.isBlank() || line.trim().startsWith("#") || eq < 0) continue;
                    translations.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
                Message.addTranslations(translations);
            }
        }
    }
}
