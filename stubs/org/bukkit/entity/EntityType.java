// Stand-in for Paper's API: entity types, with the width, height and max health the stand-in server gives them.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(0.6, 1.8, 20), ZOMBIE(0.6, 1.95, 20), COW(0.9, 1.4, 10), TEXT_DISPLAY(0, 0, 0);

    final double width, height, maxHealth;

    EntityType(double width, double height, double maxHealth) {
        this.width = width;
        this.height = height;
        this.maxHealth = maxHealth;
    }
}
