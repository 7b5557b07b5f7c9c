// Stand-in for the Paper API: only the members in use.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final DamageCause cause;

    /**
     * The damage argument is dropped here, whereas Paper keeps it for getDamage.
     */
    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
    }

    public DamageCause getCause() {
        return cause;
    }

    public enum DamageCause {
        CAMPFIRE, CONTACT, ENTITY_ATTACK, FIRE, FIRE_TICK, HOT_FLOOR, LAVA
    }
}
