// Part of the stand-in for the game server API: an item's armor settings (damage enhancement per damage cause).
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ItemArmor {
    public static final BuilderCodec<ItemArmor> CODEC = BuilderCodec.builder(ItemArmor.class, ItemArmor::new)
            .append(new KeyedCodec<>("DamageEnhancement",
                            new MapCodec<>(new ArrayCodec<>(StaticModifier.CODEC, StaticModifier[]::new), HashMap::new), true),
                    (a, v) -> a.damageEnhancement = v, a -> a.damageEnhancement).add()
            .build();

    private Map<String, StaticModifier[]> damageEnhancement;

    /** By damage cause, the modifiers this armor adds to damage its wearer deals; null when none. */
    public Map<DamageCause, StaticModifier[]> getDamageEnhancementValues() {
        if (damageEnhancement == null) return null;
        Map<DamageCause, StaticModifier[]> out = new LinkedHashMap<>();
        damageEnhancement.forEach((cause, modifiers) -> {
            DamageCause damageCause = DamageCause.getAssetMap().getAsset(cause);
            if (damageCause != null) out.put(damageCause, modifiers);
        });
        return out;
    }
}
