// Stand-in for the Paper API: only the members in use.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;

public interface ThrownPotion extends Projectile {
    Collection<PotionEffect> getEffects();

    PotionMeta getPotionMeta();
}
