// Stand-in for the Paper API: only the members in use.
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends LivingEntity, OfflinePlayer, CommandSender {
    World getWorld();

    boolean canSee(Player player);
}
