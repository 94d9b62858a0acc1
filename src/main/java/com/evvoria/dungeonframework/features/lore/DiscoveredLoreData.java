/*
 * A per-entity component that holds the set of lore page ids a player has unlocked, saved under
 * the key "DiscoveredChapters". Its component type is set once at registration and read through
 * getComponentType, which throws until then. unlock adds ids, and getUnlockedSeriesIds maps the
 * stored ids back through LoreRegistry to series ids.
 */
package com.evvoria.dungeonframework.features.lore;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.set.SetCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class DiscoveredLoreData implements Component<EntityStore> {

    /**
     * A missing or null saved field is replaced by an empty set, so unlock and contains never see
     * a null set.
     */
    public static final BuilderCodec<DiscoveredLoreData> CODEC = BuilderCodec.builder(
                    DiscoveredLoreData.class, DiscoveredLoreData::new)
            .append(
                    new KeyedCodec<>("DiscoveredChapters", new SetCodec<>(Codec.STRING, HashSet::new, false)),
                    (data, v, info) -> { data.discoveredChapters = v != null ? v : new HashSet<>(); },
                    (data, info) -> data.discoveredChapters)
            .add()
            .build();

    /**
     * Static and write-once: a second setComponentType call throws instead of replacing the type.
     */
    private static ComponentType<EntityStore, DiscoveredLoreData> COMPONENT_TYPE;

    public static void setComponentType(@Nonnull ComponentType<EntityStore, DiscoveredLoreData> type) {
        if (COMPONENT_TYPE != null) {
            throw new IllegalStateException("DiscoveredLoreData component type already set");
        }

        COMPONENT_TYPE = type;
    }

    @Nonnull
    public static ComponentType<EntityStore, DiscoveredLoreData> getComponentType() {
        if (COMPONENT_TYPE == null) {
            throw new IllegalStateException("DiscoveredLoreData component type not set");
        }

        return COMPONENT_TYPE;
    }

    /**
     * Set of LorePage IDs this player has unlocked.
     */
    private Set<String> discoveredChapters = new HashSet<>();

    public DiscoveredLoreData() {
    }

    /**
     * Copies into a new HashSet so that a clone and its original do not share one set.
     */
    public DiscoveredLoreData(@Nonnull DiscoveredLoreData other) {
        this.discoveredChapters = new HashSet<>(other.discoveredChapters);
    }

    @Override
    @Nonnull
    public Component<EntityStore> clone() {
        return new DiscoveredLoreData(this);
    }

    /**
     * Unlocks a chapter for this player. No-op if already known.
     * @return {@code true} if the chapter was newly unlocked, {@code false} if already known.
     */
    public boolean unlock(@Nonnull String pageId) {
        // Set.add returns false for an id that is already present, and DiscoverLoreInteraction
        // uses this to choose its "already known" message.
        return discoveredChapters.add(pageId);
    }

    public boolean hasUnlocked(@Nonnull String pageId) {
        return discoveredChapters.contains(pageId);
    }

    /**
     * @return a new Set of the unique seriesIds of this player's unlocked pages that are registered
     */
    @Nonnull
    public Set<String> getUnlockedSeriesIds() {
        // Ids with no registered page are dropped by the filter, and several pages from one series
        // collapse into a single series id.
        return discoveredChapters.stream()
                .map(LoreRegistry::getById)
                .filter(Objects::nonNull)
                .map(LorePage::seriesId)
                .collect(Collectors.toSet());
    }
}
