// Stand-in for Paper's API: what a ray hit.
package org.bukkit.util;

import org.bukkit.entity.Entity;

public class RayTraceResult {
    private final Entity hitEntity;

    /**
     * Holds only the hit entity; Bukkit's result also holds a hit position.
     */
    public RayTraceResult(Entity hitEntity) { this.hitEntity = hitEntity; }

    public Entity getHitEntity() { return hitEntity; }
}
