// Stand-in for a Paper server, not part of the plug-in: loads each plug-in whose plugin.yml is on the
// classpath, ticks 20 times a second, and lets a person play the world's part from the console.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer {
    private final Server server;
    private final World world;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender console;

    /** Loads and enables the plug-ins, with their data folders under dir/plugins. */
    public StandInServer(String name, File dir, PrintStream out) throws ReflectiveOperationException, IOException {
        server = new Server(name, out);
        world = server.getWorld();
        console = server::print;
        Bukkit.setServer(server);
        // Plug-ins load in the order the classpath yields their plugin.yml files; depend and
        // softdepend, which Paper uses to order loading, are ignored.
        Enumeration<URL> ymls = Thread.currentThread().getContextClassLoader().getResources("plugin.yml");
        while (ymls.hasMoreElements()) plugins.add(JavaPlugin.load(server, ymls.nextElement(), new File(dir, "plugins")));
        for (JavaPlugin p : plugins) p.onEnable();
    }

    /** The server's name is Paper unless another is given. Console lines run on the main thread between ticks. */
    public static void main(String[] args) throws Exception {
        StandInServer s = new StandInServer(args.length > 0 ? args[0] : "Paper", new File("."), System.out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {}
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (long next = System.nanoTime(); ; next += 50_000_000L) {
            s.server.tick();
            for (String line; (line = lines.poll()) != null; ) {
                if (!s.handle(line)) return;
            }
            long wait = next + 50_000_000L - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L);
        }
    }

    /** Handles one console line; false once the server has stopped. */
    public boolean handle(String line) {
        if (line.isBlank()) return true;
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0]) {
                case "join" -> {
                    Player p = new Player(a[1], new Location(world, 0, 64, 0, 0, 0), a.length > 2 && a[2].equals("op"));
                    world.getEntities().add(p);
                    server.getOnlinePlayers().add(p);
                    call(new PlayerJoinEvent(p));
                }
                case "quit" -> {
                    Player p = player(a[1]);
                    call(new PlayerQuitEvent(p));
                    server.getOnlinePlayers().remove(p);
                    p.remove();
                }
                case "spawn" -> {
                    EntityType type = EntityType.valueOf(a[1].toUpperCase(Locale.ROOT));
                    if (type == EntityType.PLAYER || type == EntityType.TEXT_DISPLAY) throw new IllegalArgumentException("not a mob: " + a[1]);
                    LivingEntity mob = new LivingEntity(type, new Location(world, number(a[2]), number(a[3]), number(a[4]), 0, 0));
                    if (a.length > 5) mob.setCustomName(line.trim().split("\\s+", 6)[5]);
                    world.getEntities().add(mob);
                    server.print("spawned " + a[1] + " " + mob.getEntityId());
                }
                case "tp" -> player(a[1]).teleport(new Location(world, number(a[2]), number(a[3]), number(a[4]), (float) number(a[5]), (float) number(a[6])));
                case "hit" -> {
                    LivingEntity mob = mob(a[2]);
                    EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(player(a[1]), mob, number(a[3]));
                    call(e);
                    if (e.isCancelled()) break;
                    mob.setHealth(Math.max(0, mob.getHealth() - e.getDamage()));
                    if (mob.getHealth() > 0) break;
                    call(new EntityDeathEvent(mob));
                    mob.remove();
                }
                case "heal" -> {
                    LivingEntity mob = mob(a[1]);
                    EntityRegainHealthEvent e = new EntityRegainHealthEvent(mob, number(a[2]));
                    call(e);
                    // The event's cancellation is never consulted, so the heal always applies; in
                    // Paper a cancelled regain event restores no health.
                    mob.setHealth(Math.min(mob.getMaxHealth(), mob.getHealth() + e.getAmount()));
                }
                case "cmd" -> dispatch(player(a[1]), Arrays.copyOfRange(a, 2, a.length));
                case "click" -> {
                    InventoryView view = player(a[1]).getOpenInventory();
                    if (view == null) throw new IllegalArgumentException(a[1] + " has no inventory open");
                    InventoryClickEvent e = new InventoryClickEvent(view, Integer.parseInt(a[2]));
                    call(e);
                    server.print("click cancelled: " + e.isCancelled());
                }
                case "entities" -> {
                    for (Entity e : world.getEntities()) server.print(describe(e));
                }
                case "stop" -> {
                    // Disables in load order; Paper disables plug-ins in reverse load order.
                    for (JavaPlugin p : plugins) p.onDisable();
                    server.print("stopped");
                    return false;
                }
                default -> dispatch(console, a);
            }
        } catch (RuntimeException e) {
            server.print("could not run '" + line.trim() + "': " + e.getMessage());
        }
        return true;
    }

    private void call(Event event) { server.getPluginManager().callEvent(event); }

    private static double number(String s) { return Double.parseDouble(s); }

    private Player player(String name) {
        for (Player p : server.getOnlinePlayers()) if (p.getName().equals(name)) return p;
        throw new IllegalArgumentException("no player " + name);
    }

    private LivingEntity mob(String id) {
        int entityId = Integer.parseInt(id);
        for (Entity e : world.getEntities()) {
            if (e instanceof LivingEntity m && !(e instanceof Player) && e.getEntityId() == entityId) return m;
        }
        throw new IllegalArgumentException("no mob " + id);
    }

    private void dispatch(CommandSender sender, String[] words) {
        for (JavaPlugin p : plugins) {
            // Matches only the exact declared name, the first plug-in in load order winning; Paper
            // also matches any letter case, aliases and the plugin:name form.
            PluginCommand c = p.getCommand(words[0]);
            if (c != null) {
                c.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
                return;
            }
        }
        sender.sendMessage("Unknown command: " + words[0]);
    }

    private static String describe(Entity e) {
        Location l = e.getLocation();
        String s = String.format(Locale.ROOT, "%d %s at %.2f %.2f %.2f", e.getEntityId(), e.getType().name().toLowerCase(Locale.ROOT), l.getX(), l.getY(), l.getZ());
        if (e instanceof LivingEntity m) s += " health " + m.getHealth() + "/" + m.getMaxHealth();
        if (e instanceof TextDisplay t) {
            s += " text '" + t.getText() + "' invisible " + t.isInvisible() + " scale " + t.getTransformation().getScale().x;
        }
        return s;
    }
}
