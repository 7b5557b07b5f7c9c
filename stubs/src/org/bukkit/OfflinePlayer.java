// Stand-in for the Paper API: only the members in use.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.AnimalTamer;

public interface OfflinePlayer extends AnimalTamer {
    String getName();

    UUID getUniqueId();

    boolean hasPlayedBefore();

    int getStatistic(Statistic statistic);
}
