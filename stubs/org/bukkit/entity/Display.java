// Stand-in for Paper's API: a display entity with a billboard mode and a transformation.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Stores billboard and transformation; Billboard has only CENTER, unlike Paper, which adds FIXED,
 * VERTICAL, HORIZONTAL.
 */
public class Display extends Entity {
    public enum Billboard { CENTER }

    private Billboard billboard;
    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());

    public Display(EntityType type, Location location) { super(type, location); }

    public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }
}
