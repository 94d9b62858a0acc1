package com.evvoria.dungeonframework.features.lore;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class LoreRegistry {

    /**
     * Insertion order is kept, so getAllSeriesIds lists series in order of first registration.
     */
    private static final Map<String, LorePage> BY_ID = new LinkedHashMap<>();

    private LoreRegistry() {
    }

    public static synchronized void register(@Nonnull LorePage page) {
        // use putIfAbsent so that if there are duplicates for whatever reason then they're ignored
        BY_ID.putIfAbsent(page.id(), page);
    }

    @Nullable
    public static LorePage getById(@Nonnull String id) {
        return BY_ID.get(id);
    }

    /**
     * @return all pages for a single series, ordered by chapterNumber
     */
    @Nonnull
    public static List<LorePage> getSeriesChapters(@Nonnull String seriesId) {
        // A series can hold only one page per chapter number, since the id includes it, so this
        // ordering has no ties.
        return BY_ID.values().stream()
                .filter(p -> p.seriesId().equals(seriesId))
                .sorted(Comparator.comparingInt(LorePage::chapterNumber))
                .collect(Collectors.toList());
    }

    /**
     * @return list of distinct seriesIds for all registered lore pages
     */
    @Nonnull
    public static List<String> getAllSeriesIds() {
        // distinct() keeps the first occurrence, preserving registration order.
        return BY_ID.values().stream()
                .map(LorePage::seriesId)
                .distinct()
                .collect(Collectors.toList());
    }
}
