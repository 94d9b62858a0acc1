package com.evvoria.dungeonframework.features.lore;

import javax.annotation.Nonnull;

/**
 * A single chapter/page belonging to a lore book series.
 * @param seriesId unique identifier of the series (e.g: "misty_pines")
 * @param chapterNumber ordered page in the series
 * @param seriesDisplayNameKey a language translation key for displaying the name of the book series (defined in the lang asset) -- may be untranslated raw string if desired
 * @param chapterTitleKey a language translation key for displaying the title of the chapter (defined in the lang asset) -- may be untranslated raw string if desired
 * @param contentKey a language translation key for displaying the juicy content of this particular page (defined in the lang asset) -- may be untranslated raw string if desired
 */

public record LorePage(
        @Nonnull String seriesId,
        int chapterNumber,
        @Nonnull String seriesDisplayNameKey,
        @Nonnull String chapterTitleKey,
        @Nonnull String contentKey
) {

    /**
     * Autogenerates a unique ID based on the series ID and chapter number.
     * @return a string that can be used as a key
     */
    public String id() {
        // Must match DiscoverLoreInteraction.derivedPageId. An int never contains "_", so the text
        // after the last "_" always identifies the chapter and distinct pages get distinct ids.
        // Example: "misty_pines" chapter 3 gives "misty_pines_3".
        return seriesId + "_" + chapterNumber;
    }
}
