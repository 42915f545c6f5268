// Stand-in for Paper's API: an item's display name and lore.
package org.bukkit.inventory.meta;

import java.util.List;

public class ItemMeta {
    private String displayName;
    private List<String> lore;

    public boolean hasDisplayName() { return displayName != null; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    /**
     * Stores the given list object itself; Bukkit's meta copies the lines into a list of its own.
     */
    public void setLore(List<String> lore) { this.lore = lore; }
}
