// Stand-in for Paper's API: an entity is about to regain health.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityRegainHealthEvent extends Event {
    private final Entity entity;
    /**
     * Unlike Paper's event, this one cannot be cancelled and its amount is fixed.
     */
    private final double amount;

    public EntityRegainHealthEvent(Entity entity, double amount) {
        this.entity = entity;
        this.amount = amount;
    }

    public Entity getEntity() { return entity; }
    public double getAmount() { return amount; }
}
