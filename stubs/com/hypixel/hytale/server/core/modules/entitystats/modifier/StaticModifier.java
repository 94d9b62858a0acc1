// Part of the stand-in for the game server API: adds to or multiplies a value by a fixed amount.
package com.hypixel.hytale.server.core.modules.entitystats.modifier;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;

public class StaticModifier extends Modifier {
    public static final BuilderCodec<StaticModifier> CODEC = BuilderCodec.builder(StaticModifier.class, StaticModifier::new)
            .append(new KeyedCodec<>("Target", new EnumCodec<>(ModifierTarget.class), true), (m, v) -> { if (v != null) m.target = v; }, m -> m.target).add()
            .append(new KeyedCodec<>("CalculationType", new EnumCodec<>(CalculationType.class), true), (m, v) -> { if (v != null) m.calculationType = v; }, m -> m.calculationType).add()
            .append(new KeyedCodec<>("Amount", Codec.FLOAT, true), (m, v) -> { if (v != null) m.amount = v; }, m -> m.amount).add()
            .build();

    public enum CalculationType { ADDITIVE, MULTIPLICATIVE }

    private CalculationType calculationType = CalculationType.ADDITIVE;
    private float amount;

    protected StaticModifier() {
    }

    public StaticModifier(ModifierTarget target, CalculationType calculationType, float amount) {
        this.target = target;
        this.calculationType = calculationType;
        this.amount = amount;
    }

    public CalculationType getCalculationType() { return calculationType; }
    public float getAmount() { return amount; }

    @Override
    public float apply(float value) {
        return calculationType == CalculationType.ADDITIVE ? value + amount : value * amount;
    }
}
