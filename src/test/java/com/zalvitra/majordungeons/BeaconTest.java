/*
 * Drives TestHost with text commands that place blocks and beacons and advance ticks. It then
 * reads the world's entity store for beacon entities and their InitialBeaconDelay component. The
 * first test compares !look lines for an intangible marker. The second test places beacons where
 * they cannot spawn, then records the delay each time a beacon becomes newly parked.
 */
package com.zalvitra.majordungeons;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.spawning.beacons.InitialBeaconDelay;
import com.hypixel.hytale.server.spawning.beacons.LegacySpawnBeaconEntity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import stubhost.StandInServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** M7, M8: intangible spawn beacons, and the back-off of beacons that keep failing to spawn. */
class BeaconTest {

    @BeforeAll
    static void boot() throws Exception {
        TestHost.boot();
        // The back-off spans an hour of game time.
        StandInServer.setRealTime(false);
    }

    @Test
    void aBeaconListedAsIntangibleIsIntangibleAndAnotherIsNot() {
        List<String> out = TestHost.run("!beacon Test_Beacon_Wisps 5 64 5", "!beacon Test_Beacon_Lanterns 5 64 -5", "!look");

        // Only the beacon whose config is listed as intangible gets the trailing "intangible"
        // marker.
        assertTrue(out.stream().anyMatch(line -> line.endsWith(" at 5.00 64.00 5.00 beacon Test_Beacon_Wisps intangible")), String.join("\n", out));
        assertTrue(out.stream().anyMatch(line -> line.endsWith(" at 5.00 64.00 -5.00 beacon Test_Beacon_Lanterns")), String.join("\n", out));
    }

    @Test
    void aFailingBeaconIsParkedFor60sDoublingUpTo900sAndSpawnsOnceItCan() {
        // Stone is placed at both spots, so the Lanterns beacon at 30 fails to spawn at first.
        TestHost.run("!block 20 64 20 Test_Beacon_Stone", "!block 30 64 30 Test_Beacon_Stone", "!beacon Test_Beacon_Lanterns 30 64 30");
        Ref<EntityStore> freed = beaconAt(30);
        // One failed attempt a tick, counted the tick after: the sixth is counted on the seventh tick.
        TestHost.tick(5);
        // After five ticks at most five failures are counted, one short of the number that parks a
        // beacon.
        assertNull(delay(freed));
        TestHost.tick(1);
        assertNotNull(delay(freed));

        // Frees the spot at 30 and puts a second beacon on the stone at 20, which keeps failing.
        TestHost.run("!block 30 64 30 Empty", "!beacon Test_Beacon_Lanterns 20 64 20");
        Ref<EntityStore> blocked = beaconAt(20);
        List<Long> parks = new ArrayList<>();
        boolean parked = false;
        // Runs until six parks are seen. The 60_000-tick limit ends the loop if they never come,
        // and the assertion then reports the shorter list.
        for (int tick = 0; tick < 60_000 && parks.size() < 6; tick++) {
            TestHost.tick(1);
            InitialBeaconDelay delay = delay(blocked);
            // Records a delay only on the tick a park begins, when parked was false the tick
            // before, so each park is counted once. The value is rounded, so 60.0 becomes 60.
            if (delay != null && !parked) parks.add(Math.round(delay.getLoadTimeSpawnDelay()));
            parked = delay != null;
        }
        // Each new park doubles the last: 60, 120, 240, 480. The next would be 960, which is held
        // at 900, and the one after stays at 900.
        assertEquals(List.of(60L, 120L, 240L, 480L, 900L, 900L), parks);

        List<String> out = TestHost.run("!look");
        // Once freed, the beacon at 30 spawned a wisp on its own spot with full health.
        assertTrue(out.stream().anyMatch(line -> line.endsWith(" Test_Beacon_Wisp at 30.00 64.00 30.00 health 5.0/5.0")), String.join("\n", out));
        assertTrue(out.stream().anyMatch(line -> line.endsWith(" at 30.00 64.00 30.00 beacon Test_Beacon_Lanterns")), String.join("\n", out));
    }

    /**
     * Matches the beacon on the exact x of its position. orElseThrow fails the test if no beacon
     * stands there.
     */
    private static Ref<EntityStore> beaconAt(double x) {
        Store<EntityStore> store = TestHost.world.getEntityStore().getStore();
        return store.getEntities(LegacySpawnBeaconEntity.getComponentType()).stream()
                .filter(ref -> store.getComponent(ref, TransformComponent.getComponentType()).getPosition().x == x).findFirst().orElseThrow();
    }

    private static InitialBeaconDelay delay(Ref<EntityStore> beacon) {
        // Null while the beacon is not parked.
        return beacon.getStore().getComponent(beacon, InitialBeaconDelay.getComponentType());
    }
}
