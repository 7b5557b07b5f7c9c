// Stand-in for the Paper API: only the members in use.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerFishEvent extends PlayerEvent implements Cancellable {
    private final Entity entity;
    private final State state;

    public PlayerFishEvent(Player player, Entity entity, State state) {
        super(player);
        this.entity = entity;
        this.state = state;
    }

    public Entity getCaught() {
        return entity;
    }

    public State getState() {
        return state;
    }

    /**
     * Bukkit also has fishing states such as CAUGHT_FISH and REEL_IN.
     */
    public enum State {
        FISHING, CAUGHT_ENTITY
    }
}
