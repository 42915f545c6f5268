// Stand-in for Paper's API: an entity in a world, with a short id for the stand-in server's console.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private static int lastId;

    private final int id = ++lastId;
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    private Location location;
    private String customName;
    private boolean dead, invisible, gravity = true, persistent = true;

    public Entity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public double getWidth() { return type.width; }
    public double getHeight() { return type.height; }
    public World getWorld() { return location.getWorld(); }
    /** A copy, so changing it moves nothing. */
    public Location getLocation() { return location.clone(); }
    public String getCustomName() { return customName; }
    public void setCustomName(String name) { customName = name; }
    public boolean isDead() { return dead; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }

    /**
     * This always moves the entity at once and returns true; Paper can refuse, for example for an
     * entity carrying passengers, and return false.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public void setRotation(float yaw, float pitch) {
        location = new Location(getWorld(), location.getX(), location.getY(), location.getZ(), yaw, pitch);
    }

    public void remove() {
        dead = true;
        getWorld().getEntities().remove(this);
    }
}
