// Stand-in for the Paper API: only the members in use.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityCombustByEntityEvent extends EntityEvent implements Cancellable {
    private final Entity combuster;

    public EntityCombustByEntityEvent(Entity combuster, Entity combustee, float duration) {
        super(combustee);
        this.combuster = combuster;
    }

    public Entity getCombuster() {
        return combuster;
    }
}
