package com.evvoria.dungeonframework.features.instance.modifiers;

import com.evvoria.dungeonframework.features.instance.DungeonFrameworkInstanceConfigAsset;
import com.evvoria.dungeonframework.features.instance.portallimit.PortalLimits;
import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.gameplay.DeathConfig;
import com.hypixel.hytale.server.core.asset.type.gameplay.GameplayConfig;
import com.hypixel.hytale.server.core.util.BsonUtil;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Owns per-pack instance modifier config files under
 * {@code InstanceModifiers/<Group>_<PackName>.json} in this plugin's data directory,
 * and the runtime state that ties worlds, instances, and pending mode changes.
 */
public final class DungeonModifiersService {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Name of the per-instance config file looked up under a pack's instances directory. */
    private static final String CONFIG_FILENAME = "InstanceConfig.json";

    /** Where normal asset packs keep instance definitions relative to the pack root. */
    private static final String INSTANCES_DIR = "Server/Instances";

    /** Subdirectory inside our own Data dir that holds generated modifier files. */
    private static final String OUTPUT_SUBDIRECTORY = "InstanceModifiers";

    /** The mode seeded for every instance and used when a world has no mode set. */
    private static final String DEFAULT_MODE = "Default";

    /**
     * Subdirectory of {@link #OUTPUT_SUBDIRECTORY} where timestamped copies of the
     * per-pack modifier file are kept before a version-driven reseed rewrites the file.
     */
    private static final String BACKUP_SUBDIRECTORY = "backups";
    /**
     * Second resolution: two backups of the same pack within one second share a name, and the
     * later copy replaces the earlier.
     */
    private static final DateTimeFormatter BACKUP_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final Path ourDataDir;

    // Parsed configs, keyed by "<Group>_<PackName>" (same key used for the output file name)
    private final Map<String, DungeonModifiers> loadedByPack = new ConcurrentHashMap<>();

    // instanceId -> packKey
    private final Map<String, String> instanceToPackKey = new ConcurrentHashMap<>();

    // Active mode per world name; absent means the default mode
    private final Map<String, String> worldMode = new ConcurrentHashMap<>();

    // Queued mode changes, keyed by instanceId
    private final Map<String, String> pendingModeByInstanceId = new ConcurrentHashMap<>();

    // Return block captured for an instance before its world exists.
    // Committed to returnBlockByWorld once the world exists.
    private final Map<String, String> pendingReturnBlockByInstanceId = new ConcurrentHashMap<>();
    /**
     * Committed return block per world name; each value is handed out once by
     * consumeWorldReturnBlock.
     */
    private final Map<String, String> returnBlockByWorld = new ConcurrentHashMap<>();

    // Pending portal-limits override, keyed by world name.
    private final Map<String, PortalLimits> pendingPortalLimitsByWorld = new ConcurrentHashMap<>();

    public DungeonModifiersService(@Nonnull Path ourDataDir) {
        this.ourDataDir = ourDataDir;
    }

    // ===== Query API =====

    @Nullable
    public InstanceModifierEntry getEntry(@Nonnull String instanceId) {
        // Null when the instance was not found by the last regenerateAll or its pack has no loaded
        // config.
        String packKey = instanceToPackKey.get(instanceId);
        if (packKey == null) return null;
        DungeonModifiers cfg = loadedByPack.get(packKey);
        if (cfg == null) return null;
        return cfg.getInstances().get(instanceId);
    }

    @Nullable
    public InstanceModifiers getModifiers(@Nonnull String instanceId, @Nonnull String modeName) {
        InstanceModifierEntry entry = getEntry(instanceId);
        if (entry == null) return null;
        return entry.resolveMode(modeName);
    }

    /** Current active mode for a world, or {@link #DEFAULT_MODE} if unset. */
    @Nonnull
    public String getWorldMode(@Nonnull String worldName) {
        // A world with no stored mode reports the canonical "Default" spelling.
        return worldMode.getOrDefault(worldName, DEFAULT_MODE);
    }

    public void setWorldMode(@Nonnull String worldName, @Nonnull String modeName) {
        // Any casing of the default mode is stored as absence, so worldMode never holds a
        // "Default" value.
        if (DEFAULT_MODE.equalsIgnoreCase(modeName)) {
            worldMode.remove(worldName);
        } else {
            worldMode.put(worldName, modeName);
        }
    }

    /** Queues {@code modeName} for an instance; the default mode clears the queue. */
    public void setPendingMode(@Nonnull String instanceId, @Nonnull String modeName) {
        // The default mode clears the queue, so consumePendingMode then returns null, not
        // "Default".
        if (DEFAULT_MODE.equalsIgnoreCase(modeName)) {
            pendingModeByInstanceId.remove(instanceId);
        } else {
            pendingModeByInstanceId.put(instanceId, modeName);
        }
    }

    /** Returns + clears any queued mode change for {@code instanceId}. */
    @Nullable
    public String consumePendingMode(@Nonnull String instanceId) {
        // Removal makes the queued change one-shot; a second call returns null.
        return pendingModeByInstanceId.remove(instanceId);
    }

    /** Stores or clears the pending return block for an instance. */
    public void setPendingReturnBlock(@Nonnull String instanceId, @Nullable String blockId) {
        // A null block id clears a stale pending value instead of storing null, which the
        // concurrent map would reject.
        if (blockId == null) {
            pendingReturnBlockByInstanceId.remove(instanceId);
        } else {
            pendingReturnBlockByInstanceId.put(instanceId, blockId);
        }
    }

    /**
     * Promotes a pending return block to the committed per-world map.
     */
    public void commitReturnBlock(@Nonnull String instanceId, @Nonnull String worldName) {
        // The pending value is consumed; a commit without a new setPendingReturnBlock changes
        // nothing and keeps any block already committed for that world.
        String blockId = pendingReturnBlockByInstanceId.remove(instanceId);
        if (blockId != null) returnBlockByWorld.put(worldName, blockId);
    }

    /**
     * Returns the committed return block for a world and removes it.
     */
    @Nullable
    public String consumeWorldReturnBlock(@Nonnull String worldName) {
        return returnBlockByWorld.remove(worldName);
    }

    /**
     * Queues a portal-limits override for {@code worldName}. An empty
     * {@link PortalLimits} clears any stale entry instead.
     */
    public void setPendingPortalLimits(@Nonnull String worldName, @Nonnull PortalLimits limits) {
        // An empty override is never stored, so peek and consume return null instead of an empty
        // object.
        if (limits.isEmpty()) {
            pendingPortalLimitsByWorld.remove(worldName);
        } else {
            pendingPortalLimitsByWorld.put(worldName, limits);
        }
    }

    /**
     * Returns the portal-limits override queued for {@code worldName},
     * without removing it. Null if none queued.
     */
    @Nullable
    public PortalLimits peekPendingPortalLimits(@Nonnull String worldName) {
        // Unlike consumePendingPortalLimits, this leaves the entry queued.
        return pendingPortalLimitsByWorld.get(worldName);
    }

    /** Returns + clears the queued portal-limits override for {@code worldName}. */
    @Nullable
    public PortalLimits consumePendingPortalLimits(@Nonnull String worldName) {
        return pendingPortalLimitsByWorld.remove(worldName);
    }

    /**
     * Resolves the modifiers for a world by combining the current per-world
     * mode with the canonical instanceId the world belongs to.
     */
    @Nullable
    public InstanceModifiers getActiveModifiers(@Nonnull String worldName, @Nonnull String instanceId) {
        // The mode comes from the world, while the entry is looked up by the instance id.
        return getModifiers(instanceId, getWorldMode(worldName));
    }

    @Nonnull
    public Map<String, String> getInstanceToPackKey() {
        // A snapshot: edits to it do not touch the index, and later regenerations are not
        // reflected in it.
        return new HashMap<>(instanceToPackKey);
    }

    // ===== Save API =====

    public void saveForPack(@Nonnull String packKey) {
        // Only packs loaded by regenerateAll can be saved; an unknown key does nothing.
        DungeonModifiers cfg = loadedByPack.get(packKey);
        if (cfg == null) return;
        // The path has to match the one used in regenerateForPack, or saves and loads would use
        // different files.
        Path outputPath = ourDataDir.resolve(OUTPUT_SUBDIRECTORY).resolve(packKey + ".json");
        saveQuietly(outputPath, cfg);
    }

    public void saveForInstance(@Nonnull String instanceId) {
        String packKey = instanceToPackKey.get(instanceId);
        // An instance not in the index is ignored without logging.
        if (packKey != null) saveForPack(packKey);
    }

    // ===== Regeneration =====

    /**
     * Walks every asset pack's instances directory for {@code InstanceConfig.json} files and,
     * for any declared instance without a modifier entry in our JSON, creates one
     * with Default + declared modes (seeded from the declared modifiers).
     * Existing entries are kept, except that a version bump reseeds their declared modes.
     */
    public void regenerateAll() {
        // A local, non-concurrent map, used only on this thread during the scan.
        Map<String, PackInstances> groupedByPack = new HashMap<>();

        for (AssetPack pack : AssetModule.get().getAssetPacks()) {
            PluginManifest manifest = pack.getManifest();
            if (manifest == null) continue;

            Path instancesDir = pack.getRoot().resolve(INSTANCES_DIR);
            if (!Files.isDirectory(instancesDir)) continue;

            // Configs are found at any depth, as the instance config store loads them.
            try (Stream<Path> walk = Files.walk(instancesDir)) {
                walk.filter(p -> p.getFileName() != null
                                && p.getFileName().toString().equals(CONFIG_FILENAME))
                    .forEach(configPath -> {
                        // Path is <instanceDir>/InstanceConfig.json; instanceId = parent dir name
                        Path parent = configPath.getParent();
                        if (parent == null) return;
                        // The instance id is the directory name only, so the index holds one pack
                        // per id.
                        String instanceId = parent.getFileName().toString();
                        // Built the same way as in regenerateForPack; both must match because the
                        // key names the output file and keys loadedByPack.
                        String packKey = manifest.getGroup() + "_" + manifest.getName();
                        // Packs with the same group and name share one PackInstances, which keeps
                        // the first manifest seen.
                        groupedByPack.computeIfAbsent(packKey, s -> new PackInstances(manifest))
                            .instanceDirs.put(instanceId, parent);
                    });
            } catch (IOException e) {
                // A walk failure skips the rest of that pack only; instances found before the
                // failure stay grouped, and other packs still run.
                LOGGER.at(Level.WARNING)
                    .log("Failed to walk instances dir for pack %s, %s",
                        manifest.getName(), e.getMessage());
            }
        }

        // Rebuild the instance->pack index
        instanceToPackKey.clear();
        // The index is cleared and rebuilt in place; until it is refilled, concurrent lookups
        // return null.
        groupedByPack.forEach((packKey, packInstances) -> {
            for (String id : packInstances.instanceDirs.keySet()) {
                instanceToPackKey.put(id, packKey);
            }
        });

        // For each pack, load existing config and merge in any new instances
        for (PackInstances info : groupedByPack.values()) {
            // Runs after the index is rebuilt, so the index already covers every pack being
            // regenerated.
            regenerateForPack(info);
        }

        LOGGER.atInfo().log("DungeonModifiers regen, %d pack(s) processed, %d instance(s) tracked",
            groupedByPack.size(), instanceToPackKey.size());
    }

    private void regenerateForPack(@Nonnull PackInstances info) {
        String packKey = info.manifest.getGroup() + "_" + info.manifest.getName();
        Path outputPath = ourDataDir.resolve(OUTPUT_SUBDIRECTORY).resolve(packKey + ".json");
        // Checked before loadOrCreate, so a backup is only taken for a file that was on disk
        // before this run.
        boolean fileExisted = Files.exists(outputPath);

        DungeonModifiers cfg = loadOrCreate(outputPath);
        // An unreadable file is kept as a backup before the fresh entries are written over it.
        boolean unreadable = cfg == null;
        if (unreadable) cfg = new DungeonModifiers();
        // Needed before any put below, since the decoded map may not be an open hash map.
        cfg.ensureMutableInstances();

        boolean changed = false;
        boolean reseededExisting = false;
        for (Map.Entry<String, Path> dirEntry : info.instanceDirs.entrySet()) {
            String instanceId = dirEntry.getKey();

            DungeonFrameworkInstanceConfigAsset declared = DungeonFrameworkInstanceConfigAsset.getAssetMap().getAsset(instanceId);
            // An instance without a registered asset is skipped; its stored entry is neither
            // reseeded nor removed.
            if (declared == null) continue;

            InstanceModifierEntry entry = cfg.getInstances().get(instanceId);
            if (entry == null) {
                // A new entry marks the file as changed but not as reseeded, so adding entries
                // alone never triggers a backup.
                cfg.getInstances().put(instanceId, buildFreshEntry(declared, dirEntry.getValue()));
                changed = true;
                continue;
            }

            // For example, declared 3 over stored 2 reseeds, while declared 2 over stored 2, or a
            // null declared version, keeps the entry.
            if (shouldReseed(declared.getVersion(), entry.getVersion())) {
                // Version bump: make the modes map mutable if needed, then reseed the declared modes.
                if (!(entry.getModes() instanceof HashMap)
                        && !(entry.getModes() instanceof Object2ObjectOpenHashMap)) {
                    entry.setModes(new Object2ObjectOpenHashMap<>(entry.getModes()));
                }
                reseedDeclaredModes(declared, entry);
                // Storing the declared version stops the same version from reseeding again on the
                // next startup.
                entry.setVersion(declared.getVersion());
                changed = true;
                reseededExisting = true;
            }
            // Otherwise the existing entry is kept unchanged.
        }

        // The backup is taken before saveQuietly overwrites the file, and only when an existing
        // entry was reseeded or the file could not be read.
        if ((reseededExisting || (unreadable && changed)) && fileExisted) backupConfig(outputPath, packKey);

        // Cached even when nothing changed, so lookups work without a write.
        loadedByPack.put(packKey, cfg);
        // Only write the file when an entry was added or reseeded.
        if (changed) saveQuietly(outputPath, cfg);
    }

    /**
     * Version-driven regeneration policy: triggers ONLY when the declared config pins a version
     * (non-null) that is strictly greater than the version stored on the entry. A null declared
     * version never reseeds; a null stored version is treated as older.
     */
    private static boolean shouldReseed(@Nullable Integer declaredVersion, @Nullable Integer storedVersion) {
        // A null declared version never reseeds; a null stored version always counts as older.
        if (declaredVersion == null) return false;
        if (storedVersion == null) return true;
        return declaredVersion > storedVersion;
    }

    /**
     * Overwrites every mode the asset declares with a fresh copy of its declared modifiers.
     * Modes the asset does not declare are left untouched.
     */
    private static void reseedDeclaredModes(@Nonnull DungeonFrameworkInstanceConfigAsset declared,
                                            @Nonnull InstanceModifierEntry entry) {
        for (var e : declared.getModes().entrySet()) {
            // User edits to declared modes are replaced; Default and any modes the asset does not
            // declare keep their stored values.
            entry.getModes().put(e.getKey(), withPartyDefault(e.getValue().getModifiers().copy(), declared));
        }
    }

    /**
     * Copies the instance-level party scaling onto a mode that sets none; a mode's own value wins.
     */
    @Nonnull
    private static InstanceModifiers withPartyDefault(@Nonnull InstanceModifiers mods,
                                                      @Nonnull DungeonFrameworkInstanceConfigAsset declared) {
        // The instance-level scaling is copied, so the stored mode does not share that object with
        // the asset.
        if (mods.getPartyScaling() == null && declared.getPartyScaling() != null) {
            mods.setPartyScaling(declared.getPartyScaling().copy());
        }
        return mods;
    }

    /** Builds a brand-new modifier entry: Default + every mode declared by the asset. */
    @Nonnull
    private static InstanceModifierEntry buildFreshEntry(@Nonnull DungeonFrameworkInstanceConfigAsset declared,
                                                         @Nonnull Path instanceDir) {
        InstanceModifierEntry entry = new InstanceModifierEntry();
        // A null declared version stays null on the entry, and shouldReseed then never fires for
        // it.
        entry.setVersion(declared.getVersion());
        Map<String, InstanceModifiers> modes = new Object2ObjectOpenHashMap<>();
        // Built from the instance's own bson; either input may be null when the file or field is
        // absent.
        modes.put(DEFAULT_MODE, withPartyDefault(
            InstanceModifiers.buildDefault(readPvpFromBson(instanceDir), readDeathConfigForInstance(instanceDir)), declared));
        // Declared modes are put after Default, so a declared mode named exactly "Default"
        // replaces the built one.
        for (var e : declared.getModes().entrySet()) {
            modes.put(e.getKey(), withPartyDefault(e.getValue().getModifiers().copy(), declared));
        }
        entry.setModes(modes);
        return entry;
    }

    // ===== IO =====

    /**
     * Copies the per-pack modifier file into a timestamped backup before it is rewritten
     * (only ever called when an existing file is about to be overwritten). Best-effort:
     * a backup failure is logged but never blocks the regeneration itself.
     */
    private void backupConfig(@Nonnull Path configPath, @Nonnull String packKey) {
        try {
            Path backupDir = ourDataDir.resolve(OUTPUT_SUBDIRECTORY).resolve(BACKUP_SUBDIRECTORY);
            if (!Files.exists(backupDir)) Files.createDirectories(backupDir);
            // The name is <packKey>-yyyyMMdd-HHmmss.json inside the backups folder.
            Path backupPath = backupDir.resolve(packKey + "-" + BACKUP_STAMP.format(LocalDateTime.now()) + ".json");
            Files.copy(configPath, backupPath, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.atInfo().log("Backed up %s before it is rewritten, %s", configPath.getFileName(), backupPath.getFileName());
        } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("Failed to back up modifier config %s before it is rewritten, %s", configPath, e.getMessage());
        }
    }

    /** Bundles a PluginManifest with its discovered {instanceId -> instanceDir} pairs. */
    private static final class PackInstances {
        final PluginManifest manifest;
        final Map<String, Path> instanceDirs = new HashMap<>();

        PackInstances(@Nonnull PluginManifest manifest) {
            this.manifest = manifest;
        }
    }

    @Nullable
    private static DungeonModifiers loadOrCreate(@Nonnull Path path) {
        // A missing file or a null decode yields an empty config; a read error is logged and
        // yields null.
        if (!Files.exists(path)) return new DungeonModifiers();
        try {
            DungeonModifiers loaded = RawJsonReader.readSync(path, DungeonModifiers.CODEC, LOGGER);
            return loaded != null ? loaded : new DungeonModifiers();
        } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("Failed to read modifier config %s, starting fresh, %s",
                path, e.getMessage());
            return null;
        }
    }

    private static void saveQuietly(@Nonnull Path path, @Nonnull DungeonModifiers cfg) {
        // Failures are logged and swallowed; callers get no signal that the write did not happen.
        try {
            Path parent = path.getParent();
            if (parent != null && !Files.exists(parent)) Files.createDirectories(parent);
            // loadOrCreate reads this file back with RawJsonReader, so the written document has to
            // stay readable as JSON.
            BsonUtil.writeDocument(path, DungeonModifiers.CODEC.encode(cfg, new ExtraInfo()));
        } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("Failed to write modifier config %s, %s", path, e.getMessage());
        }
    }

    // ===== Base-game reads =====

    /**
     * Reads {@code IsPvpEnabled} from an instance directory's {@code instance.bson} by matching
     * the file's text with a simple regex. Returns null when the file is missing,
     * the field isn't present, or the file can't be read.
     */
    @Nullable
    private static Boolean readPvpFromBson(@Nonnull Path instanceDir) {
        Path bsonPath = instanceDir.resolve("instance.bson");
        if (!Files.exists(bsonPath)) return null;
        try {
            // The file is matched as text; a read failure, including undecodable bytes, lands in
            // the catch and returns null.
            String content = Files.readString(bsonPath);
            Matcher m = Pattern
                .compile("\"IsPvpEnabled\"\\s*:\\s*(true|false)")
                .matcher(content);
            // Only the first match counts; a missing field yields null, not false.
            if (!m.find()) return null;
            return Boolean.parseBoolean(m.group(1));
        } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("Failed to read instance.bson at %s, " +
                "defaulting Default IsPvpEnabled, %s", bsonPath, e.getMessage());
            return null;
        }
    }

    /**
     * Pulls the {@code GameplayConfig} asset id out of {@code instance.bson}.
     * Returns null when the file is missing, the field is absent, or the file can't be read.
     */
    @Nullable
    private static String readGameplayConfigIdFromBson(@Nonnull Path instanceDir) {
        Path bsonPath = instanceDir.resolve("instance.bson");
        if (!Files.exists(bsonPath)) return null;
        try {
            String content = Files.readString(bsonPath);
            // Captures the first quoted value after the key, up to the next double quote.
            Matcher m = Pattern
                .compile("\"GameplayConfig\"\\s*:\\s*\"([^\"]+)\"")
                .matcher(content);
            if (!m.find()) return null;
            return m.group(1);
        } catch (Exception e) {
            LOGGER.at(Level.WARNING).log("Failed to read instance.bson at %s, %s", bsonPath, e.getMessage());
            return null;
        }
    }

    /**
     * Resolves the {@link DeathConfig}
     * for a single instance by reading the instance's {@code GameplayConfig} id from its bson
     * and looking up that asset. Returns null when the bson is missing, the field is absent,
     * the asset isn't registered, or the lookup fails.
     */
    @Nullable
    private static DeathConfig readDeathConfigForInstance(@Nonnull Path instanceDir) {
        String gameplayConfigId = readGameplayConfigIdFromBson(instanceDir);
        // Without an id, the Default mode is built with no death config.
        if (gameplayConfigId == null) return null;
        try {
            GameplayConfig gc =
                GameplayConfig
                    .getAssetMap()
                    .getAsset(gameplayConfigId);
            return gc != null ? gc.getDeathConfig() : null;
        } catch (Throwable e) {
            LOGGER.at(Level.WARNING).log("Failed to resolve GameplayConfig '%s', %s", gameplayConfigId, e.getMessage());
            return null;
        }
    }
}
