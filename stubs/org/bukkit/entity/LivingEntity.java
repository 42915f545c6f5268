// Stand-in for Paper's API: an entity with health.
package org.bukkit.entity;

import org.bukkit.Location;

public class LivingEntity extends Entity {
    private double health;

    public LivingEntity(EntityType type, Location location) {
        super(type, location);
        health = type.maxHealth;
    }

    public double getHealth() { return health; }
    /**
     * Any value is kept here; Paper throws for health outside 0 to the max health.
     */
    public void setHealth(double health) { this.health = health; }
    public double getMaxHealth() { return getType().maxHealth; }
    public Location getEyeLocation() { return getLocation().add(0, getHeight() * 0.85, 0); }
}
