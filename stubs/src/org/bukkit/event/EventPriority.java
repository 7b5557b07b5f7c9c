// Stand-in for the Paper API: only the members in use.
package org.bukkit.event;

public enum EventPriority {
    LOW, NORMAL
}
