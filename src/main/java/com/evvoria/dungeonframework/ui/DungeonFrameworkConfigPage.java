/*
 * Renders a two-tab in-game settings page and applies the player's edits to the framework config
 * or to one instance mode's modifiers. On open, build appends the page document and renders the
 * tab strip and the active tab. Every client event arrives at handleDataEvent as a ConfigEventData
 * and is routed by the prefix of its Action string (tab:, ac.search:, ac.pick:, fwk., inst.).
 * Handlers change the config or the selected mode's InstanceModifiers, persist the change, and
 * usually call refreshPage, which re-renders both tabs into the already-open page. The render pass
 * fills the index lists (sidebar ids, mode keys) that later events use to turn a clicked row index
 * back into an id, so handlers depend on the most recent render.
 */
package com.evvoria.dungeonframework.ui;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.FrameworkConfig;
import com.evvoria.dungeonframework.features.instance.DungeonFrameworkInstanceConfigAsset;
import com.evvoria.dungeonframework.features.instance.InstanceUtil;
import com.evvoria.dungeonframework.features.instance.hud.CustomInstanceHudService;
import com.evvoria.dungeonframework.features.instance.mob.MobScalingService;
import com.evvoria.dungeonframework.features.instance.modifiers.DeathOverrides;
import com.evvoria.dungeonframework.features.instance.modifiers.DungeonModifiersService;
import com.evvoria.dungeonframework.features.instance.modifiers.InstanceModifierEntry;
import com.evvoria.dungeonframework.features.instance.modifiers.InstanceModifiers;
import com.evvoria.dungeonframework.features.instance.modifiers.PartyScaling;
import com.hypixel.hytale.builtin.blockspawner.BlockSpawnerTable;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.asset.type.gameplay.DeathConfig;
import com.hypixel.hytale.server.core.asset.type.gameplay.respawn.RespawnController;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemDropList;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.zalvitra.majordungeons.MajorDungeons;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * In-game configuration page for DungeonFramework.
 *
 * <h3>Tab 1 — Framework settings</h3>
 * <ul>
 *   <li>Custom instance HUD position (drives
 *       {@link CustomInstanceHudService#applyPositionToAll()}).</li>
 *   <li>Native party-list boss bar toggle.</li>
 *   <li>Summoned-mount and familiar world-gate blacklists.</li>
 * </ul>
 *
 * <h3>Tab 2 — Instances</h3>
 * <p>Mode-aware instance config editor. The sidebar groups instances by
 * their pack key; the right pane renders the selected mode's
 * {@link InstanceModifiers} fields, with autocomplete pickers and dropdowns
 * for registry-bound fields.</p>
 *
 * Mutations land on the {@link InstanceModifiers} live object, then a
 * {@link DungeonModifiersService#saveForInstance} call persists them.
 * HP / party-scaling changes sweep currently-loaded worlds of the matching
 * mode so live mobs reflect the change.
 */
public final class DungeonFrameworkConfigPage
        extends InteractiveCustomUIPage<DungeonFrameworkConfigPage.ConfigEventData> {

    /**
     * UI document paths. PAGE_PATH is appended once, in build. The row templates are appended into
     * list containers and then addressed by index selectors such as "#BlacklistList[2]", so each
     * container is cleared before it is refilled.
     */
    private static final String PAGE_PATH = "Pages/DungeonFramework/Config/DungeonFrameworkConfigPage.ui";
    private static final String BLACKLIST_ROW = "Pages/DungeonFramework/Config/BlacklistRow.ui";
    private static final String MAP_ROW = "Pages/DungeonFramework/Config/MapEntryRow.ui";
    private static final String SIDEBAR_ROW = "Pages/DungeonFramework/Config/InstanceSidebarRow.ui";
    private static final String SIDEBAR_HEADER = "Pages/DungeonFramework/Config/SidebarSectionHeader.ui";
    private static final String MODE_CHIP = "Pages/DungeonFramework/Config/ModeStripChip.ui";
    private static final String AUTOCOMPLETE_SUGGESTION = "Pages/DungeonFramework/Config/AutocompleteSuggestion.ui";

    /**
     * Mode name that is always accepted as a selection even when an entry has no such key. It is
     * compared case-insensitively everywhere it is used.
     */
    private static final String DEFAULT_MODE = "Default";

    /**
     * Tab ids, also used as the suffix of the "tab:" action. handleDataEvent ignores any other
     * suffix.
     */
    private static final String TAB_GENERAL = "framework";
    private static final String TAB_INSTANCES = "instances";

    /**
     * Cap on rendered suggestion rows. For example, 350 matches show the first 200, and prefix
     * matches come first because filterOptions orders them that way.
     */
    private static final int AUTOCOMPLETE_SUGGESTION_LIMIT = 200;

    // ----- transient UI state -----
    @Nonnull
    private String activeTopTab = TAB_GENERAL;
    /**
     * Null means no instance is selected. build fills it with the alphabetically first id when the
     * page opens. populateInstancesTab clears it if the service no longer has an entry for it.
     */
    @Nullable
    private String selectedInstanceId;
    /**
     * Kept when the player switches instance. populateInstancesTab falls back to Default only when
     * the new entry lacks this mode. handleInstanceAction and the live-world sweep both key on it.
     */
    @Nonnull
    private String selectedMode = DEFAULT_MODE;
    /**
     * Position-to-id table for "inst.select:<n>" events. It is rebuilt on every Instances render
     * and must follow the drawn order, which is pack-grouped rather than purely alphabetical.
     */
    @Nonnull
    private List<String> sidebarInstanceIds = List.of();
    /**
     * Position-to-mode table for "inst.mode:<n>" events. It is filled by populateInstancesTab in
     * the same order as the chips drawn by renderModeStrip.
     */
    @Nonnull
    private List<String> currentModeKeys = List.of();
    /**
     * Autocomplete query per outer widget id (e.g. {@code "#DropListAddFrom"}),
     * kept across page rebuilds.
     */
    @Nonnull
    private final Map<String, String> dropdownQueries = new HashMap<>();

    /**
     * The lifetime lets the player dismiss the page. ConfigEventData.CODEC decodes each incoming
     * event payload into the object passed to handleDataEvent.
     */
    public DungeonFrameworkConfigPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismissOrCloseThroughInteraction, ConfigEventData.CODEC);
    }

    /**
     * Runs when the page opens. Unlike refreshPage, it appends the page document itself before
     * rendering into it.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder,
                      @Nonnull Store<EntityStore> store) {
        // The page document must be appended before any set, clear or append call, because those
        // calls address elements it defines.
        commandBuilder.append(PAGE_PATH);

        // Auto-select the first known instance when the page opens so the
        // sidebar lands on something useful instead of an empty right pane.
        DungeonModifiersService svc = DungeonFramework.get().getDungeonModifiersService();
        // Auto-selection happens only while nothing is selected, so reopening does not override an
        // existing choice. If the service is absent or has no ids, the selection stays null and
        // the Instances tab shows its empty state.
        if (svc != null && selectedInstanceId == null) {
            List<String> ids = sortedInstanceIds(svc);
            if (!ids.isEmpty()) {
                selectedInstanceId = ids.getFirst();
            }
        }

        // Tab strip first, then content. Both read activeTopTab, so they always agree on which tab
        // is shown.
        renderTopTabs(commandBuilder, eventBuilder);
        renderActiveTab(commandBuilder, eventBuilder);
    }

    // =========================================================================
    // Top-row tab strip
    // =========================================================================

    private void renderTopTabs(@Nonnull UICommandBuilder commandBuilder,
                               @Nonnull UIEventBuilder eventBuilder) {
        // Each tab button sends "tab:framework" or "tab:instances". The handler treats a click on
        // the current tab as a no-op.
        bindActivate(eventBuilder, "#TabGeneral #Btn", "tab:" + TAB_GENERAL);
        bindActivate(eventBuilder, "#TabInstances #Btn", "tab:" + TAB_INSTANCES);

        // Anything other than the general tab id counts as Instances, so exactly one indicator is
        // lit.
        boolean general = TAB_GENERAL.equals(activeTopTab);
        commandBuilder.set("#TabGeneral #Indicator.Visible", general);
        commandBuilder.set("#TabInstances #Indicator.Visible", !general);
    }

    /**
     * Both content panels live in the page and only their visibility is toggled. Only the visible
     * panel is repopulated, so the hidden tab's controls keep whatever the last render put there.
     */
    private void renderActiveTab(@Nonnull UICommandBuilder commandBuilder,
                                 @Nonnull UIEventBuilder eventBuilder) {
        boolean general = TAB_GENERAL.equals(activeTopTab);
        commandBuilder.set("#ContentFramework.Visible", general);
        commandBuilder.set("#ContentInstances.Visible", !general);

        if (general) {
            populateFrameworkTab(commandBuilder, eventBuilder);
        } else {
            populateInstancesTab(commandBuilder, eventBuilder);
        }
    }

    // =========================================================================
    // Tab 1: Framework settings
    // =========================================================================

    private void populateFrameworkTab(@Nonnull UICommandBuilder commandBuilder,
                                      @Nonnull UIEventBuilder eventBuilder) {
        // The config is fetched on every render, so the page always shows the current saved values
        // rather than a cached copy.
        FrameworkConfig cfg = MajorDungeons.get().getConfig();
        FrameworkConfig.HudPosition hud = cfg.getHudPosition();

        // HUD position mode chips
        commandBuilder.set("#HudPosX.Value", String.valueOf(hud.getX()));
        commandBuilder.set("#HudPosY.Value", String.valueOf(hud.getY()));
        String mode = hud.getMode();
        // The stored mode is compared case-insensitively. A mode matching none of the four names
        // lights no chip and hides the X/Y rows, because those rows show only for Custom.
        commandBuilder.set("#HudModeAuto #Indicator.Visible", "Auto".equalsIgnoreCase(mode));
        commandBuilder.set("#HudModeLeft #Indicator.Visible", "Left".equalsIgnoreCase(mode));
        commandBuilder.set("#HudModeRight #Indicator.Visible", "Right".equalsIgnoreCase(mode));
        commandBuilder.set("#HudModeCustom #Indicator.Visible", "Custom".equalsIgnoreCase(mode));
        boolean custom = "Custom".equalsIgnoreCase(mode);
        commandBuilder.set("#HudPosXRow.Visible", custom);
        commandBuilder.set("#HudPosYRow.Visible", custom);

        // The mode chips send the mode name after the colon. The handler stores that suffix as-is
        // through hud.setMode.
        bindActivate(eventBuilder, "#HudModeAuto #Btn", "fwk.hud.mode:Auto");
        bindActivate(eventBuilder, "#HudModeLeft #Btn", "fwk.hud.mode:Left");
        bindActivate(eventBuilder, "#HudModeRight #Btn", "fwk.hud.mode:Right");
        bindActivate(eventBuilder, "#HudModeCustom #Btn", "fwk.hud.mode:Custom");

        // X/Y send their field text as @NumValue. The handler saves only when it parses as an int
        // and does not refresh, so a mistyped value stays visible but is never stored.
        bindValidating(eventBuilder, "#HudPosX", "fwk.hud.x");
        bindValidating(eventBuilder, "#HudPosY", "fwk.hud.y");

        // Native boss bar chips
        commandBuilder.set("#BossBarNative #Indicator.Visible", cfg.isNativeBossBar());
        // The two chips are driven by one boolean, so exactly one of them is lit.
        commandBuilder.set("#BossBarCustom #Indicator.Visible", !cfg.isNativeBossBar());

        // The handler maps the suffix "native" to true and any other suffix to false.
        bindActivate(eventBuilder, "#BossBarNative #Btn", "fwk.bossBar:native");
        bindActivate(eventBuilder, "#BossBarCustom #Btn", "fwk.bossBar:custom");

        // summoned-mount world-gate blacklist
        renderBlacklist(commandBuilder, eventBuilder, cfg);

        // familiar world-gate blacklist
        renderFamiliarBlacklist(commandBuilder, eventBuilder, cfg);

        // Add row
        commandBuilder.set("#BlacklistAddText.Value", "");
        // The add button sends the text box's value as @TextValue. The box is reset to empty on
        // every render, so after an add (which refreshes) the input is blank again.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                "#BlacklistAddBtn",
                EventData.of("Action", "fwk.blacklist.add")
                        .append("@TextValue", "#BlacklistAddText.Value"),
                false);

        commandBuilder.set("#FamiliarBlacklistAddText.Value", "");
        // Same wiring as the mount blacklist, under the "fwk.familiars.add" action, so the two
        // lists are edited independently.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                "#FamiliarBlacklistAddBtn",
                EventData.of("Action", "fwk.familiars.add")
                        .append("@TextValue", "#FamiliarBlacklistAddText.Value"),
                false);
    }

    private void renderBlacklist(@Nonnull UICommandBuilder commandBuilder,
                                 @Nonnull UIEventBuilder eventBuilder,
                                 @Nonnull FrameworkConfig cfg) {
        // Clearing first restarts child indexes at 0, so "#BlacklistList[i]" matches pattern i.
        // Without the clear, rows would pile up on every refresh.
        commandBuilder.clear("#BlacklistList");
        List<String> patterns = cfg.getSummonedMountsWorldBlacklist();
        for (int i = 0; i < patterns.size(); i++) {
            String row = "#BlacklistList[" + i + "]";
            commandBuilder.append("#BlacklistList", BLACKLIST_ROW);
            commandBuilder.set(row + " #Value.Text", patterns.get(i));
            // Remove buttons carry the row's position in the config list at render time. The
            // handler indexes into the list current at that moment and bounds-checks with
            // removeAt.
            bindActivate(eventBuilder, row + " #RemoveBtn", "fwk.blacklist.remove:" + i);
        }
    }

    private void renderFamiliarBlacklist(@Nonnull UICommandBuilder commandBuilder,
                                          @Nonnull UIEventBuilder eventBuilder,
                                          @Nonnull FrameworkConfig cfg) {
        // Same layout as renderBlacklist but for the familiar list, with
        // "fwk.familiars.remove:<i>" actions.
        commandBuilder.clear("#FamiliarBlacklistList");
        List<String> patterns = cfg.getFamiliarsWorldBlacklist();
        for (int i = 0; i < patterns.size(); i++) {
            String row = "#FamiliarBlacklistList[" + i + "]";
            commandBuilder.append("#FamiliarBlacklistList", BLACKLIST_ROW);
            commandBuilder.set(row + " #Value.Text", patterns.get(i));
            bindActivate(eventBuilder, row + " #RemoveBtn", "fwk.familiars.remove:" + i);
        }
    }

    // =========================================================================
    // Tab 2: Instances (sidebar + mode-strip + body)
    // =========================================================================

    private void populateInstancesTab(@Nonnull UICommandBuilder commandBuilder,
                                      @Nonnull UIEventBuilder eventBuilder) {
        // Without the modifiers service there is nothing to list, so only the empty-state panel is
        // shown.
        DungeonModifiersService svc = DungeonFramework.get().getDungeonModifiersService();
        if (svc == null) {
            showInstancesEmpty(commandBuilder);
            return;
        }

        // This alphabetical list is only the input to renderInstanceSidebar, which replaces it
        // with the pack-grouped order it actually draws.
        sidebarInstanceIds = sortedInstanceIds(svc);
        renderInstanceSidebar(commandBuilder, eventBuilder, svc);

        // With no selection, the sidebar is still drawn so the player can pick an instance, but
        // the mode strip and body are hidden.
        boolean hasSelection = selectedInstanceId != null;
        commandBuilder.set("#InstancesEmpty.Visible", !hasSelection);
        commandBuilder.set("#ModeStripRow.Visible", hasSelection);
        commandBuilder.set("#ModeBodyScroll.Visible", hasSelection);
        if (!hasSelection) return;

        // This path also hides the mode strip and body, and it nulls the selection so the next
        // render does not fail the same way.
        InstanceModifierEntry entry = svc.getEntry(selectedInstanceId);
        if (entry == null) {
            // Sidebar shouldn't have surfaced this id, but be defensive.
            selectedInstanceId = null;
            showInstancesEmpty(commandBuilder);
            return;
        }

        // The ordered mode keys are stored for "inst.mode:<n>" lookups before the strip is drawn
        // from them.
        currentModeKeys = orderedModeKeys(entry);
        // The current mode is kept if the new entry has it, or if it is Default. Otherwise it
        // resets. For example, moving from an entry with a "Hard" mode to one without it selects
        // Default.
        if (!entry.hasMode(selectedMode) && !DEFAULT_MODE.equalsIgnoreCase(selectedMode)) {
            selectedMode = DEFAULT_MODE;
        }

        renderModeStrip(commandBuilder, eventBuilder);

        // If the entry yields no modifiers for this mode, the strip stays visible so another mode
        // can be chosen, but the body is hidden.
        InstanceModifiers mods = entry.resolveMode(selectedMode);
        if (mods == null) {
            commandBuilder.set("#ModeBodyScroll.Visible", false);
            return;
        }

        renderModeBody(commandBuilder, eventBuilder, mods);
    }

    /**
     * Shared by the no-service and stale-selection paths so that both present the same three
     * visibility flags.
     */
    private static void showInstancesEmpty(@Nonnull UICommandBuilder commandBuilder) {
        commandBuilder.set("#InstancesEmpty.Visible", true);
        commandBuilder.set("#ModeStripRow.Visible", false);
        commandBuilder.set("#ModeBodyScroll.Visible", false);
    }

    /**
     * Draws one header per pack followed by that pack's rows. It also rewrites sidebarInstanceIds
     * to the drawn order, which the select handler depends on.
     */
    private void renderInstanceSidebar(@Nonnull UICommandBuilder commandBuilder,
                                       @Nonnull UIEventBuilder eventBuilder,
                                       @Nonnull DungeonModifiersService svc) {
        // The container is cleared so that child indexes restart at 0 and the computed
        // "#InstanceList[n]" selectors hit the rows just appended.
        commandBuilder.clear("#InstanceList");

        // Group by pack key, sort alphabetically.
        Map<String, List<String>> byPack = new TreeMap<>();
        // Ids come from this map's own key set, so the "" fallback only applies to ids missing
        // from it. Such ids sort under an empty pack header, which TreeMap places first.
        Map<String, String> packMap = svc.getInstanceToPackKey();
        for (String id : sidebarInstanceIds) {
            String pack = packMap.getOrDefault(id, "");
            byPack.computeIfAbsent(pack, s -> new ArrayList<>()).add(id);
        }
        // The handlers look rows up by drawn position, so the list takes the pack-grouped order.
        sidebarInstanceIds = byPack.values().stream().flatMap(List::stream).toList();

        // Headers and rows share one child index space, while select actions use an id-only index.
        // For example, packs a:[x,y] and b:[z] give children [a, x, y, b, z]: z is child 4 but
        // sends "inst.select:2".
        int childIndex = 0;
        int idIndex = 0;
        for (Map.Entry<String, List<String>> packEntry : byPack.entrySet()) {
            // Pack keys use '_' as separator; display them with ':'.
            String packLabel = packEntry.getKey().replace('_', ':');
            commandBuilder.append("#InstanceList", SIDEBAR_HEADER);
            commandBuilder.set("#InstanceList[" + childIndex + "] #Label.Text", packLabel);
            childIndex++;

            for (String id : packEntry.getValue()) {
                String row = "#InstanceList[" + childIndex + "]";
                commandBuilder.append("#InstanceList", SIDEBAR_ROW);
                commandBuilder.set(row + " #SelectBtn.Text", id);
                commandBuilder.set(row + " #Indicator.Visible", id.equals(selectedInstanceId));
                bindActivate(eventBuilder, row + " #SelectBtn", "inst.select:" + idIndex);
                childIndex++;
                idIndex++;
            }
        }
    }

    /**
     * The chip order and the "inst.mode:<i>" indexes both come from currentModeKeys, so a click
     * maps back to the same key. The lit chip is matched case-insensitively against selectedMode.
     */
    private void renderModeStrip(@Nonnull UICommandBuilder commandBuilder,
                                 @Nonnull UIEventBuilder eventBuilder) {
        commandBuilder.clear("#ModeStrip");
        for (int i = 0; i < currentModeKeys.size(); i++) {
            String mode = currentModeKeys.get(i);
            String row = "#ModeStrip[" + i + "]";
            commandBuilder.append("#ModeStrip", MODE_CHIP);
            commandBuilder.set(row + " #ModeBtn.Text", mode);
            commandBuilder.set(row + " #Indicator.Visible", mode.equalsIgnoreCase(selectedMode));
            bindActivate(eventBuilder, row + " #ModeBtn", "inst.mode:" + i);
        }
    }

    /**
     * Fills every control of the selected mode and binds its events. Numeric fields use Validating
     * bindings that carry the field text, while toggles use Activating bindings whose action
     * suffix encodes the choice.
     */
    private void renderModeBody(@Nonnull UICommandBuilder commandBuilder,
                                @Nonnull UIEventBuilder eventBuilder,
                                @Nonnull InstanceModifiers mods) {
        // Row 1: HP / DMG.
        commandBuilder.set("#MobHealth.Value", formatDouble(mods.getMobHealthMultiplier()));
        commandBuilder.set("#MobDamage.Value", formatDouble(mods.getMobDamageMultiplier()));
        commandBuilder.set("#BossHealth.Value", formatDouble(mods.getBossHealthMultiplier()));
        commandBuilder.set("#BossDamage.Value", formatDouble(mods.getBossDamageMultiplier()));

        bindValidating(eventBuilder, "#MobHealth", "inst.mobHealth");
        bindValidating(eventBuilder, "#MobDamage", "inst.mobDamage");
        bindValidating(eventBuilder, "#BossHealth", "inst.bossHealth");
        bindValidating(eventBuilder, "#BossDamage", "inst.bossDamage");

        // Row 2: Party scaling.
        PartyScaling party = effectivePartyScaling(mods);
        // These fields show the effective scaling, which may be inherited from the instance asset
        // or be a fresh default. Editing any one of them persists all four through
        // editablePartyScaling.
        commandBuilder.set("#PartyMobHealth.Value", formatDouble(party.getMobHealthPerPlayer()));
        commandBuilder.set("#PartyMinibossHealth.Value", formatDouble(party.getMinibossHealthPerPlayer()));
        commandBuilder.set("#PartyBossHealth.Value", formatDouble(party.getBossHealthPerPlayer()));
        commandBuilder.set("#PartyMaxPlayers.Value", String.valueOf(party.getMaxPlayers()));

        bindValidating(eventBuilder, "#PartyMobHealth", "inst.partyMob");
        bindValidating(eventBuilder, "#PartyMinibossHealth", "inst.partyMiniboss");
        bindValidating(eventBuilder, "#PartyBossHealth", "inst.partyBoss");
        bindValidating(eventBuilder, "#PartyMaxPlayers", "inst.partyMaxPlayers");

        // Row 3: Time limit + Entry limit, each with an unset button.
        Integer timeLimit = mods.getTimeLimitSeconds();
        // A null limit shows an empty field. Saving an empty field clears the limit, just as the
        // unset button does.
        commandBuilder.set("#TimeLimit.Value", timeLimit == null ? "" : String.valueOf(timeLimit));
        bindValidating(eventBuilder, "#TimeLimit", "inst.timeLimit");
        bindActivate(eventBuilder, "#TimeLimitUnset", "inst.timeLimit.unset");

        Integer entryLimit = mods.getAllowedEntryCount();
        commandBuilder.set("#EntryLimit.Value", entryLimit == null ? "" : String.valueOf(entryLimit));
        bindValidating(eventBuilder, "#EntryLimit", "inst.entryLimit");
        bindActivate(eventBuilder, "#EntryLimitUnset", "inst.entryLimit.unset");

        // Row 4: PvP.
        Boolean pvp = mods.getIsPvpEnabled();
        // PvP is three-state: true and false are explicit, and null means inherit. Exactly one of
        // the three chips is lit.
        commandBuilder.set("#PvpOn #Indicator.Visible", Boolean.TRUE.equals(pvp));
        commandBuilder.set("#PvpOff #Indicator.Visible", Boolean.FALSE.equals(pvp));
        commandBuilder.set("#PvpInherit #Indicator.Visible", pvp == null);
        bindActivate(eventBuilder, "#PvpOn #Btn", "inst.pvp:on");
        bindActivate(eventBuilder, "#PvpOff #Btn", "inst.pvp:off");
        bindActivate(eventBuilder, "#PvpInherit #Btn", "inst.pvp:inherit");

        // Row 4b: Spawn-return portal toggle.
        // "Enabled" = keep the portal; "Disabled" = remove it.
        boolean removePortal = mods.resolveRemoveSpawnReturnPortal();
        // The indicators show the resolved value, but there is no inherit chip. After either
        // button is pressed, the mode holds an explicit Boolean for this setting.
        commandBuilder.set("#SpawnReturnPortalEnabled #Indicator.Visible", !removePortal);
        commandBuilder.set("#SpawnReturnPortalDisabled #Indicator.Visible", removePortal);
        bindActivate(eventBuilder, "#SpawnReturnPortalEnabled #Btn", "inst.spawnPortal:enabled");
        bindActivate(eventBuilder, "#SpawnReturnPortalDisabled #Btn", "inst.spawnPortal:disabled");

        // Row 4c: NPC friendly fire toggle.
        boolean disableFf = mods.resolveDisableNpcFriendlyFire();
        commandBuilder.set("#NpcFriendlyFireEnabled #Indicator.Visible", !disableFf);
        commandBuilder.set("#NpcFriendlyFireDisabled #Indicator.Visible", disableFf);
        bindActivate(eventBuilder, "#NpcFriendlyFireEnabled #Btn", "inst.npcFf:enabled");
        bindActivate(eventBuilder, "#NpcFriendlyFireDisabled #Btn", "inst.npcFf:disabled");

        // Row 4d: Boss-kill rewards as drops.
        boolean bossDropsEffective = mods.resolveBossKillRewardsAsDrops();
        // Driven by the resolved value, so one of the two chips is always lit even when the mode
        // itself stores nothing.
        commandBuilder.set("#BossKillRewardsAsDropsOn #Indicator.Visible", bossDropsEffective);
        commandBuilder.set("#BossKillRewardsAsDropsOff #Indicator.Visible", !bossDropsEffective);
        bindActivate(eventBuilder, "#BossKillRewardsAsDropsOn #Btn", "inst.bossLoot.toggle:on");
        bindActivate(eventBuilder, "#BossKillRewardsAsDropsOff #Btn", "inst.bossLoot.toggle:off");

        // Row 5: drop-list replacements (autocomplete pickers + map list).
        renderMapList(commandBuilder, eventBuilder, "#DropListList", mods.getDropListReplacements(), "inst.drop");
        // Autocomplete with free typing, so keys missing from the
        // ItemDropList asset registry can still be entered.
        renderAutocomplete(commandBuilder, eventBuilder, "#DropListAddFrom", registeredDropListIds());
        // The "to" picker offers the same registry keys as the "from" picker. Each picker keeps
        // its own query under its outer id in dropdownQueries.
        renderAutocomplete(commandBuilder, eventBuilder, "#DropListAddTo", registeredDropListIds());
        // The add button sends both pickers' current input text, as @TextValue (from) and
        // @TextValue2 (to). addMapEntry ignores the add if either is blank.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                "#DropListAddBtn",
                EventData.of("Action", "inst.drop.add")
                        .append("@TextValue", "#DropListAddFrom #Input.Value")
                        .append("@TextValue2", "#DropListAddTo #Input.Value"),
                false);

        // Row 6: block-spawner replacements. Same pattern.
        renderMapList(commandBuilder, eventBuilder, "#SpawnerList", mods.getBlockSpawnerReplacements(), "inst.spawner");
        // Spawner pickers list BlockSpawnerTable keys and otherwise behave like the drop-list
        // pickers.
        renderAutocomplete(commandBuilder, eventBuilder, "#SpawnerAddFrom", registeredSpawnerIds());
        renderAutocomplete(commandBuilder, eventBuilder, "#SpawnerAddTo", registeredSpawnerIds());
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                "#SpawnerAddBtn",
                EventData.of("Action", "inst.spawner.add")
                        .append("@TextValue", "#SpawnerAddFrom #Input.Value")
                        .append("@TextValue2", "#SpawnerAddTo #Input.Value"),
                false);

        // Row 7: death overrides. If mods.getDeathOverrides() is null the
        // controls show empty values; the first edit calls
        // ensureDeathOverrides() to create and persist one.
        DeathOverrides death = mods.getDeathOverrides();
        // A missing override object or field is shown as "", which also makes withCurrentValue
        // leave the option list unchanged.
        String currentRespawn = (death != null && death.getRespawnController() != null)
                ? death.getRespawnController() : "";
        String currentLossMode = (death != null && death.getItemsLossMode() != null)
                ? death.getItemsLossMode() : "";
        // Merging the current value into the options lets a stored value that is not a registered
        // id still appear as the dropdown's value.
        populateDropdownEntries(commandBuilder, "#DeathRespawnDD",
                withCurrentValue(registeredRespawnControllerIds(), currentRespawn));
        populateDropdownEntries(commandBuilder, "#DeathLossModeDD",
                withCurrentValue(lossModeIds(), currentLossMode));
        // The values are set after the Entries, so each value is already among the dropdown's
        // options when it is applied.
        commandBuilder.set("#DeathRespawnDD.Value", currentRespawn);
        commandBuilder.set("#DeathLossModeDD.Value", currentLossMode);
        // The dropdowns report through ValueChanged with @TextValue. The handler turns a blank
        // choice into null.
        bindValueChanged(eventBuilder, "#DeathRespawnDD", "inst.death.respawn");
        bindValueChanged(eventBuilder, "#DeathLossModeDD", "inst.death.lossMode");

        // This can only be true when death is non-null, because currentLossMode is "" whenever
        // death is null. That is what lets the block below call death's getters directly.
        boolean showAmountRows = "CONFIGURED".equalsIgnoreCase(currentLossMode);
        commandBuilder.set("#DeathAmountRow.Visible", showAmountRows);
        commandBuilder.set("#DeathDurabilityRow.Visible", showAmountRows);

        // The amount and durability fields are bound only while visible. Changing the loss mode
        // refreshes the page so they appear or disappear.
        if (showAmountRows) {
            commandBuilder.set("#DeathAmount.Value",
                    death.getItemsAmountLossPercentage() == null
                            ? "" : formatDouble(death.getItemsAmountLossPercentage()));
            commandBuilder.set("#DeathDurability.Value",
                    death.getItemsDurabilityLossPercentage() == null
                            ? "" : formatDouble(death.getItemsDurabilityLossPercentage()));
            bindValidating(eventBuilder, "#DeathAmount", "inst.death.amount");
            bindValidating(eventBuilder, "#DeathDurability", "inst.death.durability");
        }
    }

    /** Render a list of (From -> To) pairs with one Remove button per row. */
    private void renderMapList(@Nonnull UICommandBuilder commandBuilder,
                               @Nonnull UIEventBuilder eventBuilder,
                               @Nonnull String listSelector,
                               @Nonnull Map<String, String> map,
                               @Nonnull String actionPrefix) {
        // Keys are sorted so that rows keep a stable order between refreshes, because HashMap
        // iteration order is not stable.
        commandBuilder.clear(listSelector);
        List<String> orderedKeys = new ArrayList<>(map.keySet());
        Collections.sort(orderedKeys);
        for (int i = 0; i < orderedKeys.size(); i++) {
            String key = orderedKeys.get(i);
            String value = map.get(key);
            String row = listSelector + "[" + i + "]";
            commandBuilder.append(listSelector, MAP_ROW);
            commandBuilder.set(row + " #From.Text", key);
            commandBuilder.set(row + " #To.Text", value != null ? value : "");
            // Removal is keyed by the map key rather than the row index. A remove therefore
            // targets the same entry even if the map changed since this render.
            bindActivate(eventBuilder, row + " #RemoveBtn", actionPrefix + ".remove:" + key);
        }
    }

    /**
     * Replace the dropdown's Entries with {@code options}. If {@code options}
     * is empty, the dropdown is cleared instead.
     */
    private void populateDropdownEntries(@Nonnull UICommandBuilder commandBuilder,
                                         @Nonnull String selector,
                                         @Nonnull List<String> options) {
        // Clearing an empty list avoids sending an empty Entries list.
        if (options.isEmpty()) {
            commandBuilder.clear(selector);
            return;
        }
        // Each entry uses the option text both as its label and as its value, so the value sent
        // back equals the displayed string.
        List<DropdownEntryInfo> entries = new ArrayList<>(options.size());
        for (String opt : options) {
            entries.add(new DropdownEntryInfo(LocalizableString.fromString(opt), opt));
        }
        commandBuilder.set(selector + ".Entries", entries);
    }

    /**
     * Autocomplete widget: a text field ({@code #Input}) plus a suggestions
     * group ({@code #Suggestions}). Suggestions are rebuilt from the stored
     * query on every render and are shown only when the query is non-blank
     * and doesn't exactly match an option. At most
     * {@link #AUTOCOMPLETE_SUGGESTION_LIMIT} rows are shown; picking one fires
     * {@code ac.pick}, which stores the value as the query.
     *
     * @param outerId     id of the widget's outer element
     * @param fullOptions full list of options to filter
     */
    private void renderAutocomplete(@Nonnull UICommandBuilder commandBuilder,
                                    @Nonnull UIEventBuilder eventBuilder,
                                    @Nonnull String outerId,
                                    @Nonnull List<String> fullOptions) {
        // The query survives refreshPage because it lives in dropdownQueries rather than in the
        // client field. An absent key means an empty query.
        String query = dropdownQueries.getOrDefault(outerId, "");
        // #Input is the text field — set value, bind ValueChanged. The action
        // string carries which autocomplete fired.
        commandBuilder.set(outerId + " #Input.Value", query);
        // Every edit of the field sends "ac.search:<outerId>" with the new text. That event stores
        // the query and refreshes, which rebuilds the suggestions below.
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                outerId + " #Input",
                EventData.of("Action", "ac.search:" + outerId)
                        .append("@TextValue", outerId + " #Input.Value"),
                false);

        // Suggestion rows are appended to #Suggestions.
        commandBuilder.clear(outerId + " #Suggestions");

        // The exact-match test uses the trimmed query. For example, "drops_common " against the
        // option "Drops_Common" closes the list, so a completed pick does not keep suggesting
        // itself.
        if (query.isBlank() || containsIgnoreCase(fullOptions, query.trim())) {
            // Closed state: hide the suggestions.
            commandBuilder.set(outerId + " #Suggestions.Visible", false);
            return;
        }

        // Filtering receives the untrimmed query and trims it itself.
        List<String> filtered = filterOptions(fullOptions, query);
        if (filtered.isEmpty()) {
            // Empty filter result: hide the dropdown rather than show "no
            // matches".
            commandBuilder.set(outerId + " #Suggestions.Visible", false);
            return;
        }

        commandBuilder.set(outerId + " #Suggestions.Visible", true);
        // For example, 3 matches show 3 rows, and 500 matches show 200.
        int shown = Math.min(filtered.size(), AUTOCOMPLETE_SUGGESTION_LIMIT);
        for (int i = 0; i < shown; i++) {
            String candidate = filtered.get(i);
            String row = outerId + " #Suggestions[" + i + "]";
            commandBuilder.append(outerId + " #Suggestions", AUTOCOMPLETE_SUGGESTION);
            commandBuilder.set(row + " #Pick.Text", candidate);
            // The picked value is embedded after a second colon. The ac.pick handler splits at the
            // first colon after the prefix, so a candidate containing ':' comes back intact.
            bindActivate(eventBuilder, row + " #Pick", "ac.pick:" + outerId + ":" + candidate);
        }
    }

    /**
     * Used to detect an exact case-insensitive match that should close the suggestions.
     */
    private static boolean containsIgnoreCase(@Nonnull List<String> options, @Nonnull String value) {
        for (String o : options) if (o.equalsIgnoreCase(value)) return true;
        return false;
    }

    /**
     * Filter {@code options} by a case-insensitive prefix or substring match
     * against {@code query}. Prefix matches sort first; substring matches
     * follow.
     */
    @Nonnull
    private static List<String> filterOptions(@Nonnull List<String> options, @Nullable String query) {
        // A blank query returns the input list itself rather than a copy. renderAutocomplete never
        // reaches this with a blank query.
        if (query == null || query.isBlank()) return options;
        // For example, options [Zombie_Drops, Drops_Common, Skeleton] with query "drop" give
        // [Drops_Common, Zombie_Drops]: the prefix match comes first, the substring match follows,
        // and Skeleton is dropped.
        String q = query.toLowerCase(Locale.ROOT).trim();
        List<String> startsWith = new ArrayList<>();
        List<String> contains = new ArrayList<>();
        for (String o : options) {
            String lower = o.toLowerCase(Locale.ROOT);
            if (lower.startsWith(q)) {
                startsWith.add(o);
            } else if (lower.contains(q)) {
                contains.add(o);
            }
        }
        startsWith.addAll(contains);
        return startsWith;
    }

    // =========================================================================
    // Event handling
    // =========================================================================

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull ConfigEventData data) {
        // Events without an Action field are ignored.
        String action = data.action;
        if (action == null) return;

        // Top tab switch — short-circuits before any inst.* gate.
        if (action.startsWith("tab:")) {
            // An unknown tab id changes nothing and does not refresh the page.
            String tab = action.substring(4);
            if (tab.equals(activeTopTab)) return;
            if (TAB_GENERAL.equals(tab) || TAB_INSTANCES.equals(tab)) {
                activeTopTab = tab;
                refreshPage();
            }
            return;
        }

        // Autocomplete query update — `ac.search:<outerId>`, fired by the
        // ValueChanged binding on the widget's #Input. Skip the rebuild when
        // the new query equals what's already stored.
        if (action.startsWith("ac.search:")) {
            // The raw query is stored untrimmed, since trimming happens only when matching. An
            // empty query removes the key, which getOrDefault then reads as "".
            String outerId = action.substring("ac.search:".length());
            String query = data.textValue != null ? data.textValue : "";
            String existing = dropdownQueries.getOrDefault(outerId, "");
            if (query.equals(existing)) return; // no-op rebuild
            if (query.isEmpty()) {
                dropdownQueries.remove(outerId);
            } else {
                dropdownQueries.put(outerId, query);
            }
            refreshPage();
            return;
        }

        // Suggestion picked — `ac.pick:<outerId>:<value>`. Splits at the
        // FIRST colon after the prefix, so values containing ':' still parse
        // correctly because outerId itself has no colons.
        if (action.startsWith("ac.pick:")) {
            String rest = action.substring("ac.pick:".length());
            int sep = rest.indexOf(':');
            // Both parts must be non-empty. For example, "#DropListAddFrom:Foo:Bar" gives the
            // outer id "#DropListAddFrom" and the value "Foo:Bar", while "#X:" is ignored.
            if (sep > 0 && sep < rest.length() - 1) {
                String outerId = rest.substring(0, sep);
                String value = rest.substring(sep + 1);
                // The picked value becomes the query. After the refresh it exactly matches an
                // option, so the suggestions close and the input shows the value.
                dropdownQueries.put(outerId, value);
                refreshPage();
            }
            return;
        }

        // Actions matching none of the prefixes fall through and are ignored.
        if (action.startsWith("fwk.")) {
            handleFrameworkAction(action, data);
        } else if (action.startsWith("inst.")) {
            handleInstanceAction(action, data);
        }
    }

    /**
     * The prefixed actions are tested before the switch because their suffix varies and a switch
     * matches only whole strings.
     */
    private void handleFrameworkAction(@Nonnull String action, @Nonnull ConfigEventData data) {
        FrameworkConfig cfg = MajorDungeons.get().getConfig();
        FrameworkConfig.HudPosition hud = cfg.getHudPosition();

        if (action.startsWith("fwk.hud.mode:")) {
            hud.setMode(action.substring("fwk.hud.mode:".length()));
            saveFramework();
            refreshPage();
            return;
        }
        if (action.startsWith("fwk.bossBar:")) {
            // Any suffix other than exactly "native" turns the native bar off.
            cfg.setNativeBossBar("native".equals(action.substring("fwk.bossBar:".length())));
            saveFramework();
            refreshPage();
            return;
        }

        switch (action) {
            case "fwk.hud.x" -> {
                // An unparsable value skips the save. There is no refresh, so the typed text stays
                // in the field.
                Integer v = parseInt(data.numValue);
                if (v != null) {
                    hud.setX(v);
                    saveFramework();
                }
            }
            case "fwk.hud.y" -> {
                Integer v = parseInt(data.numValue);
                if (v != null) {
                    hud.setY(v);
                    saveFramework();
                }
            }
            case "fwk.blacklist.add" -> {
                String pattern = data.textValue;
                // Blank input is rejected. Non-blank input is trimmed and appended even if the
                // same pattern already exists, in which case it shows as another row.
                if (pattern == null || pattern.isBlank()) return;
                String[] existing = currentBlacklist(cfg);
                // The list is rebuilt as an array one slot longer, with the new pattern last. For
                // example, [a, b] plus "c" gives [a, b, c].
                String[] updated = Arrays.copyOf(existing, existing.length + 1);
                updated[existing.length] = pattern.trim();
                cfg.setSummonedMountsWorldBlacklist(updated);
                saveFramework();
                refreshPage();
            }
            case "fwk.familiars.add" -> {
                String pattern = data.textValue;
                if (pattern == null || pattern.isBlank()) return;
                String[] existing = currentFamiliarBlacklist(cfg);
                String[] updated = Arrays.copyOf(existing, existing.length + 1);
                updated[existing.length] = pattern.trim();
                cfg.setFamiliarsWorldBlacklist(updated);
                saveFramework();
                refreshPage();
            }
            default -> {
                if (action.startsWith("fwk.blacklist.remove:")) {
                    // A non-numeric suffix becomes -1 through parseIndex, so removeAt returns null
                    // and nothing is saved.
                    int idx = parseIndex(action.substring("fwk.blacklist.remove:".length()));
                    String[] existing = currentBlacklist(cfg);
                    String[] updated = removeAt(existing, idx);
                    if (updated == null) return;
                    cfg.setSummonedMountsWorldBlacklist(updated);
                    saveFramework();
                    refreshPage();
                } else if (action.startsWith("fwk.familiars.remove:")) {
                    int idx = parseIndex(action.substring("fwk.familiars.remove:".length()));
                    String[] existing = currentFamiliarBlacklist(cfg);
                    String[] updated = removeAt(existing, idx);
                    if (updated == null) return;
                    cfg.setFamiliarsWorldBlacklist(updated);
                    saveFramework();
                    refreshPage();
                }
            }
        }
    }

    @Nullable
    private static String[] removeAt(@Nonnull String[] existing, int idx) {
        // For example, ["a","b","c"] with idx 1 gives ["a","c"]. An index outside 0..length-1
        // returns null, which callers treat as "do nothing".
        if (idx < 0 || idx >= existing.length) return null;
        String[] updated = new String[existing.length - 1];
        int j = 0;
        for (int i = 0; i < existing.length; i++) if (i != idx) updated[j++] = existing[i];
        return updated;
    }

    @Nonnull
    private static String[] currentFamiliarBlacklist(@Nonnull FrameworkConfig cfg) {
        // Converts the live list into an array for the array-taking setter, so the add and remove
        // helpers can build a new array.
        return cfg.getFamiliarsWorldBlacklist().toArray(new String[0]);
    }

    /**
     * Without the service, every instance action is ignored.
     */
    private void handleInstanceAction(@Nonnull String action, @Nonnull ConfigEventData data) {
        DungeonModifiersService svc = DungeonFramework.get().getDungeonModifiersService();
        if (svc == null) return;

        if (action.startsWith("inst.select:")) {
            int idx = parseIndex(action.substring("inst.select:".length()));
            // The index refers to the sidebarInstanceIds built by the last render. Out-of-range or
            // unparsable indexes are dropped.
            if (idx < 0 || idx >= sidebarInstanceIds.size()) return;
            String newId = sidebarInstanceIds.get(idx);
            // Clicking the already-selected instance does not refresh the page.
            if (newId.equals(selectedInstanceId)) return;
            selectedInstanceId = newId;
            // Keep selectedMode if the new instance has it; otherwise reset.
            refreshPage();
            return;
        }
        if (action.startsWith("inst.mode:")) {
            int idx = parseIndex(action.substring("inst.mode:".length()));
            // The index refers to currentModeKeys from the last render. Re-selecting the current
            // mode, matched case-insensitively, is a no-op.
            if (idx < 0 || idx >= currentModeKeys.size()) return;
            String newMode = currentModeKeys.get(idx);
            if (newMode.equalsIgnoreCase(selectedMode)) return;
            selectedMode = newMode;
            refreshPage();
            return;
        }

        // Remaining actions are all row-level mutations against (instanceId,
        // selectedMode). Guard against missing selection.
        if (selectedInstanceId == null) return;
        // The entry and mode are resolved from the current selection on every event. The edit
        // therefore lands on whatever is selected now, not on what was selected when the event was
        // bound.
        InstanceModifierEntry entry = svc.getEntry(selectedInstanceId);
        if (entry == null) return;
        InstanceModifiers mods = entry.resolveMode(selectedMode);
        if (mods == null) return;
        final String instanceId = selectedInstanceId;

        switch (action) {
            case "inst.mobHealth" -> {
                Double v = parseDouble(data.numValue);
                if (v != null) {
                    mods.setMobHealthMultiplier(v);
                    svc.saveForInstance(instanceId);
                    // Only HP-related edits (mob, boss and party fields) sweep live worlds. The
                    // damage multiplier cases below only save.
                    sweepLiveWorldsForHealthChange(instanceId);
                }
            }
            case "inst.mobDamage" -> {
                Double v = parseDouble(data.numValue);
                if (v != null) {
                    mods.setMobDamageMultiplier(v);
                    svc.saveForInstance(instanceId);
                }
            }
            case "inst.bossHealth" -> {
                Double v = parseDouble(data.numValue);
                if (v != null) {
                    mods.setBossHealthMultiplier(v);
                    svc.saveForInstance(instanceId);
                    sweepLiveWorldsForHealthChange(instanceId);
                }
            }
            case "inst.bossDamage" -> {
                Double v = parseDouble(data.numValue);
                if (v != null) {
                    mods.setBossDamageMultiplier(v);
                    svc.saveForInstance(instanceId);
                }
            }
            case "inst.partyMob" -> {
                Double v = parseDouble(data.numValue);
                if (v != null) {
                    // editablePartyScaling attaches a copy of the effective scaling on first edit,
                    // so the other three party values are saved with their inherited numbers. For
                    // example, with an asset setting mob 0.5 and max 4, editing boss to 0.3 stores
                    // {mob 0.5, max 4, boss 0.3}.
                    editablePartyScaling(mods).setMobHealthPerPlayer(v);
                    svc.saveForInstance(instanceId);
                    sweepLiveWorldsForHealthChange(instanceId);
                }
            }
            case "inst.partyMiniboss" -> {
                Double v = parseDouble(data.numValue);
                if (v != null) {
                    editablePartyScaling(mods).setMinibossHealthPerPlayer(v);
                    svc.saveForInstance(instanceId);
                    sweepLiveWorldsForHealthChange(instanceId);
                }
            }
            case "inst.partyBoss" -> {
                Double v = parseDouble(data.numValue);
                if (v != null) {
                    editablePartyScaling(mods).setBossHealthPerPlayer(v);
                    svc.saveForInstance(instanceId);
                    sweepLiveWorldsForHealthChange(instanceId);
                }
            }
            case "inst.partyMaxPlayers" -> {
                Integer v = parseInt(data.numValue);
                if (v != null) {
                    editablePartyScaling(mods).setMaxPlayers(v);
                    svc.saveForInstance(instanceId);
                    sweepLiveWorldsForHealthChange(instanceId);
                }
            }
            case "inst.timeLimit" -> {
                // A blank field clears the limit. Invalid text leaves the old value, and the entry
                // is saved either way.
                if (data.numValue == null || data.numValue.isBlank()) {
                    mods.setTimeLimitSeconds(null);
                } else {
                    Integer v = parseInt(data.numValue);
                    if (v != null) mods.setTimeLimitSeconds(v);
                }
                svc.saveForInstance(instanceId);
            }
            case "inst.timeLimit.unset" -> {
                mods.setTimeLimitSeconds(null);
                svc.saveForInstance(instanceId);
                // The unset button refreshes so that the field redraws as empty. A typed edit does
                // not refresh.
                refreshPage();
            }
            case "inst.entryLimit" -> {
                if (data.numValue == null || data.numValue.isBlank()) {
                    mods.setAllowedEntryCount(null);
                } else {
                    Integer v = parseInt(data.numValue);
                    if (v != null) mods.setAllowedEntryCount(v);
                }
                svc.saveForInstance(instanceId);
            }
            case "inst.entryLimit.unset" -> {
                mods.setAllowedEntryCount(null);
                svc.saveForInstance(instanceId);
                refreshPage();
            }
            default -> {
                // Unknown suffixes return before saving. The same guard applies to each toggle
                // below.
                if (action.startsWith("inst.pvp:")) {
                    String tag = action.substring("inst.pvp:".length());
                    switch (tag) {
                        case "on" -> mods.setIsPvpEnabled(Boolean.TRUE);
                        case "off" -> mods.setIsPvpEnabled(Boolean.FALSE);
                        case "inherit" -> mods.setIsPvpEnabled(null);
                        default -> { return; }
                    }
                    svc.saveForInstance(instanceId);
                    refreshPage();
                } else if (action.startsWith("inst.spawnPortal:")) {
                    String tag = action.substring("inst.spawnPortal:".length());
                    // "enabled" keeps the portal (remove=false); "disabled"
                    // removes it (remove=true).
                    switch (tag) {
                        // The button names are inverted relative to the stored flag: "enabled"
                        // stores remove=false and "disabled" stores remove=true.
                        case "enabled" -> mods.setRemoveSpawnReturnPortal(Boolean.FALSE);
                        case "disabled" -> mods.setRemoveSpawnReturnPortal(Boolean.TRUE);
                        default -> { return; }
                    }
                    svc.saveForInstance(instanceId);
                    refreshPage();
                } else if (action.startsWith("inst.npcFf:")) {
                    String tag = action.substring("inst.npcFf:".length());
                    // "enabled" leaves NPC friendly fire on; "disabled" turns
                    // it off. Maps directly: enabled->false, disabled->true.
                    switch (tag) {
                        case "enabled" -> mods.setDisableNpcFriendlyFire(Boolean.FALSE);
                        case "disabled" -> mods.setDisableNpcFriendlyFire(Boolean.TRUE);
                        default -> { return; }
                    }
                    svc.saveForInstance(instanceId);
                    refreshPage();
                } else if (action.startsWith("inst.bossLoot.toggle:")) {
                    String tag = action.substring("inst.bossLoot.toggle:".length());
                    // "on" gives boss-kill rewards as drops; "off" explicitly
                    // disables that for this mode.
                    switch (tag) {
                        case "on" -> mods.setBossKillRewardsAsDrops(Boolean.TRUE);
                        case "off" -> mods.setBossKillRewardsAsDrops(Boolean.FALSE);
                        default -> { return; }
                    }
                    svc.saveForInstance(instanceId);
                    refreshPage();
                } else switch (action) {
                    case "inst.drop.add" -> {
                        // When either side is blank, the map is left untouched, but the save and
                        // refresh still run. A "from" key that already exists has its target
                        // replaced.
                        addMapEntry(mods.getDropListReplacements(), data.textValue, data.textValue2,
                                mods::setDropListReplacements);
                        svc.saveForInstance(instanceId);
                        refreshPage();
                    }
                    case "inst.spawner.add" -> {
                        addMapEntry(mods.getBlockSpawnerReplacements(), data.textValue, data.textValue2,
                                mods::setBlockSpawnerReplacements);
                        svc.saveForInstance(instanceId);
                        refreshPage();
                    }
                    default -> {
                        if (action.startsWith("inst.drop.remove:")) {
                            // The key is taken verbatim from the action suffix and matched
                            // exactly, including case, by removeMapEntry.
                            String key = action.substring("inst.drop.remove:".length());
                            removeMapEntry(mods.getDropListReplacements(), key, mods::setDropListReplacements);
                            svc.saveForInstance(instanceId);
                            refreshPage();
                        } else if (action.startsWith("inst.spawner.remove:")) {
                            String key = action.substring("inst.spawner.remove:".length());
                            removeMapEntry(mods.getBlockSpawnerReplacements(), key, mods::setBlockSpawnerReplacements);
                            svc.saveForInstance(instanceId);
                            refreshPage();
                        } else if (action.startsWith("inst.death.")) {
                            // Death-override row. Always materialise a
                            // DeathOverrides instance so the operator can
                            // set values even on entries that had no prior
                            // overrides.
                            DeathOverrides overrides = ensureDeathOverrides(mods);
                            // ensureDeathOverrides has already attached an overrides object to
                            // mods by this point, even for an unrecognised inst.death.* action
                            // that then returns without saving.
                            boolean refreshAfter = false;
                            switch (action) {
                                case "inst.death.respawn" -> {
                                    overrides.setRespawnController(blankToNull(data.textValue));
                                }
                                case "inst.death.lossMode" -> {
                                    overrides.setItemsLossMode(blankToNull(data.textValue));
                                    refreshAfter = true; // toggle amount-block visibility
                                }
                                case "inst.death.amount" -> {
                                    // parseDouble returns null for blank or invalid text, so
                                    // clearing or mistyping this field stores null. This differs
                                    // from the time limit, which keeps its old value on invalid
                                    // input.
                                    overrides.setItemsAmountLossPercentage(parseDouble(data.numValue));
                                }
                                case "inst.death.durability" -> {
                                    overrides.setItemsDurabilityLossPercentage(parseDouble(data.numValue));
                                }
                                default -> { return; }
                            }
                            svc.saveForInstance(instanceId);
                            if (refreshAfter) {
                                refreshPage();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every framework change, including blacklist edits, saves the whole config and then reapplies
     * the HUD position to all open instance HUDs.
     */
    private void saveFramework() {
        MajorDungeons.get().saveConfig();
        // Push HUD position changes to the open instance HUDs.
        CustomInstanceHudService instanceHud = DungeonFramework.get().getInstanceHudService();
        if (instanceHud != null) {
            instanceHud.applyPositionToAll();
        }
    }

    /** Party scaling currently in effect: the mode's own, else the instance
     * asset's, else a fresh default. */
    @Nonnull
    private PartyScaling effectivePartyScaling(@Nonnull InstanceModifiers mods) {
        // For example, if the mode has no scaling but the selected instance's asset has one, the
        // asset's object is returned. If neither has one, a new default is returned on each call.
        if (mods.getPartyScaling() != null) return mods.getPartyScaling();
        DungeonFrameworkInstanceConfigAsset asset = (selectedInstanceId != null)
                ? DungeonFrameworkInstanceConfigAsset.getAssetMap().getAsset(selectedInstanceId)
                : null;
        if (asset != null && asset.getPartyScaling() != null) return asset.getPartyScaling();
        return new PartyScaling();
    }

    /** Materialise the persistent party-scaling sub-object for editing.
     * Clones from the effective value so unset fields carry their inherited
     * values rather than {@link PartyScaling}'s defaults. */
    @Nonnull
    private PartyScaling editablePartyScaling(@Nonnull InstanceModifiers mods) {
        // The copy is attached only when the mode has no scaling of its own. After that, edits go
        // straight to the mode's object.
        if (mods.getPartyScaling() == null) {
            mods.setPartyScaling(effectivePartyScaling(mods).copy());
        }
        return mods.getPartyScaling();
    }

    /**
     * Re-stamp HP scaling on the live entities of currently-loaded worlds
     * that belong to {@code instanceId} AND whose active mode matches
     * {@link #selectedMode}.
     */
    private void sweepLiveWorldsForHealthChange(@Nonnull String instanceId) {
        // The sweep targets worlds whose dungeon id matches and whose active mode equals
        // selectedMode, ignoring case. Worlds running other modes of the same instance are left
        // alone.
        DungeonModifiersService svc = DungeonFramework.get().getDungeonModifiersService();
        if (svc == null) return;
        for (var e : Universe.get().getWorlds().entrySet()) {
            World world = e.getValue();
            if (world == null) continue;
            String worldInstanceId = InstanceUtil.getDungeonId(world);
            if (!instanceId.equals(worldInstanceId)) continue;
            String activeMode = svc.getWorldMode(world.getName());
            if (!activeMode.equalsIgnoreCase(selectedMode)) continue;
            // The sweep is handed to world.execute rather than run inline, so MobScalingService
            // works through the world's own execution path.
            world.execute(() -> MobScalingService.sweepWorldHealth(world));
        }
    }

    /**
     * Rebuilds the tab strip and the active tab into fresh builders and sends them as an update to
     * the already-open page. Unlike build, it does not append the page document again.
     */
    private void refreshPage() {
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        renderTopTabs(commandBuilder, eventBuilder);
        renderActiveTab(commandBuilder, eventBuilder);
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    // =========================================================================
    // Helpers — registry lists, queries, parses, formatters
    // =========================================================================

    /**
     * Sorted ItemDropList keys from the asset registry; empty if the registry
     * can't be read.
     */
    @Nonnull
    private static List<String> registeredDropListIds() {
        // Any failure while reading the registry yields an empty list. The pickers then show no
        // suggestions, but free-typed keys still work.
        try {
            Map<String, ItemDropList> map = ItemDropList.getAssetMap().getAssetMap();
            List<String> ids = new ArrayList<>(map.keySet());
            Collections.sort(ids);
            return ids;
        } catch (Throwable e) {
            return List.of();
        }
    }

    /** Same pattern as {@link #registeredDropListIds()} but for BlockSpawnerTable. */
    @Nonnull
    private static List<String> registeredSpawnerIds() {
        // Used for both spawner pickers, and re-read on every render.
        try {
            Map<String, BlockSpawnerTable> map = BlockSpawnerTable.getAssetMap().getAssetMap();
            List<String> ids = new ArrayList<>(map.keySet());
            Collections.sort(ids);
            return ids;
        } catch (Throwable e) {
            return List.of();
        }
    }

    /**
     * Sorted ids registered with {@link RespawnController#CODEC}; falls back
     * to {@code HomeOrSpawnPoint} / {@code WorldSpawnPoint} if they can't be
     * read.
     */
    @Nonnull
    private static List<String> registeredRespawnControllerIds() {
        // The fallback keeps the respawn dropdown populated when the codec's id list cannot be
        // read.
        try {
            List<String> ids = new ArrayList<>(RespawnController.CODEC.getRegisteredIds());
            Collections.sort(ids);
            return ids;
        } catch (Throwable e) {
            return List.of("HomeOrSpawnPoint", "WorldSpawnPoint");
        }
    }

    /**
     * Items-loss-mode picker source: every {@link DeathConfig.ItemsLossMode}
     * name plus {@code CONSUME}.
     */
    @Nonnull
    private static List<String> lossModeIds() {
        // Enum names come in declaration order, with "CONSUME" appended last.
        List<String> ids = new ArrayList<>();
        for (DeathConfig.ItemsLossMode m : DeathConfig.ItemsLossMode.values()) {
            ids.add(m.name());
        }
        ids.add("CONSUME");
        return ids;
    }

    /**
     * Append {@code currentValue} to {@code options} if it isn't already
     * there (case-insensitive), so the dropdown can show a value that isn't
     * among the registered options.
     */
    @Nonnull
    private static List<String> withCurrentValue(@Nonnull List<String> options, @Nullable String currentValue) {
        // For example, options [A, B] with current "c" give [A, B, c], while current "a" returns
        // [A, B] unchanged. A blank current value never adds an entry.
        if (currentValue == null || currentValue.isBlank()) return options;
        for (String o : options) if (o.equalsIgnoreCase(currentValue)) return options;
        List<String> merged = new ArrayList<>(options.size() + 1);
        merged.addAll(options);
        merged.add(currentValue);
        return merged;
    }

    /** Sorted list of every instance id in the service's pack-key map. */
    @Nonnull
    private static List<String> sortedInstanceIds(@Nonnull DungeonModifiersService svc) {
        // The key set is copied before sorting, so the service's map is not reordered.
        List<String> ids = new ArrayList<>(svc.getInstanceToPackKey().keySet());
        Collections.sort(ids);
        return ids;
    }

    @Nonnull
    private static List<String> orderedModeKeys(@Nonnull InstanceModifierEntry entry) {
        // Default first, then the other modes in map order.
        List<String> keys = new ArrayList<>();
        for (String k : entry.getModes().keySet()) {
            // Two passes put Default (in any case) first and keep the remaining keys in the map's
            // iteration order. If there is no Default key, the strip has no Default chip.
            if (DEFAULT_MODE.equalsIgnoreCase(k)) keys.add(k);
        }
        for (String k : entry.getModes().keySet()) {
            if (!DEFAULT_MODE.equalsIgnoreCase(k)) keys.add(k);
        }
        return keys;
    }

    @Nonnull
    private static String[] currentBlacklist(@Nonnull FrameworkConfig cfg) {
        // Array snapshot of the mount blacklist, used by the add and remove paths to build a
        // replacement array.
        return cfg.getSummonedMountsWorldBlacklist().toArray(new String[0]);
    }

    private static void addMapEntry(@Nonnull Map<String, String> existing,
                                    @Nullable String from,
                                    @Nullable String to,
                                    @Nonnull Consumer<Map<String, String>> setter) {
        // Both sides are trimmed before storing. Blank or null on either side leaves the map and
        // the setter untouched.
        if (from == null || from.isBlank() || to == null || to.isBlank()) return;
        // The change is made on a fresh copy that is then handed to the setter, rather than
        // editing the map returned by the getter.
        Map<String, String> merged = mutableCopy(existing);
        merged.put(from.trim(), to.trim());
        setter.accept(merged);
    }

    private static void removeMapEntry(@Nonnull Map<String, String> existing,
                                       @Nonnull String key,
                                       @Nonnull Consumer<Map<String, String>> setter) {
        // An absent key skips the copy and the setter, leaving the stored map as it was.
        if (!existing.containsKey(key)) return;
        Map<String, String> merged = mutableCopy(existing);
        merged.remove(key);
        setter.accept(merged);
    }

    /** Build a fresh mutable Object2ObjectOpenHashMap from any Map. */
    @Nonnull
    private static Map<String, String> mutableCopy(@Nonnull Map<String, String> existing) {
        // The copy is presized to the source size and filled with putAll, so it holds the same
        // pairs in a new map.
        Object2ObjectOpenHashMap<String, String> copy = new Object2ObjectOpenHashMap<>(existing.size());
        copy.putAll(existing);
        return copy;
    }

    /**
     * Idempotent: returns {@code mods.getDeathOverrides()} if non-null, else
     * creates a fresh {@link DeathOverrides} with vanilla defaults, wires it
     * onto {@code mods}, and returns it. Used by {@code inst.death.*} editors
     * so the first user interaction materialises the persistence object.
     */
    @Nonnull
    private static DeathOverrides ensureDeathOverrides(@Nonnull InstanceModifiers mods) {
        DeathOverrides existing = mods.getDeathOverrides();
        if (existing != null) return existing;
        // The fresh object is attached to mods before it is returned. The caller's edit followed
        // by saveForInstance therefore persists it.
        DeathOverrides fresh = DeathOverrides.vanillaDefaults();
        mods.setDeathOverrides(fresh);
        return fresh;
    }

    /**
     * Click binding that sends only the Action string. Any argument is encoded after a colon in
     * the action itself.
     */
    private static void bindActivate(@Nonnull UIEventBuilder eventBuilder, @Nonnull String selector,
                                     @Nonnull String action) {
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector,
                EventData.of("Action", action), false);
    }

    private static void bindValidating(@Nonnull UIEventBuilder eventBuilder, @Nonnull String selector,
                                       @Nonnull String action) {
        eventBuilder.addEventBinding(CustomUIEventBindingType.Validating, selector,
                EventData.of("Action", action).append("@NumValue", selector + ".Value"),
                false);
    }

    /** ValueChanged binding that sends the element's value as
     * {@code @TextValue}. */
    private static void bindValueChanged(@Nonnull UIEventBuilder eventBuilder, @Nonnull String selector,
                                         @Nonnull String action) {
        // Used for the death-override dropdowns, whose handlers read data.textValue.
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, selector,
                EventData.of("Action", action).append("@TextValue", selector + ".Value"),
                false);
    }

    /** Parse an integer. Returns null on blank or invalid input. */
    @Nullable
    private static Integer parseInt(@Nullable String s) {
        // For example, " 42 " gives 42. "4.5", "abc" and out-of-range text such as "3000000000"
        // give null.
        if (s == null || s.isBlank()) return null;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Maps null, blank and invalid input to -1, which every index-taking handler rejects through
     * its bounds check.
     */
    private static int parseIndex(@Nullable String s) {
        Integer v = parseInt(s);
        return v != null ? v : -1;
    }

    @Nullable
    private static Double parseDouble(@Nullable String s) {
        // The text is trimmed before parsing. For example, "1.25" gives 1.25, while "1,25" gives
        // null.
        if (s == null || s.isBlank()) return null;
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    @Nullable
    private static String blankToNull(@Nullable String s) {
        // For example, "  Home  " gives "Home", and "   " gives null.
        return (s == null || s.isBlank()) ? null : s.trim();
    }

    @Nonnull
    private static String formatDouble(double v) {
        // Whole numbers are written with ".0" from the long value. For example, 3.0 gives "3.0"
        // and 1e7 gives "10000000.0" instead of "1.0E7". Fractions such as 0.75 use
        // String.valueOf.
        if (v == Math.floor(v) && !Double.isInfinite(v)) {
            return ((long) v) + ".0";
        }
        return String.valueOf(v);
    }

    // =========================================================================
    // Event data
    // =========================================================================

    public static final class ConfigEventData {
        /**
         * Decoded event payload. The fields stay null when the event did not carry that key, which
         * the handlers check for.
         */
        @Nullable String action;
        @Nullable String numValue;
        @Nullable String textValue;
        @Nullable String textValue2;

        @Nonnull
        public static final BuilderCodec<ConfigEventData> CODEC = BuilderCodec.<ConfigEventData>builder(ConfigEventData.class, ConfigEventData::new)
                .append(new KeyedCodec<>("Action", Codec.STRING, true),
                        (ConfigEventData d, String v) -> d.action = v, (ConfigEventData d) -> d.action).add()
                .append(new KeyedCodec<>("@NumValue", Codec.STRING, true),
                        (ConfigEventData d, String v) -> d.numValue = v, (ConfigEventData d) -> d.numValue).add()
                .append(new KeyedCodec<>("@TextValue", Codec.STRING, true),
                        (ConfigEventData d, String v) -> d.textValue = v, (ConfigEventData d) -> d.textValue).add()
                .append(new KeyedCodec<>("@TextValue2", Codec.STRING, true),
                        (ConfigEventData d, String v) -> d.textValue2 = v, (ConfigEventData d) -> d.textValue2).add()
                .build();
    }
}
