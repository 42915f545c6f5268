// Stand-in for Paper's API: a human that can have an inventory open.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class HumanEntity extends LivingEntity {
    private InventoryView openView;

    public HumanEntity(EntityType type, Location location) { super(type, location); }

    /**
     * Unlike here, Paper's getOpenInventory never gives null: with nothing open it gives the
     * player's own inventory view.
     */
    public InventoryView openInventory(Inventory inventory) { return openView = new InventoryView(inventory, this); }
    /** Null while no inventory is open. */
    public InventoryView getOpenInventory() { return openView; }
    public void closeInventory() { openView = null; }
}
