// Stand-in for the Paper API: only the members in use.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Cancellable;

public class PotionSplashEvent extends EntityEvent implements Cancellable {
    private final Map<LivingEntity, Double> affectedEntities;

    public PotionSplashEvent(ThrownPotion potion, Map<LivingEntity, Double> affectedEntities) {
        super(potion);
        this.affectedEntities = affectedEntities;
    }

    public ThrownPotion getPotion() {
        return (ThrownPotion) entity;
    }

    public Collection<LivingEntity> getAffectedEntities() {
        return new ArrayList<>(affectedEntities.keySet());
    }

    public double getIntensity(LivingEntity entity) {
        return affectedEntities.getOrDefault(entity, 0.0);
    }

    /**
     * Unlike Bukkit, which rejects a null entity here, this stub accepts one.
     */
    public void setIntensity(LivingEntity entity, double intensity) {
        if (intensity <= 0.0) affectedEntities.remove(entity);
        else affectedEntities.put(entity, Math.min(intensity, 1.0));
    }
}
