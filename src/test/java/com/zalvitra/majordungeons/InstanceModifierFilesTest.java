/*
 * Checks how booting the host rewrites a modifiers JSON that is seeded for the test pack
 * beforehand. The single boot writes that file, in which Test_Instance_Keep sits at Version 0 with
 * Hard changed by hand and an extra Mine mode, and then starts the host on that data directory.
 * The first test reads what the load wrote back. The second test checks the version raise, the
 * dated backup, regeneration of a deleted file and the backup of an unparsable one. Both tests
 * read the one shared file, and the second deletes and rewrites it.
 */
package com.zalvitra.majordungeons;

import com.hypixel.hytale.server.core.asset.AssetModule;

import org.bson.BsonDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * I2: the modifier file of the test pack (group "Test", name "Dungeons"), starting from one a
 * former run left with Test_Instance_Keep at Version 0, a user edit and a mode of the user's own.
 */
class InstanceModifierFilesTest {
    private static Path file;

    @BeforeAll
    static void boot() throws Exception {
        // A fresh temporary directory for each class run keeps files of earlier runs out of the
        // load.
        Path data = Files.createTempDirectory("md-data");
        file = data.resolve("InstanceModifiers/Test_Dungeons.json");
        Files.createDirectories(file.getParent());
        // The seed must be on disk before TestHost.boot, because the load under test happens
        // during boot. Default 3.0 and Mine 4.0 are the values that must survive, and Hard 9.0 is
        // the value the raised version replaces.
        Files.writeString(file, """
                { "Instances": { "Test_Instance_Keep": { "Version": 0, "Modes": {
                  "Default": { "MobHealthMultiplier": 3.0 }, "Hard": { "MobHealthMultiplier": 9.0 }, "Mine": { "MobHealthMultiplier": 4.0 } } } } }""");
        // Unlike the other test classes, this one boots with an explicit data directory, so the
        // host reads the seeded file.
        TestHost.boot(data);
    }

    @Test
    void loadingTheConfigsSeedsTheDefaultModeFromTheInstanceBsonAndAddsTheDeclaredModes() throws IOException {
        // Test_Instance_Deep is absent from the seed, so its whole entry comes from the load, and
        // its Default mode must carry PvP and the death overrides of the instance itself.
        BsonDocument instances = BsonDocument.parse(Files.readString(file)).getDocument("Instances");
        BsonDocument deep = instances.getDocument("Test_Instance_Deep").getDocument("Modes").getDocument("Default");
        assertTrue(deep.getBoolean("IsPvpEnabled").getValue());
        assertEquals(BsonDocument.parse("""
                { "RespawnController": "WorldSpawnPoint", "ItemsLossMode": "CONFIGURED",
                  "ItemsAmountLossPercentage": 25.0, "ItemsDurabilityLossPercentage": 10.0 }"""), deep.getDocument("DeathOverrides"));
        // Keep gains the Consume mode even though its seed listed only Default, Hard and Mine.
        BsonDocument keep = instances.getDocument("Test_Instance_Keep").getDocument("Modes");
        assertEquals("CONSUME", keep.getDocument("Consume").getDocument("DeathOverrides").getString("ItemsLossMode").getValue());
    }

    @Test
    void aRaisedVersionReseedsTheDeclaredModesAfterADatedBackupAndAReloadRegenerates() throws IOException {
        // Version goes from 0 to 1 and Hard drops from the seeded 9.0 to 2.0, while Default 3.0
        // and the user's Mine 4.0 stay as written.
        BsonDocument keep = BsonDocument.parse(Files.readString(file)).getDocument("Instances").getDocument("Test_Instance_Keep");
        assertEquals(1, keep.getInt32("Version").getValue());
        assertEquals(2.0, multiplier(keep, "Hard"));
        assertEquals(3.0, multiplier(keep, "Default"));
        assertEquals(4.0, multiplier(keep, "Mine"));
        List<Path> backups;
        // The backups directory is a sibling of the file, and try-with-resources closes the
        // directory stream.
        try (Stream<Path> listed = Files.list(file.resolveSibling("backups"))) {
            backups = listed.toList();
        }
        // At this point exactly one backup exists, named with the file stem, an eight-digit group
        // and a six-digit group, and it still holds the pre-reseed Hard 9.0.
        assertEquals(1, backups.size());
        assertTrue(backups.get(0).getFileName().toString().matches("Test_Dungeons-\\d{8}-\\d{6}\\.json"));
        assertEquals(9.0, multiplier(BsonDocument.parse(Files.readString(backups.get(0)))
                .getDocument("Instances").getDocument("Test_Instance_Keep"), "Hard"));

        // Deleting the file and reloading all assets checks that a missing file is written again,
        // with the Deep entry included.
        Files.delete(file);
        AssetModule.get().loadAllAssets();
        assertTrue(BsonDocument.parse(Files.readString(file)).getDocument("Instances").containsKey("Test_Instance_Deep"));

        // A file a hand edit broke is kept as a backup before it is regenerated.
        String broken = "{ \"Instances\": { \"Test_Instance_Keep\": { \"Version\": 1, } } }";
        Files.writeString(file, broken);
        AssetModule.get().loadAllAssets();
        assertTrue(BsonDocument.parse(Files.readString(file)).getDocument("Instances").containsKey("Test_Instance_Keep"));
        // Every backup's text is collected, because the reseed backup lies in the same directory,
        // and the assertion message shows them all on failure.
        List<String> kept = new ArrayList<>();
        try (Stream<Path> listed = Files.list(file.resolveSibling("backups"))) {
            for (Path backup : listed.toList()) kept.add(Files.readString(backup));
        }
        assertTrue(kept.contains(broken), kept.toString());
    }

    /**
     * Reads Modes, then the mode, then MobHealthMultiplier as a double, and any absent level
     * throws, which fails the calling test.
     */
    private static double multiplier(BsonDocument entry, String mode) {
        return entry.getDocument("Modes").getDocument(mode).getDouble("MobHealthMultiplier").getValue();
    }
}
