// Stand-in for Paper's API: a world that holds entities, spawns text displays and traces rays.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.entity.Entity;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    private final List<Entity> entities = new ArrayList<>();

    /**
     * This returns the live list that spawn and Entity.remove change; Paper returns a new list on
     * each call.
     */
    public List<Entity> getEntities() { return entities; }

    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUniqueId().equals(id)) return e;
        return null;
    }

    /** Text displays are the only entities that a plug-in spawns here; setup runs before the display joins the world. */
    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
        // Whatever type is asked for, this stub builds a TextDisplay, so any other type throws
        // ClassCastException; Paper spawns the asked type.
        T e = type.cast(new TextDisplay(location));
        setup.accept(e);
        entities.add(e);
        return e;
    }

    /** The nearest entity passing the filter whose box (its width around it, its height up) the ray crosses within maxDistance. */
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, Predicate<? super Entity> filter) {
        double len = Math.sqrt(direction.getX() * direction.getX() + direction.getY() * direction.getY() + direction.getZ() * direction.getZ());
        double[] o = {start.getX(), start.getY(), start.getZ()};
        double[] d = {direction.getX() / len, direction.getY() / len, direction.getZ() / len};
        Entity best = null;
        double bestDistance = 0;
        for (Entity e : entities) {
            if (!filter.test(e)) continue;
            Location l = e.getLocation();
            double w = e.getWidth() / 2;
            double[] lo = {l.getX() - w, l.getY(), l.getZ() - w};
            double[] hi = {l.getX() + w, l.getY() + e.getHeight(), l.getZ() + w};
            double near = 0, far = maxDistance;
            for (int i = 0; i < 3; i++) {
                if (d[i] == 0) {
                    if (o[i] < lo[i] || o[i] > hi[i]) far = -1;
                    continue;
                }
                double a = (lo[i] - o[i]) / d[i], b = (hi[i] - o[i]) / d[i];
                near = Math.max(near, Math.min(a, b));
                far = Math.min(far, Math.max(a, b));
            }
            if (near <= far && (best == null || near < bestDistance)) {
                best = e;
                bestDistance = near;
            }
        }
        return best == null ? null : new RayTraceResult(best);
    }
}
