// Stand-in for the Paper API: only the members in use.
package org.bukkit.potion;

import java.util.List;

public enum PotionType {
    POISON(PotionEffectType.POISON), SWIFTNESS(PotionEffectType.SPEED);

    private final PotionEffectType effect;

    PotionType(PotionEffectType effect) {
        this.effect = effect;
    }

    public List<PotionEffect> getPotionEffects() {
        return List.of(new PotionEffect(effect, 900, 0));
    }
}
