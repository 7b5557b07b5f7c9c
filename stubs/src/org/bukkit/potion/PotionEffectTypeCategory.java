// Stand-in for the Paper API: only the members in use.
package org.bukkit.potion;

public enum PotionEffectTypeCategory {
    BENEFICIAL, HARMFUL
}
