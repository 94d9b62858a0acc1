package com.evvoria.dungeonframework.features.instance.hud;

import com.evvoria.dungeonframework.DungeonFramework;
import com.evvoria.dungeonframework.FrameworkConfig;
import com.evvoria.dungeonframework.features.instance.DungeonFrameworkInstanceConfigAsset;
import com.evvoria.dungeonframework.features.instance.InstanceUtil;
import com.evvoria.dungeonframework.features.instance.modifiers.DungeonModifiersService;
import com.evvoria.dungeonframework.features.instance.modifiers.ModeDefinition;
import com.hypixel.hytale.builtin.portals.resources.PortalWorld;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Dungeon status panel shown while inside an instance world. The page is appended once on the
 * first build; afterwards only changed properties (visibility, translated text, colors, timer
 * fill, mode-tag anchor) are patched in place. Colors come from the asset hud settings.
 */
public final class CustomInstanceHud extends CustomUIHud {
    public static final String HUD_KEY = "DungeonFramework_InstanceHUD";
    private static final String UI_FILE_RIGHT = "Pages/DungeonFramework/HUD/CustomInstanceHUD.ui";
    private static final String UI_FILE_LEFT = "Pages/DungeonFramework/HUD/CustomInstanceHUDLeft.ui";
    private static final String KEY_TIME_UNTIL_CLOSE = "DungeonFramework.instance.hud.timeUntilClose";
    private static final String KEY_CLOSING = "DungeonFramework.instance.hud.closing";
    /** Panel metrics — preset positions use DEFAULT_TOP, custom positions use the configured Y. */
    private static final int PANEL_WIDTH = 322;
    private static final int PANEL_HEIGHT = 133;
    private static final int DEFAULT_TOP = 90;
    /** Horizontal offset from the screen edge for preset positions. */
    private static final int DEFAULT_EDGE = 12;
    /** Mode-tag pill Top when the timer bar is visible. */
    private static final int MODE_TAG_TOP = 95;
    /** Mode-tag pill Top when the timer bar is hidden — moved up under the title. */
    private static final int MODE_TAG_TOP_NO_TIMER = 58;
    private static final int MODE_TAG_WIDTH = 106;
    private static final int MODE_TAG_HEIGHT = 30;
    /** Number of discrete steps the timer fill is quantized to. */
    private static final int FILL_STEPS = 406;

    private final PlayerRef playerRef;
    private final DungeonFrameworkInstanceConfigAsset config;
    private final boolean positionLeft;
    /** lastUiState: selector → last sent value, for set-if-changed coalescing + anchor cache. */
    private final Map<String, Object> lastUiState = new HashMap<>();
    private final AtomicBoolean built = new AtomicBoolean(false);
    /** Whether the timer bar is currently drawn; decides where the mode tag sits. */
    private boolean barShown;

    public CustomInstanceHud(@Nonnull PlayerRef playerRef, @Nonnull DungeonFrameworkInstanceConfigAsset config,
                             boolean positionLeft) {
        super(playerRef, HUD_KEY);
        this.playerRef = playerRef;
        this.config = config;
        this.positionLeft = positionLeft;
    }

    @Override
    protected void build(@Nonnull UICommandBuilder builder) {
        // compareAndSet lets only the first caller through, even under concurrent calls. A second
        // build appends nothing, so the page and the state cache are never duplicated.
        if (!this.built.compareAndSet(false, true)) {
            return; // build runs at most once per instance
        }
        // The side is fixed for the life of this object. Switching sides needs a new hud, which
        // the service's reopen provides.
        builder.append(this.positionLeft ? UI_FILE_LEFT : UI_FILE_RIGHT);
        // Stamp the configured position over the .ui defaults at first build.
        builder.setObject("#CustomInstanceHUD.Anchor", panelAnchor());
        // lastUiState is empty here, so every property goes into this first builder. Later
        // refreshes only send what differs from the cache.
        computeState(builder);
    }

    /** True once the hud has been built. */
    public boolean isBuilt() {
        return this.built.get();
    }

    /** Live-apply config edits: restamp only the panel Anchor in place, without a rebuild. */
    public void applyPosition() {
        if (!this.isBuilt() || !this.playerRef.isValid()) {
            return;
        }
        UICommandBuilder builder = new UICommandBuilder();
        // The panel anchor is not kept in lastUiState, so this always sends, even when the
        // position is unchanged.
        builder.setObject("#CustomInstanceHUD.Anchor", panelAnchor());
        this.update(false, builder);
    }

    /** Which side this hud was built for. */
    public boolean isPositionLeft() {
        return this.positionLeft;
    }

    /**
     * Anchor for the panel: custom positions use the exact x/y measured from the left; presets use
     * a fixed top offset and measure from the left or right edge depending on the side.
     */
    @Nonnull
    private Anchor panelAnchor() {
        FrameworkConfig.HudPosition pos = DungeonFramework.get().getConfig().getHudPosition();
        Anchor anchor = new Anchor();
        // Custom positions ignore the side flag and always measure from the left edge.
        anchor.setTop(Value.of(pos.isCustom() ? pos.getY() : DEFAULT_TOP));
        anchor.setWidth(Value.of(PANEL_WIDTH));
        anchor.setHeight(Value.of(PANEL_HEIGHT));
        if (pos.isCustom()) {
            anchor.setLeft(Value.of(pos.getX()));
        } else if (this.positionLeft) {
            anchor.setLeft(Value.of(DEFAULT_EDGE));
        } else {
            anchor.setRight(Value.of(DEFAULT_EDGE));
        }
        return anchor;
    }

    /** Recompute the state and patch the HUD in place (driven by the refresh system). */
    public void refreshHud() {
        if (!this.built.get()) {
            return; // never update before build
        }
        if (!this.playerRef.isValid()) {
            return;
        }
        UICommandBuilder builder = new UICommandBuilder();
        // Nothing is sent unless at least one property differs from the cache.
        if (this.computeState(builder)) {
            this.update(false, builder);
        }
    }

    /**
     * Populate: instance title, optional subtitle, the timer state and the mode tag. Returns true
     * when anything changed; false when nothing changed or the player/hud settings are unavailable.
     */
    private boolean computeState(@Nonnull UICommandBuilder builder) {
        Ref<EntityStore> ref = this.playerRef.getReference();
        // This returns before touching the cache, so the next successful pass still compares
        // against the old values.
        if (ref == null || !ref.isValid()) {
            return false;
        }
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        DungeonFrameworkInstanceConfigAsset.HudSettings hud = this.config.getHud();
        if (hud == null) {
            return false;
        }

        boolean changed = false;

        String displayKey = hud.getDisplayNameKey();
        if (displayKey != null) {
            changed |= this.setTranslation(builder, "#InstanceTitle.Text", displayKey);
        } else {
            // When no translation key is configured, the title falls back to a name derived from
            // the config id.
            changed |= this.setText(builder, "#InstanceTitle.Text", InstanceUtil.toDisplayName(this.config.getId()));
        }
        changed |= this.setText(builder, "#InstanceTitle.Style.TextColor", hud.getDisplayNameColor());

        // Subtitle line — only shown when one is configured.
        String subtitleKey = hud.getSubtitleKey();
        changed |= this.setVisible(builder, "#InstanceSubtitle.Visible", subtitleKey != null);
        if (subtitleKey != null) {
            changed |= this.setTranslation(builder, "#InstanceSubtitle.Text", subtitleKey);
            changed |= this.setText(builder, "#InstanceSubtitle.Style.TextColor", hud.getSubtitleColor());
        }

        // Order matters: updateTimer sets barShown, and updateModeTag reads it to pick the pill's
        // Top.
        changed |= this.updateTimer(builder, world, hud);
        changed |= this.updateModeTag(builder, world);
        return changed;
    }

    /**
     * Show the mode pill (styled with the active mode's colors) when the world's active mode has a
     * display name, and hide it otherwise. The active mode is read from the modifiers service by
     * world name.
     */
    private boolean updateModeTag(@Nonnull UICommandBuilder builder, @Nonnull World world) {
        DungeonModifiersService svc = DungeonFramework.get().getDungeonModifiersService();
        // With no modifiers service the world counts as having no mode, and the pill is hidden.
        String activeMode = svc != null ? svc.getWorldMode(world.getName()) : null;
        ModeDefinition def =
                activeMode != null ? this.config.findMode(activeMode) : null;
        // No pill without a mode definition that has a display name.
        String displayKey = def != null ? def.getDisplayNameKey() : null;
        if (displayKey == null) {
            return this.setVisible(builder, "#ModeTag.Visible", false);
        }
        boolean changed = this.setVisible(builder, "#ModeTag.Visible", true);
        changed |= this.setTranslation(builder, "#ModeTagText.Text", displayKey);
        changed |= this.setText(builder, "#ModeTag.Background.Color", def.getDisplayNameColor());
        // Place the pill depending on whether the timer bar is drawn.
        changed |= this.setModeTagTop(builder, this.barShown ? MODE_TAG_TOP : MODE_TAG_TOP_NO_TIMER);
        return changed;
    }

    /**
     * Drive the timer rows from the world's {@link PortalWorld} resource: hidden when there is no
     * time limit; otherwise shows the remaining time and a proportional fill, or "closing" with the
     * bar hidden once the time has run out.
     */
    private boolean updateTimer(@Nonnull UICommandBuilder builder, @Nonnull World world,
                                @Nonnull DungeonFrameworkInstanceConfigAsset.HudSettings hud) {
        Store<EntityStore> worldStore = world.getEntityStore().getStore();
        // No store is treated the same as a missing portal world.
        PortalWorld portalWorld = worldStore != null
                ? worldStore.getResource(PortalWorld.getResourceType()) : null;
        boolean hasLimit = portalWorld != null && portalWorld.exists() && portalWorld.hasTimeLimit();

        boolean changed = this.setVisible(builder, "#TimerScrim.Visible", hasLimit);
        changed |= this.setVisible(builder, "#TimerText.Visible", hasLimit);

        if (!hasLimit) {
            this.barShown = false;
            return changed | this.setVisible(builder, "#TimerBar.Visible", false);
        }

        // Dungeon timer only.
        int totalSec = Math.max(1, portalWorld.getTimeLimitSeconds());
        // Rounded to whole seconds. A negative remainder is clamped to 0, which switches the text
        // to "closing".
        int remainingSec = Math.max(0, (int) Math.round(portalWorld.getRemainingSeconds(world)));
        boolean running = remainingSec > 0;

        if (running) {
            String time = formatMinSec(remainingSec);
            // The cache key carries the formatted time, so the message is resent only when the
            // shown time changes. For example, "4:59" becomes "4:58" once per second.
            changed |= this.setMessage(builder, "#TimerText.TextSpans",
                    KEY_TIME_UNTIL_CLOSE + "|" + time,
                    Message.translation(KEY_TIME_UNTIL_CLOSE).param("time", time));
        } else {
            changed |= this.setMessage(builder, "#TimerText.TextSpans", KEY_CLOSING,
                    Message.translation(KEY_CLOSING));
        }

        // The bar is only shown while time remains.
        this.barShown = running;
        changed |= this.setVisible(builder, "#TimerBar.Visible", running);
        if (running) {
            // Capped at 1.0 in case the remaining time exceeds the limit. For example, 300 of 600
            // seconds left gives 0.5.
            changed |= this.setFill(builder, Math.min(1.0, (double) remainingSec / totalSec));
            // Color both the solid layer and the Runics layer.
            String color = hud.getTimerBarColor();
            changed |= this.setText(builder, "#TimerFill.Bar.Color", color);
            changed |= this.setText(builder, "#TimerRunic.Bar.Color", color);
        }
        return changed;
    }

    /** {@code m:ss} — minutes un-padded, seconds always two digits (e.g. "1:01"). */
    @Nonnull
    private static String formatMinSec(int seconds) {
        // Minutes are never folded into hours: 3600 gives "60:00" and 5 gives "0:05".
        int s = Math.max(0, seconds);
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    // ---- set-if-changed property patches ----

    private boolean setText(@Nonnull UICommandBuilder builder, @Nonnull String sel, @Nullable String val) {
        // null and "" normalize to the same value, so switching between them sends nothing.
        String norm = val == null ? "" : val;
        Object prev = this.lastUiState.get(sel);
        if (Objects.equals(prev, norm)) {
            return false;
        }
        this.lastUiState.put(sel, norm);
        builder.set(sel, norm);
        return true;
    }

    /** Patch a label with a translation message. {@code key} is the cache discriminator. */
    private boolean setTranslation(@Nonnull UICommandBuilder builder, @Nonnull String sel, @Nonnull String key) {
        return this.setMessage(builder, sel, key, Message.translation(key));
    }

    /** Send a precomputed translation Message. {@code cacheKey} stands in for the message's
     *  identity (translation key, possibly suffixed with the formatted params) so an unchanged
     *  value sends nothing. */
    private boolean setMessage(@Nonnull UICommandBuilder builder, @Nonnull String sel,
                               @Nonnull String cacheKey, @Nonnull Message message) {
        Object prev = this.lastUiState.get(sel);
        // Only the cache key is compared, not the Message itself. Callers must fold any params
        // into the key, or a param change will not be sent.
        if (Objects.equals(prev, cacheKey)) {
            return false;
        }
        this.lastUiState.put(sel, cacheKey);
        builder.set(sel, message);
        return true;
    }

    private boolean setVisible(@Nonnull UICommandBuilder builder, @Nonnull String sel, boolean val) {
        Object prev = this.lastUiState.get(sel);
        // A missing entry compares unequal to both true and false, so the first call always sends.
        if (Objects.equals(prev, val)) {
            return false;
        }
        this.lastUiState.put(sel, val);
        builder.set(sel, val);
        return true;
    }

    /** Move the mode-tag pill's top edge. Set-if-changed so a steady state sends nothing; cached
     *  under its own key. */
    private boolean setModeTagTop(@Nonnull UICommandBuilder builder, int top) {
        Object prev = this.lastUiState.get("#ModeTag.Anchor");
        // Only the Top int is cached. Side, width and height are constant for this object, so they
        // need no comparison.
        if (prev instanceof Integer prevTop && prevTop == top) {
            return false;
        }
        this.lastUiState.put("#ModeTag.Anchor", top);
        Anchor anchor = new Anchor();
        // Pin the horizontal edge facing away from the panel's side.
        if (this.positionLeft) {
            anchor.setRight(Value.of(0));
        } else {
            anchor.setLeft(Value.of(0));
        }
        anchor.setTop(Value.of(top));
        anchor.setWidth(Value.of(MODE_TAG_WIDTH));
        anchor.setHeight(Value.of(MODE_TAG_HEIGHT));
        builder.setObject("#ModeTag.Anchor", anchor);
        return true;
    }

    /** Drive the two-layer timer fill, quantized to FILL_STEPS. Sends one value shared by the
     *  solid bar and its Runics overlay; set-if-changed on the step. */
    private boolean setFill(@Nonnull UICommandBuilder builder, double fraction) {
        // Example: fraction 0.5 gives step 203, which sends 0.5. Changes smaller than 1/406 of the
        // bar send nothing.
        int step = (int) Math.round(fraction * FILL_STEPS);
        Object prev = this.lastUiState.get("#TimerFill.Value");
        if (prev instanceof Integer prevStep && prevStep == step) {
            return false;
        }
        this.lastUiState.put("#TimerFill.Value", step);
        // The quantized step is sent, not the raw fraction, so the bar moves in fixed increments.
        double value = step / (double) FILL_STEPS;
        builder.set("#TimerFill.Value", value);
        builder.set("#TimerRunic.Value", value);
        return true;
    }
}
