// Stand-in for the Paper API: only the members in use.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    /** Shared here by the events that implement {@link Cancellable}; a real Paper event holds its own. */
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
