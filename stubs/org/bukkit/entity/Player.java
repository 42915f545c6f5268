// Stand-in for Paper's API: a player, whose messages go to the server's output.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class Player extends HumanEntity implements CommandSender {
    private final String name;
    private final boolean op;

    public Player(String name, Location location, boolean op) {
        super(EntityType.PLAYER, location);
        this.name = name;
        this.op = op;
    }

    public String getName() { return name; }
    public boolean isOp() { return op; }
    /** An operator has every permission, anyone else none. */
    public boolean hasPermission(String permission) { return op; }

    @Override
    public void sendMessage(String message) { Bukkit.getServer().print("[to " + name + "] " + message); }
}
