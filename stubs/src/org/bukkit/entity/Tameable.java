// Stand-in for the Paper API: only the members in use.
package org.bukkit.entity;

public interface Tameable extends LivingEntity {
    AnimalTamer getOwner();
}
