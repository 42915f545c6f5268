// Stand-in for Paper's API: item materials.
package org.bukkit;

public enum Material {
    PAPER
}
