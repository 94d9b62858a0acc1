package com.evvoria.dungeonframework.features.boss.hud;

import com.evvoria.dungeonframework.features.boss.DungeonFrameworkBossAsset;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Per-player boss bar with a hard health bar that snaps to the latest value and a damaged bar
 * beneath it that holds after a hit and then decays toward the health value.
 */
public final class BossBarHud extends CustomUIHud {
    public static final String HUD_KEY = "DungeonFramework_BossBar";

    private static final String UI_FILE = "Pages/DungeonFramework/HUD/BossBar.ui";
    private static final long DAMAGE_HOLD_MS = 800L;
    private static final long DAMAGE_HALF_LIFE_MS = 150L;
    private static final float MIN_VISUAL_STEP = 0.0011441647f;
    private static final float SNAP_EPSILON = 0.0022883294f;
    /**
     * Caps one decay step, so a late scheduler tick cannot drop pending damage by more than
     * 0.5^(75/150), about 29% at once.
     */
    private static final long MAX_DECAY_DT_MS = 75L;
    private static final long MAX_UI_SILENCE_MS = 120L;
    private static final float CLEAR_EPSILON_PCT = 0.0022883294f;

    private final DungeonFrameworkBossAsset.BossBarConfig config;
    /**
     * Written by refreshHealth on the caller thread and read by the decay task on the scheduler
     * thread. Both write the pending damage, so both are synchronized.
     */
    private volatile float healthPercent;
    private volatile float maxHp;
    private volatile float pendingDamageHp = 0f;
    private volatile long lastDamageTime = 0;
    private volatile long lastDecayStepTime = 0;
    private volatile long lastDamagedUiPushTime = 0;

    public BossBarHud(@NonNullDecl PlayerRef playerRef,
                      @NonNullDecl DungeonFrameworkBossAsset.BossBarConfig config,
                      float currentHp, float maxHp) {
        super(playerRef, HUD_KEY);
        this.config = config;
        this.maxHp = maxHp;
        // A non-positive max shows a full bar here, while refreshHealth shows an empty one.
        this.healthPercent = maxHp > 0 ? clamp(currentHp / maxHp) : 1f;
    }

    @Override
    protected void build(@NonNullDecl UICommandBuilder builder) {
        // Append the .ui fragment only. Bar fill values and text are pushed via
        // initialFlush() after the HUD is mounted.
        builder.append(UI_FILE);
    }

    public void initialFlush() {
        UICommandBuilder delta = new UICommandBuilder();
        delta.set("#BossBarName.Text", config.getName());
        delta.set("#BossBarName.Style.TextColor", config.getNameColor());
        delta.set("#BossBarHealth.Value", healthPercent);
        delta.set("#BossBarDamaged.Value", computeDamagedPercent(healthPercent, pendingDamageHp, maxHp));
        delta.set("#BossBarHPText.Text", buildHpText(healthPercent * maxHp, maxHp));
        update(false, delta);
    }

    /**
     * Apply a health change snapshot. Any HP decrease becomes new pending damage
     * with {@link #lastDamageTime} bumped, which naturally restarts the hold window
     * after each successive hit. Pending damage is capped at the missing HP, so a
     * heal shrinks it. Returns {@code true} if the snapshot caused visible UI deltas.
     *
     * <p>This method does NOT drive the bottom damaged bar's animation — that
     * is owned by {@link #stepDamageDecay(long)}, which is called periodically
     * from a {@code scheduleAtFixedRate}.</p>
     */
    public synchronized boolean refreshHealth(float currentHp, float maxHp) {
        final long now = System.currentTimeMillis();
        // Uses the previous max, so the damage is measured in absolute HP even when the max
        // changes.
        final float prevHp = healthPercent * this.maxHp;
        final float newHealthPercent = maxHp > 0 ? clamp(currentHp / maxHp) : 0f;
        float pending = pendingDamageHp;
        final float prevPending = pending;

        // ── Update state (hard bar always snaps to latest truth) ──────────────
        float damageDelta = prevHp - currentHp;
        // Changes of 0.5 HP or less, and all heals, add no pending damage.
        if (damageDelta > 0.5f) {
            pending += damageDelta;
            lastDamageTime = now;
        }
        // Clamp pending so it never exceeds (missing HP).
        pending = Math.min(pending, maxHp * (1f - newHealthPercent));

        boolean hpChanged = Math.abs(newHealthPercent - healthPercent) >= 0.001f;
        boolean pendingChanged = Math.abs(pending - prevPending) > 0.5f;
        if (!hpChanged && !pendingChanged) {
            // The max is still stored when nothing visible changed, so later percentages use it.
            this.maxHp = maxHp;
            return false;
        }

        healthPercent = newHealthPercent;
        this.maxHp = maxHp;
        pendingDamageHp = pending;

        UICommandBuilder delta = new UICommandBuilder();
        delta.set("#BossBarHealth.Value", newHealthPercent);
        delta.set("#BossBarDamaged.Value", computeDamagedPercent(newHealthPercent, pending, maxHp));
        delta.set("#BossBarHPText.Text", buildHpText(currentHp, maxHp));
        update(false, delta);
        return true;
    }

    /**
     * Compute one decay step of the bottom damaged bar. Called periodically
     * from a {@code scheduleAtFixedRate}. Implements a
     * <strong>hold + asymptotic decay</strong>:
     * <ol>
     *   <li>If inside the 800ms window since the last damage event, do nothing
     *       ({@link #lastDecayStepTime} is still updated for a clean dt).</li>
     *   <li>Otherwise step pendingDamageHp by {@code 0.5^(dt_actual / halfLife)}
     *       where dt_actual is bounded by {@link #MAX_DECAY_DT_MS}, making the
     *       decay rate independent of scheduler tick jitter.</li>
     *   <li>Push the new bottom-bar value to the client only when the user
     *       would notice (step exceeds {@link #MIN_VISUAL_STEP}) OR when
     *       {@link #MAX_UI_SILENCE_MS} has elapsed since the last push —
     *       whichever first. The {@code MAX_UI_SILENCE_MS} rule guarantees
     *       smooth motion even when per-tick steps fall below the visual
     *       threshold (which would otherwise freeze the bar).</li>
     * </ol>
     *
     * @return {@code true} if a UI update was pushed.
     */
    public synchronized boolean stepDamageDecay(long now) {
        if (!hasPendingDamage()) return false;

        final long last = lastDecayStepTime;
        // Updated even during the hold, so the first decay step after the hold uses a short dt
        // instead of the whole hold length.
        lastDecayStepTime = now;

        if (!isDamageDecayActive(now)) {
            return false;
        }
        // The first observed tick has no baseline, so it only records the time.
        if (last == 0) return false;

        long rawDt = now - last;
        if (rawDt <= 0) return false;
        long dt = Math.min(rawDt, MAX_DECAY_DT_MS);

        final float prevPending = pendingDamageHp;
        // For example, dt 33 gives a factor of 0.5^0.22, about 0.86, so 100 pending becomes about
        // 86.
        final float pending = (float) (prevPending * Math.pow(0.5, dt / (double) DAMAGE_HALF_LIFE_MS));
        pendingDamageHp = pending;

        final float prevDamagedPercent = computeDamagedPercent(healthPercent, prevPending, maxHp);
        final float newDamagedPercent = computeDamagedPercent(healthPercent, pending, maxHp);

        // Decay finished — pending has collapsed into healthPercent, or below the 0.5 HP that
        // counts as pending. Push one final update to retract the stale bottom bar.
        if (pending <= 0.5f || Math.abs(newDamagedPercent - healthPercent) <= SNAP_EPSILON) {
            pendingDamageHp = 0f;
            return forceClearDamagedBar(now);
        }

        boolean movedEnough = Math.abs(newDamagedPercent - prevDamagedPercent) >= MIN_VISUAL_STEP;
        // Zero as the initial push time makes the first step after a hold always push.
        boolean forcePush = (now - lastDamagedUiPushTime) >= MAX_UI_SILENCE_MS;
        if (!movedEnough && !forcePush) return false;

        lastDamagedUiPushTime = now;
        UICommandBuilder delta = new UICommandBuilder();
        delta.set("#BossBarDamaged.Value", newDamagedPercent);
        update(false, delta);
        return true;
    }

    /**
     * Push a final Value=healthPercent to the bottom damaged bar so the stale
     * damaged-colour fill visually retracts under the hard bar when the
     * hold-decay finishes. Returns true to match {@link #stepDamageDecay}'s
     * return convention.
     */
    private boolean forceClearDamagedBar(long now) {
        lastDamagedUiPushTime = now;
        UICommandBuilder delta = new UICommandBuilder();
        delta.set("#BossBarDamaged.Value", healthPercent);
        update(false, delta);
        return true;
    }

    /**
     * Whether there is pending damage and the hold window since the last hit
     * has elapsed, i.e. the bottom damaged bar should be decaying.
     */
    public boolean isDamageDecayActive(long now) {
        return pendingDamageHp > 0.5f && (now - lastDamageTime) > DAMAGE_HOLD_MS;
    }

    public boolean hasPendingDamage() {
        return pendingDamageHp > 0.5f;
    }

    private float computeDamagedPercent(float hpPct, float pendingHp, float maxHp) {
        if (pendingHp <= 0f) return hpPct;
        // The max is floored at 1 to avoid dividing by zero. For example, health 0.5 with 20
        // pending at max 200 gives 0.6.
        float damagedPercent = clamp(hpPct + pendingHp / Math.max(1f, maxHp));
        if (Math.abs(damagedPercent - hpPct) < SNAP_EPSILON) return hpPct;
        return damagedPercent;
    }

    private static String buildHpText(float currentHp, float maxHp) {
        // Rounds half up, so 99.6 HP shows as 100.
        return Math.round(currentHp) + "/" + Math.round(maxHp);
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
