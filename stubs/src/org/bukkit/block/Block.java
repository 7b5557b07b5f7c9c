// Stand-in for the Paper API: only the members in use.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();
}
