// Stand-in for Paper's API: an inventory as one player has it open.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final Inventory top;
    private final HumanEntity player;

    public InventoryView(Inventory top, HumanEntity player) {
        this.top = top;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }
    public HumanEntity getPlayer() { return player; }
    /**
     * Builds the title from the top inventory's title string as plain text; in Paper the view
     * itself holds its title.
     */
    public Component title() { return Component.text(top.getTitle()); }
}
