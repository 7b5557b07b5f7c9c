// Stand-in for the Paper API: only the members in use.
package org.bukkit;

public enum Statistic {
    PLAY_ONE_MINUTE
}
