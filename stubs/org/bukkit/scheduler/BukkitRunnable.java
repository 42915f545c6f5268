// Stand-in for Paper's API: a task run on the server's ticks or on a thread of its own.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    /** Runs on the main thread after delay ticks, then every period ticks. */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        plugin.getServer().runTaskTimer(this, delay, period);
    }

    public void runTaskAsynchronously(JavaPlugin plugin) {
        // Starts a fresh thread on every call and gives back no task; Bukkit returns a cancellable
        // task and refuses to schedule the same runnable twice.
        new Thread(this, plugin.getDescription().getName() + " async task").start();
    }
}
