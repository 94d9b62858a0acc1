package com.evvoria.dungeonframework.features.instance.modifiers;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * Per-party scaling configuration for instances: how much extra health
 * mobs, minibosses and bosses gain for every player beyond the first.
 * <p>
 * The per-player values are <em>increment</em> coefficients, not multipliers.
 * A value of {@code 0.5} means each extra player adds +0.5x to the target's
 * own health (so for a 4-player party, multiplier = 1 + 0.5 * 3 = 2.5).
 * Per-player values are clamped to the range 0 to 100; NaN and infinite
 * values become 0.
 */
public final class PartyScaling {

    /**
     * A missing key leaves the field at its current value. Present values go through the setters,
     * so decoded data is clamped the same way as values set in code.
     */
    public static final BuilderCodec<PartyScaling> CODEC = BuilderCodec.builder(PartyScaling.class, PartyScaling::new)
            .append(new KeyedCodec<>("MobHealthPerPlayer", Codec.DOUBLE, true),
                    (p, v, info) -> { if (v != null) p.setMobHealthPerPlayer(v); },
                    (p, info) -> p.mobHealthPerPlayer)
            .add()
            .append(new KeyedCodec<>("MinibossHealthPerPlayer", Codec.DOUBLE, true),
                    (p, v, info) -> { if (v != null) p.setMinibossHealthPerPlayer(v); },
                    (p, info) -> p.minibossHealthPerPlayer)
            .add()
            .append(new KeyedCodec<>("BossHealthPerPlayer", Codec.DOUBLE, true),
                    (p, v, info) -> { if (v != null) p.setBossHealthPerPlayer(v); },
                    (p, info) -> p.bossHealthPerPlayer)
            .add()
            .append(new KeyedCodec<>("MaxPlayers", Codec.INTEGER, true),
                    (p, v, info) -> { if (v != null) p.setMaxPlayers(v); },
                    (p, info) -> p.maxPlayers)
            .add()
            .build();

    private double mobHealthPerPlayer;
    private double minibossHealthPerPlayer;
    private double bossHealthPerPlayer;
    /**
     * Defaults to 4. The setter keeps it within 1 to 100, so the player count in healthMultiplier
     * never drops below one.
     */
    private int maxPlayers = 4;

    /**
     * Computes the health multiplier for a target of this tier with {@code players}
     * people in the party. A party of zero or one player counts as having one
     * player, and at most {@code maxPlayers} players are counted.
     */
    public double healthMultiplier(double perPlayer, int players) {
        // perPlayer is not clamped here, so pass one of the getter values. Example: 0 players
        // counts as 1, giving 1.0. With 6 players, maxPlayers 4 and perPlayer 0.5, the count is 4,
        // giving 1 + 0.5 * 3 = 2.5.
        int counted = Math.min(Math.max(players, 1), maxPlayers);
        return 1.0 + perPlayer * (counted - 1);
    }

    public double getMobHealthPerPlayer() {
        return mobHealthPerPlayer;
    }

    public double getMinibossHealthPerPlayer() {
        return minibossHealthPerPlayer;
    }

    public double getBossHealthPerPlayer() {
        return bossHealthPerPlayer;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void setMobHealthPerPlayer(double v) {
        this.mobHealthPerPlayer = clampPerPlayer(v);
    }

    public void setMinibossHealthPerPlayer(double v) {
        this.minibossHealthPerPlayer = clampPerPlayer(v);
    }

    public void setBossHealthPerPlayer(double v) {
        this.bossHealthPerPlayer = clampPerPlayer(v);
    }

    public void setMaxPlayers(int v) {
        // A zero or negative value becomes 1 and anything above 100 becomes 100.
        this.maxPlayers = Math.max(1, Math.min(v, 100));
    }

    private static double clampPerPlayer(double v) {
        // The NaN check is needed because NaN < 0 is false and Math.min(NaN, 100) returns NaN.
        if (Double.isNaN(v) || Double.isInfinite(v) || v < 0) {
            return 0;
        }
        return Math.min(v, 100);
    }

    @Nonnull
    public PartyScaling copy() {
        // Fields are copied directly and skip the setters; they were already clamped when set.
        PartyScaling c = new PartyScaling();
        c.mobHealthPerPlayer = this.mobHealthPerPlayer;
        c.minibossHealthPerPlayer = this.minibossHealthPerPlayer;
        c.bossHealthPerPlayer = this.bossHealthPerPlayer;
        c.maxPlayers = this.maxPlayers;
        return c;
    }
}
