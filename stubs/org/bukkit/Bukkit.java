// Stand-in for Paper's API: static access to the running server, which the stand-in server sets.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class Bukkit {
    private static Server server;

    public static Server getServer() { return server; }
    /**
     * This replaces any server already set, whereas Bukkit's own setServer throws once a server is
     * set.
     */
    public static void setServer(Server s) { server = s; }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }
    public static Inventory createInventory(Object holder, int size, String title) { return server.createInventory(holder, size, title); }
}
