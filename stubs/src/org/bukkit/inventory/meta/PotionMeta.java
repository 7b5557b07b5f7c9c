// Stand-in for the Paper API: only the members in use.
package org.bukkit.inventory.meta;

import org.bukkit.potion.PotionType;

public interface PotionMeta {
    PotionType getBasePotionType();
}
