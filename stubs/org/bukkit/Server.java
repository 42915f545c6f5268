// Stand-in for Paper's API: the server's name and version, its one world, its players, its plug-in
// manager and the scheduler that runs tasks on its ticks.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;

public class Server {
    private final String name;
    private final PrintStream out;
    private final World world = new World();
    private final List<Player> players = new ArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final List<Timer> timers = new CopyOnWriteArrayList<>();
    private long currentTick;

    private static final class Timer {
        final Runnable task;
        final long period;
        long next;

        Timer(Runnable task, long next, long period) { this.task = task; this.next = next; this.period = period; }
    }

    public Server(String name, PrintStream out) { this.name = name; this.out = out; }

    public String getName() { return name; }
    /**
     * A fixed string in this stub; Paper's getVersion names the running build.
     */
    public String getVersion() { return "stand-in"; }
    public World getWorld() { return world; }
    public List<Player> getOnlinePlayers() { return players; }
    public Entity getEntity(UUID id) { return world.getEntity(id); }
    public Inventory createInventory(Object holder, int size, String title) { return new Inventory(size, title); }
    public PluginManager getPluginManager() { return pluginManager; }

    /** Log lines and messages go to the server's output. */
    public void print(String line) { out.println(line); }

    public void runTaskTimer(Runnable task, long delay, long period) {
        timers.add(new Timer(task, currentTick + Math.max(1, delay), Math.max(1, period)));
    }

    /** One tick of the main thread: runs each timer whose time has come. */
    public void tick() {
        // Ticks pass only when tick is called, not on Paper's timed loop of about 20 a second.
        currentTick++;
        for (Timer t : timers) {
            if (t.next > currentTick) continue;
            t.next += t.period;
            t.task.run();
        }
    }
}
