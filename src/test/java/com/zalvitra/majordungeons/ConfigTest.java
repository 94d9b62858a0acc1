/*
 * Writes a FrameworkConfig.json that holds only two edited values, then boots the host on that
 * data directory. The test checks through DungeonFramework that both edits are in force, and that
 * the file saved at start keeps them and gains the defaults it lacked.
 */
package com.zalvitra.majordungeons;

import com.evvoria.dungeonframework.DungeonFramework;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** P2: values edited in FrameworkConfig.json before a start are the ones in force after it, and the file is saved whole. */
class ConfigTest {

    @BeforeAll
    static void boot() throws Exception {
        Path data = Files.createTempDirectory("md-data");
        Files.writeString(data.resolve("FrameworkConfig.json"),
                "{ \"NativeBossBar\": false, \"FamiliarsWorldBlacklist\": [\"*Arena*\"] }");
        TestHost.boot(data);
    }

    @Test
    void editedValuesAreReadAtStartAndTheFileIsSavedWithDefaults() throws Exception {
        assertFalse(DungeonFramework.get().getConfig().isNativeBossBar());
        // Boss_Arena_2 matches the *Arena* pattern from the written file, while default matches
        // nothing.
        assertTrue(DungeonFramework.get().getConfig().isFamiliarsBlockedIn("Boss_Arena_2"));
        assertFalse(DungeonFramework.get().getConfig().isFamiliarsBlockedIn("default"));

        String saved = Files.readString(TestHost.dataDirectory.resolve("FrameworkConfig.json"));
        assertTrue(saved.contains("\"NativeBossBar\": false"), saved);
        // Neither *Dungeon_Of_Fear* nor the Auto mode was in the written file, so finding them
        // shows the defaults were filled in.
        assertTrue(saved.contains("*Dungeon_Of_Fear*"), saved);
        assertTrue(saved.contains("\"Mode\": \"Auto\""), saved);
    }
}
