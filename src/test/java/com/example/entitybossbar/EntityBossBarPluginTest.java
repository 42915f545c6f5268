/*
 * Drives the EntityBossBar plug-in end to end through StandInServer's console. Each test writes a
 * config.yml into a fresh server folder, starts the server, types console lines such as join,
 * spawn, tp, hit and cmd, and advances the scheduler tick by tick. run returns only what its own
 * lines print, and displays() reads the TextDisplay entities in the world, so tests check both the
 * chat and the bars the plug-in spawns. start must come first in every test, because the other
 * helpers use the out, server and Bukkit.getServer() that it sets up.
 */
package com.example.entitybossbar;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** Each test runs the plug-in on the stand-in server, loaded from plugin.yml, and acts through its console. */
class EntityBossBarPluginTest {
    /**
     * A full bar at default settings: 12 filled cells in red (§c), no grey (§7) cells after them,
     * then a reset. 20 of 20 health fills all 12.
     */
    private static final String FULL = "§c" + "█".repeat(12) + "§7§r";

    /**
     * One temporary root per test. start makes a new server folder under it on each call, so a
     * test that starts twice gets a fresh plug-in folder each time.
     */
    @TempDir
    Path dir;
    private Path folder;
    private ByteArrayOutputStream out;
    private StandInServer server;

    /** Starts a server of that name in a new folder, with config (if not null) as the plug-in's config.yml. */
    private void start(String name, String config) throws Exception {
        folder = Files.createTempDirectory(dir, "server");
        Path data = Files.createDirectories(folder.resolve("plugins/EntityBossBar"));
        // With config null no file is written, and the plug-in then writes its bundled default on
        // enable.
        if (config != null) Files.writeString(data.resolve("config.yml"), config);
        out = new ByteArrayOutputStream();
        // Building the server already enables the plug-in, so the first test can read config.yml
        // and the enable log right after start.
        server = new StandInServer(name, folder.toFile(), new PrintStream(out, true, UTF_8));
    }

    private String run(String... lines) {
        // Clearing first makes the result only what these lines print. Output printed between
        // calls, such as a finished update check, stays visible to out.toString() until the next
        // run.
        out.reset();
        for (String line : lines) server.handle(line);
        return out.toString(UTF_8);
    }

    private void tick(int n) {
        for (int i = 0; i < n; i++) Bukkit.getServer().tick();
    }

    /** Spawns a mob and returns its id. */
    private String spawn(String args) {
        // The id is the last space-separated word of the printed line, whatever comes before it.
        String printed = run("spawn " + args).trim();
        return printed.substring(printed.lastIndexOf(' ') + 1);
    }

    private List<TextDisplay> displays() {
        return Bukkit.getServer().getWorld().getEntities().stream()
                .filter(e -> e instanceof TextDisplay).map(e -> (TextDisplay) e).collect(Collectors.toList());
    }

    private TextDisplay display() {
        List<TextDisplay> displays = displays();
        assertEquals(1, displays.size());
        return displays.get(0);
    }

    private String config() throws Exception {
        return Files.readString(folder.resolve("plugins/EntityBossBar/config.yml"));
    }

    private Player player() { return Bukkit.getServer().getOnlinePlayers().get(0); }

    @Test
    void enableWritesDefaultConfigRegistersEbbAndLeavesUpdateCheckOff() throws Exception {
        start("Paper", null);
        try (var bundled = getClass().getResourceAsStream("/config.yml")) {
            assertEquals(new String(bundled.readAllBytes(), UTF_8), config());
        }
        assertTrue(out.toString(UTF_8).contains("Auto-update checker disabled"));
        // The console is not a Player, so the command refuses it.
        assertEquals("This command is for players only.\n", run("ebb"));
    }

    @Test
    void lookingAtAMobShowsOneBarAboveItAndLookingAwayRemovesIt() throws Exception {
        start("Paper", "update-interval-ticks: 1\n");
        run("join alex op");
        spawn("zombie 0 64 5");
        tick(1);
        assertEquals(FULL, display().getText());
        assertEquals(0, display().getLocation().getX(), 1e-9);
        // The bar sits 0.6 above the zombie's top: feet at 64 plus its 1.95 height gives 65.95,
        // plus 0.6 is 66.55.
        assertEquals(64 + 1.95 + 0.6, display().getLocation().getY(), 1e-9);
        assertEquals(5, display().getLocation().getZ(), 1e-9);

        // Yaw 180 looks along -z, away from the zombie, so the next update removes its bar.
        run("tp alex 0 64 0 180 0");
        tick(1);
        assertTrue(displays().isEmpty());

        // Yaw 90 looks along -x, straight at this zombie 25 blocks away, so only its distance
        // keeps it without a bar.
        spawn("zombie -25 64 0");
        run("tp alex 0 64 0 90 0");
        tick(1);
        assertTrue(displays().isEmpty(), "a zombie past max-distance gets no bar");
    }

    @Test
    void shownHealthSlidesTowardTheRealHealth() throws Exception {
        start("Paper", "update-interval-ticks: 1\nshow-name: true\n");
        run("join alex op");
        String zombie = spawn("zombie 0 64 5");
        tick(1);
        run("hit alex " + zombie + " 10");
        tick(1);
        // Each update moves the shown health a quarter of the way to the real one: 20 + (10 − 20)
        // × 0.25 = 17.5. 17.5/20 of 12 cells is 10.5, drawn as 11 red and 1 grey.
        assertEquals("§rzombie §c" + "█".repeat(11) + "§7█§r (17.5/20.0 ❤)", display().getText());
        tick(1);
        // 17.5 + (10 − 17.5) × 0.25 = 15.625, printed to one decimal as 15.6.
        assertTrue(display().getText().endsWith("(15.6/20.0 ❤)"));
        // Forty more quarter steps shrink the 5.625 gap far below the one-decimal rounding, so
        // 10.0 shows.
        tick(40);
        assertTrue(display().getText().endsWith("(10.0/20.0 ❤)"));
    }

    @Test
    void heartsBarWithCustomName() throws Exception {
        // smooth-factor 1 makes the shown health jump straight to the real value, as the 5.0 after
        // one tick shows.
        start("Paper", "update-interval-ticks: 1\nshow-name: true\nbar-style: hearts\nsmooth-factor: 1\n");
        run("join alex op");
        String cow = spawn("cow 0 64 5 Bessie the Cow");
        // Pitch 10 tips the gaze down. The eyes are at 64 + 0.85 × 1.8 = 65.53, above the cow's
        // top at 65.4. Five blocks along the ray the gaze has dropped about 0.88, to near 64.65,
        // which is inside the cow's box.
        run("tp alex 0 64 0 0 10");
        run("hit alex " + cow + " 5");
        tick(1);
        // 5 of 10 health fills half of 12 cells: 6 full hearts and 6 empty ones. The custom name
        // takes the place of the type name.
        assertEquals("§rBessie the Cow " + "❤".repeat(6) + "♡".repeat(6) + " (5.0/10.0 ❤)", display().getText());
    }

    @Test
    void hideAtFullHealthHidesTheBarUntilTheMobIsHurt() throws Exception {
        start("Paper", "update-interval-ticks: 1\nhide-at-full-health: true\n");
        run("join alex op");
        String zombie = spawn("zombie 0 64 5");
        tick(1);
        // At full health the bar entity still exists but is made invisible rather than removed.
        assertTrue(display().isInvisible());
        run("hit alex " + zombie + " 1");
        tick(1);
        assertFalse(display().isInvisible());
        // The heal returns the zombie to full health, and the next update hides the bar again.
        run("heal " + zombie + " 5");
        tick(1);
        assertTrue(display().isInvisible());
    }

    @Test
    void combatModeShowsBarsOnlyWithinTheTimeoutAfterAHit() throws Exception {
        start("Paper", "update-interval-ticks: 1\ndisplay-mode: combat\ncombat-timeout-ms: 300\nshow-name: true\n");
        run("join alex op");
        String zombie = spawn("zombie 0 64 5");
        String other = spawn("zombie 0 64 -5");
        tick(1);
        // There is no hit yet, so combat mode shows nothing, even for the zombie in view.
        assertTrue(displays().isEmpty());
        // Both hits land before any update: 10 damage to the zombie ahead and 1 to the one behind.
        run("hit alex " + zombie + " 10", "hit alex " + other + " 1");
        tick(1);
        // Only the zombie in view gets a bar, which is why display() finds exactly one.
        assertTrue(display().getText().endsWith("(17.5/20.0 ❤)"), "the first bar slides from the pre-hit health");
        Thread.sleep(400);
        run("tp alex 0 64 0 180 0");
        tick(1);
        assertEquals(1, displays().size(), "the other zombie's hit is older than the timeout");
    }

    @Test
    void combatOnlyRemovesABarOnceItsTimeoutHasPassed() throws Exception {
        start("Paper", "update-interval-ticks: 1\ncombat-only: true\nlook-at-only: false\ncombat-timeout-ms: 300\n");
        run("join alex op");
        String zombie = spawn("zombie 0 64 5");
        tick(1);
        // With look-at-only false there is still no bar before a hit, because combat-only
        // withholds it.
        assertTrue(displays().isEmpty());
        run("hit alex " + zombie + " 1");
        tick(1);
        assertEquals(1, displays().size());
        // Sleeping 400 ms passes the 300 ms timeout, so the next update removes the bar.
        Thread.sleep(400);
        tick(1);
        assertTrue(displays().isEmpty());
    }

    @Test
    void textIsScaledOnPaperOnly() throws Exception {
        for (String name : new String[] {"Paper", "Spigot"}) {
            start(name, "update-interval-ticks: 1\n");
            run("join alex op");
            spawn("zombie 0 64 5");
            tick(1);
            // The text is scaled to 0.03 on a server named Paper; on Spigot it keeps the default
            // scale of 1.
            assertEquals(name.equals("Paper") ? 0.03f : 1f, display().getTransformation().getScale().x, 1e-6);
        }
    }

    @Test
    void deathRemovesTheBar() throws Exception {
        start("Paper", "update-interval-ticks: 1\n");
        run("join alex op");
        String zombie = spawn("zombie 0 64 5");
        tick(1);
        assertEquals(1, displays().size());
        // 20 damage kills the zombie from full health. The bar is gone without a tick, so it is
        // removed on death, not on the next update.
        run("hit alex " + zombie + " 20");
        assertTrue(displays().isEmpty());
    }

    @Test
    void ebbCommand() throws Exception {
        start("Paper", null);
        run("join alex op", "join bob");
        // bob joined without op, so the permission check refuses him.
        assertEquals("[to bob] §cYou don't have permission to use this.\n", run("cmd bob ebb toggle"));
        // look-at-only starts true, so the toggle sets it to false and saves it to config.yml.
        assertEquals("[to alex] §elook-at-only set to: false\n", run("cmd alex ebb toggle"));
        assertTrue(config().contains("look-at-only: false"));

        // The file says true again. Toggling after reload gives false, which shows reload read the
        // file rather than keeping the earlier false in memory.
        Files.writeString(folder.resolve("plugins/EntityBossBar/config.yml"), "look-at-only: true\n");
        run("cmd alex ebb reload");
        assertEquals("[to alex] §elook-at-only set to: false\n", run("cmd alex ebb toggle"));

        assertEquals("[to alex] §cUsage: /ebb [reload|toggle]\n", run("cmd alex ebb what"));
        run("cmd alex ebb");
        assertTrue(player().getOpenInventory().title().toString().contains("EntityBossBar - Options"));
    }

    @Test
    void optionsScreenButtonsChangeAndSaveTheirSettings() throws Exception {
        start("Paper", "update-interval-ticks: 1\n");
        run("join alex op");
        spawn("zombie 0 64 5");
        // Slot 0 sets display mode to combat. The click is cancelled and the screen closes, so
        // each later button press reopens it first.
        assertEquals("[to alex] §aDisplay mode set to: combat\nclick cancelled: true\n", run("cmd alex ebb", "click alex 0"));
        assertNull(player().getOpenInventory());
        assertTrue(run("cmd alex ebb", "click alex 2").contains("look-at-only: false"));
        assertTrue(run("cmd alex ebb", "click alex 4").contains("bar-style: hearts"));
        assertTrue(config().matches("(?s).*display-mode: combat.*look-at-only: false.*bar-style: hearts.*"));

        // Replacing the file with only bar-width 5 makes the reload from slot 6 visible in the
        // bar.
        Files.writeString(folder.resolve("plugins/EntityBossBar/config.yml"), "bar-width: 5\n");
        assertTrue(run("cmd alex ebb", "click alex 6").contains("Config reloaded."));
        tick(1);
        // Five filled cells at full health. The other keys fall back to their defaults, so the
        // zombie ahead still gets its bar.
        assertEquals("§c█████§7§r", display().getText());

        assertEquals("click cancelled: true\n", run("cmd alex ebb", "click alex 1"));
        player().openInventory(Bukkit.createInventory(null, 9, "Chest"));
        // A plain chest is not the options screen, so its click passes through uncancelled.
        assertEquals("click cancelled: false\n", run("click alex 0"));

        run("join bob");
        Inventory renamed = Bukkit.createInventory(null, 9, "bob's EntityBossBar chest");
        ItemStack paper = new ItemStack(Material.PAPER);
        ItemMeta meta = paper.getItemMeta();
        meta.setDisplayName("Style");
        paper.setItemMeta(meta);
        renamed.setItem(0, paper);
        Bukkit.getServer().getOnlinePlayers().get(1).openInventory(renamed);
        // This look-alike screen, titled with EntityBossBar and holding paper named Style in slot
        // 0, still has its click cancelled, but bob lacks permission, so no bar-style is written.
        assertEquals("click cancelled: true\n", run("click bob 0"), "a player without the permission changes nothing");
        assertFalse(config().contains("bar-style"));
    }

    @Test
    void updateCheckTellsOperatorsOfANewerVersionOnly() throws Exception {
        // Port 0 lets the system pick a free port. One path serves a newer version, the other an
        // equal version written with fewer parts.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String version : new String[] {"2.0.0", "1.0"}) {
            http.createContext("/" + version, ex -> {
                // A length of 0 sends the body chunked, and closing the exchange ends it.
                ex.sendResponseHeaders(200, 0);
                ex.getResponseBody().write((version + "\n").getBytes(UTF_8));
                ex.close();
            });
        }
        http.start();
        try {
            for (String version : new String[] {"2.0.0", "1.0"}) {
                String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/" + version;
                start("Paper", "update-check-url: " + url + "\n");
                // 1.0 counts as equal to the plug-in's 1.0.0, so only 2.0.0 is reported as newer.
                String done = version.equals("1.0") ? "running the latest version (1.0.0)" : "new version available: 2.0.0";
                // The check finishes asynchronously, so wait up to 100 × 50 ms = 5 s for its log
                // line.
                for (int i = 0; i < 100 && !out.toString(UTF_8).contains(done); i++) Thread.sleep(50);
                assertTrue(out.toString(UTF_8).contains(done));
                String notice = "[to alex] §6[EntityBossBar] New version available: 2.0.0 — " + url + "\n";
                boolean newer = version.equals("2.0.0");
                // An operator hears of a newer version on join and again ahead of a command's
                // reply. With an equal version nothing extra is sent.
                assertEquals(newer, run("join alex op").equals(notice));
                assertEquals(newer, run("cmd alex ebb toggle").startsWith(notice));
            }
        } finally {
            http.stop(0);
        }
    }

    @Test
    void disableRemovesEveryDisplay() throws Exception {
        start("Paper", "update-interval-ticks: 1\n");
        // bob turns to yaw 180 to face the zombie at z −5 while alex faces the one at z 5, so each
        // zombie gets one bar.
        run("join alex op", "join bob op", "tp bob 0 64 0 180 0");
        spawn("zombie 0 64 5");
        spawn("zombie 0 64 -5");
        tick(1);
        assertEquals(2, displays().size());
        // Stopping disables the plug-in, which must remove every bar it spawned.
        assertFalse(server.handle("stop"));
        assertTrue(displays().isEmpty());
    }
}
