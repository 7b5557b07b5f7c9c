// Stand-in for the Paper API: only the members in use.
package org.bukkit.potion;

public abstract class PotionEffectType {
    /**
     * Paper has many more effect types; these two carry only a category.
     */
    public static final PotionEffectType POISON = of(PotionEffectTypeCategory.HARMFUL);
    public static final PotionEffectType SPEED = of(PotionEffectTypeCategory.BENEFICIAL);

    public abstract PotionEffectTypeCategory getCategory();

    private static PotionEffectType of(PotionEffectTypeCategory category) {
        return new PotionEffectType() {
            @Override
            public PotionEffectTypeCategory getCategory() {
                return category;
            }
        };
    }
}
