// Stand-in for the Paper API: only the members in use.
package org.bukkit;

public enum Material {
    MAGMA_BLOCK, CAMPFIRE, SOUL_CAMPFIRE, CACTUS
}
