/*
 * An instant interaction that unlocks one lore page for the player who uses it and tells them the
 * result in chat. Each constructed instance adds itself to a static list, and populateLoreRegistry
 * later walks that list to register every instance whose series id and three translation keys are
 * set as a LorePage in LoreRegistry. On use, firstRun registers the page again, looks it up by
 * "seriesId_chapterNumber" and records the unlock in the player's DiscoveredLoreData component.
 * The interaction state is set to Failed for a non-player, a missing series id, an unregistered
 * page or a page the player already knows.
 */
package com.evvoria.dungeonframework.features.lore;

import com.evvoria.dungeonframework.DungeonFramework;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DiscoverLoreInteraction extends SimpleInstantInteraction {

    /**
     * Initialised from the plugin singleton before the constructor body runs, so
     * DungeonFramework.get() must already work whenever an instance is created.
     */
    private final HytaleLogger LOGGER = DungeonFramework.get().getLogger();

    // static list of all instances of this class that have been loaded, so that populateLoreRegistry can be called later to attempt to register all of them
    private static final List<DiscoverLoreInteraction> ALL_INSTANCES = new CopyOnWriteArrayList<>();

    /**
     * Required. Groups this page with others of the same series.
     */
    @Nullable
    protected String seriesId;

    /**
     * Position within the series.
     */
    protected int chapterNumber;

    /**
     * Display name of the book series (used in lore screen).
     */
    @Nullable
    protected String seriesDisplayNameKey;

    /**
     * Title of this chapter / individual lore page (used in lore screen).
     */
    @Nullable
    protected String chapterTitleKey;

    /**
     * Juicy lore morsel unlocked by reading this page (used in lore screen).
     */
    @Nullable
    protected String contentKey;

    public DiscoverLoreInteraction() {
        // Instances are kept even while their fields are still unset, so populateLoreRegistry can
        // try them again after the codec has filled them in.
        ALL_INSTANCES.add(this);
    }

    /**
     * To be called later in load phase when all assets are loaded.
     */
    public static void populateLoreRegistry() {
        // Instances with a missing required field are skipped without notice; if two instances
        // share a series and chapter, LoreRegistry's putIfAbsent keeps whichever registers first.
        ALL_INSTANCES.forEach(DiscoverLoreInteraction::tryRegisterPage);
    }

    /**
     * Attempts to register itself as a LorePage with all required values set.
     * Will fail silently if not complete.
     */
    public void tryRegisterPage() {
        // chapterNumber is a primitive that defaults to 0 when the asset omits it, so it is never
        // a reason to skip.
        if (seriesId == null || seriesDisplayNameKey == null || chapterTitleKey == null || contentKey == null) {
            return;
        }

        LoreRegistry.register(new LorePage(seriesId, chapterNumber, seriesDisplayNameKey, chapterTitleKey, contentKey));
    }

    /**
     * Data for this interaction comes from the server.
     */
    @Override
    @Nonnull
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    private String derivedPageId() {
        // Must build the same string as LorePage.id() or the registry lookup misses; for example,
        // series "misty_pines" with chapter 3 gives "misty_pines_3".
        return seriesId + "_" + chapterNumber;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        // The assert is checked only when assertions are enabled; otherwise a null buffer would
        // fail at the getComponent call below.
        assert commandBuffer != null;

        Ref<EntityStore> ref = context.getEntity();
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        // Only entities that carry a PlayerRef component can hold discovered lore.
        if (playerRef == null) {
            LOGGER.atWarning().log("DiscoverLoreInteraction used on non-player entity: %s", ref);
            context.getState().state = InteractionState.Failed;
            return;
        }

        // Checked before derivedPageId, which would otherwise concatenate to "null_" plus the
        // chapter number.
        if (seriesId == null) {
            LOGGER.atWarning().log("DiscoverLoreInteraction missing SeriesId on entity: %s", ref);
            context.getState().state = InteractionState.Failed;
            return;
        }

        // register the page here too in case it was not registered yet
        tryRegisterPage();

        String pageId = derivedPageId();
        LorePage page = LoreRegistry.getById(pageId);
        // Still null when this instance lacks a translation key and no other instance has
        // registered the same id.
        if (page == null) {
            playerRef.sendMessage(Message.translation("DungeonFramework.modules.discoverlore.unknownPage")
                    .param("id", Message.raw(pageId)));
            context.getState().state = InteractionState.Failed;
            return;
        }

        // Taken through the command buffer so that a player with no earlier discoveries still gets
        // a set to add to.
        DiscoveredLoreData loreData = commandBuffer.ensureAndGetComponent(ref, DiscoveredLoreData.getComponentType());
        
        // unlock returns true only when the id was not yet in the player's set.
        if (loreData.unlock(pageId)) {
            // unlocked for the first time
            playerRef.sendMessage(
                    Message.translation("DungeonFramework.modules.discoverlore.success")
                            .param("series", Message.translation(page.seriesDisplayNameKey()))
                            .param("chapter", Message.translation(page.chapterTitleKey()))
            );
        }
        else {
            playerRef.sendMessage(
                    Message.translation("DungeonFramework.modules.discoverlore.alreadyKnown")
                            .param("series", Message.translation(page.seriesDisplayNameKey()))
                            .param("chapter", Message.translation(page.chapterTitleKey()))
            );
            // Reading a known page again still shows the message but ends in Failed, so only a
            // first unlock leaves the state unchanged.
            context.getState().state = InteractionState.Failed;
        }
    }

    /**
     * For debugging purposes
     * @return A String representing the DiscoverLoreInteraction
     */
    @Override
    @Nonnull
    public String toString() {
        return "DiscoverLoreInteraction{" +
                "seriesId=" + seriesId +
                ", chapter=" + chapterNumber +
                "} " + super.toString();
    }

    /**
     * Built on SimpleInstantInteraction.CODEC; the last lambda of each appendInherited copies the
     * parent asset's value, so a child asset can leave fields unset and inherit them.
     */
    @Nonnull
    public static final BuilderCodec<DiscoverLoreInteraction> CODEC = BuilderCodec.builder(
                    DiscoverLoreInteraction.class, DiscoverLoreInteraction::new, SimpleInstantInteraction.CODEC
            )
            .documentation("teaches the player a piece of lore")
            .appendInherited(
                    new KeyedCodec<>("SeriesId", Codec.STRING),
                    (data, o) -> data.seriesId = o,
                    data -> data.seriesId,
                    (data, parent) -> data.seriesId = parent.seriesId)
            .add()
            .appendInherited(
                    new KeyedCodec<>("ChapterNumber", Codec.INTEGER),
                    (data, o) -> {
                        // The null check is needed because assigning a null Integer to the
                        // primitive field would throw NullPointerException on unboxing.
                        if (o != null) {
                            data.chapterNumber = o;
                        }
                    },
                    data -> data.chapterNumber,
                    (data, parent) -> data.chapterNumber = parent.chapterNumber)
            .add()
            .appendInherited(
                    new KeyedCodec<>("SeriesDisplayNameKey", Codec.STRING),
                    (data, o) -> data.seriesDisplayNameKey = o,
                    data -> data.seriesDisplayNameKey,
                    (data, parent) -> data.seriesDisplayNameKey = parent.seriesDisplayNameKey)
            .add()
            .appendInherited(
                    new KeyedCodec<>("ChapterTitleKey", Codec.STRING),
                    (data, o) -> data.chapterTitleKey = o,
                    data -> data.chapterTitleKey,
                    (data, parent) -> data.chapterTitleKey = parent.chapterTitleKey)
            .add()
            .appendInherited(
                    new KeyedCodec<>("ContentKey", Codec.STRING),
                    (data, o) -> data.contentKey = o,
                    data -> data.contentKey,
                    (data, parent) -> data.contentKey = parent.contentKey)
            .add()
            .build();
}
