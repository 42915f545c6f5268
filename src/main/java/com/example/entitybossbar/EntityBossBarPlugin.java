/*
 * Shows a floating health bar above mobs that players look at, using non-persistent text display
 * entities, and offers an op command, a small options inventory and an optional background version
 * check. A repeating task calls updateAllDisplays, which ray-traces from each online player's
 * eyes, creates or moves a display for each living non-player target that passes the mode and
 * combat filters, then redraws every tracked display from a smoothed health value. The task and
 * the event handlers share three UUID-keyed maps: the display per mob, the smoothed health per mob
 * and the time each mob was last hit. Settings are read from the cached config each time they are
 * used, so reload, toggle and the inventory buttons take effect on the next tick. The version
 * check runs off the main thread and reports through volatile fields that the join handler and the
 * command read.
 */
package com.example.entitybossbar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;

/**
 * EntityBossBarPlugin
 *
 * - Uses TextDisplay entities to show floating health bars above mobs.
 * - Includes an optional startup update-checker that notifies ops/console
 *   if the version found at "update-check-url" is newer than the running one.
 */
public class EntityBossBarPlugin extends JavaPlugin implements Listener {

    /**
     * Maps each tracked mob's UUID to its display. An entry is dropped when the display is found
     * dead, when the mob dies or can't be found, or, in look mode with look-at-only, when no
     * player is aiming at the mob.
     */
    private final Map<UUID, TextDisplay> displays = new ConcurrentHashMap<>();
    /**
     * Smoothed health shown in the bar for each mob, moved toward real health on each tick. The
     * damage and heal handlers and display creation seed it from the mob's current health.
     */
    private final Map<UUID, Double> displayedHealth = new ConcurrentHashMap<>();
    /**
     * Wall-clock milliseconds of the last hit each living entity took from another entity. The
     * combat filters compare it with combat-timeout-ms. It is cleared by removeDisplay and on
     * disable.
     */
    private final Map<UUID, Long> lastCombat = new ConcurrentHashMap<>();
    /**
     * Replaced on each reload, so the tick task and the handlers read fresh settings. The toggles
     * write into this object and save it to disk.
     */
    private FileConfiguration cfg;

    /**
     * Set once by detectServerCapabilities. It gates the reflective rescaling in createDisplayFor.
     */
    private boolean supportsTextScaling = false;
    /**
     * When false, updateAllDisplays and createDisplayFor do nothing.
     */
    private boolean supportsTextDisplay = true;

    // update-checker fields
    private volatile boolean updateAvailable = false;
    /**
     * The async check writes this before updateAvailable. A main-thread reader that sees
     * updateAvailable true therefore also sees this value, through volatile ordering.
     */
    private volatile String latestVersion = null;
    /**
     * Read from config at enable. It is the URL the check fetches, and it is shown after the
     * version in notices.
     */
    private volatile String updateUrl = null;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists, so user edits survive restarts.
        saveDefaultConfig();
        cfg = getConfig();

        // read update config
        boolean updateEnabled = cfg.getBoolean("update-check-enabled", true);
        updateUrl = cfg.getString("update-check-url", "").trim();

        // Runs before the timer starts, so both capability flags are set before the first tick.
        detectServerCapabilities();

        getServer().getPluginManager().registerEvents(this, this);

        // The executor is attached only when the command is declared in plugin.yml. Otherwise
        // getCommand gives null and no handler is set.
        if (getCommand("ebb") != null) {
            getCommand("ebb").setExecutor((sender, command, label, args) -> {
                if (!(sender instanceof Player)) {
                    sender.sendMessage("This command is for players only.");
                    return true;
                }
                Player p = (Player) sender;
                // Ops pass even without the permission node; everyone else needs
                // entitybossbar.admin.
                if (!p.isOp() && !p.hasPermission("entitybossbar.admin")) {
                    p.sendMessage(ChatColor.RED + "You don't have permission to use this.");
                    return true;
                }
                // if update available, notify player
                if (updateAvailable && (p.isOp() || p.hasPermission("entitybossbar.admin"))) {
                    p.sendMessage(ChatColor.GOLD + "[EntityBossBar] New version available: " + latestVersion +
                            (updateUrl != null && !updateUrl.isEmpty() ? " — " + updateUrl : ""));
                }

                // With no arguments the options inventory opens.
                if (args.length == 0) {
                    openMainGui(p);
                    return true;
                }

                // The root locale keeps lowercasing stable under any default locale, so "RELOAD"
                // still matches.
                String a = args[0].toLowerCase(Locale.ROOT);
                if (a.equals("reload")) {
                    // reloadConfig replaces the plugin's config object, so cfg must be fetched
                    // again or the old settings stay in use.
                    reloadConfig();
                    cfg = getConfig();
                    p.sendMessage(ChatColor.GREEN + "EntityBossBar: config reloaded.");
                    return true;
                }

                if (a.equals("toggle")) {
                    // Flips the stored value. A missing key counts as true, so the first toggle
                    // writes false.
                    boolean on = !cfg.getBoolean("look-at-only", true);
                    cfg.set("look-at-only", on);
                    saveConfig();
                    p.sendMessage(ChatColor.YELLOW + "look-at-only set to: " + on);
                    return true;
                }

                p.sendMessage(ChatColor.RED + "Usage: /ebb [reload|toggle]");
                return true;
            });
        }

        // display update runnable
        long interval = cfg.getLong("update-interval-ticks", 5L);
        // The interval is read once at enable, so a later reload doesn't change it, and values
        // below 1 are raised to 1 tick. With the default of 5 ticks the bars update four times a
        // second.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Errors are printed here rather than passed to the scheduler.
                try {
                    updateAllDisplays();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }.runTaskTimer(this, 0L, Math.max(1L, interval));

        // start update-check only if enabled and a URL is configured
        if (updateEnabled && updateUrl != null && !updateUrl.isEmpty()) {
            runUpdateCheckAsync(updateUrl);
        } else {
            getLogger().info("Auto-update checker disabled or no URL provided. To enable, set update-check-enabled: true and update-check-url in config.yml");
        }
    }

    @Override
    public void onDisable() {
        for (TextDisplay d : displays.values()) {
            try {
                if (d != null && !d.isDead()) d.remove();
            } catch (Throwable ignored) {}
        }
        displays.clear();
        displayedHealth.clear();
        lastCombat.clear();
    }

    /**
     * Sets the two capability flags. Scaling depends on a substring match against the lowercased
     * server name and version string; display support depends on whether the TextDisplay class
     * loads.
     */
    private void detectServerCapabilities() {
        String serverName = Bukkit.getServer().getName().toLowerCase(Locale.ROOT);
        String versionString = Bukkit.getServer().getVersion().toLowerCase(Locale.ROOT);
        getLogger().info("Server: " + serverName + " | version: " + versionString);

        // text scaling is only enabled on Paper/Purpur
        if (serverName.contains("paper") || serverName.contains("purpur") || versionString.contains("purpur")) {
            supportsTextScaling = true;
        } else {
            supportsTextScaling = false;
        }

        try {
            // Any failure to load the class marks displays unsupported, not only a missing class.
            Class.forName("org.bukkit.entity.TextDisplay");
            supportsTextDisplay = true;
        } catch (Throwable t) {
            supportsTextDisplay = false;
        }

        getLogger().info("TextDisplay available: " + supportsTextDisplay + ", Text scaling enabled: " + supportsTextScaling);
    }

    @EventHandler
    public void onEntityDamage(EntityDamageByEntityEvent e) {
        // Records the hit time for the combat filters. It also seeds the smoothed value with the
        // health read in the event, before the damage is applied, so a first bar starts at the
        // pre-hit value. An existing smoothed value is left alone.
        if (!(e.getEntity() instanceof LivingEntity)) return;
        LivingEntity ent = (LivingEntity) e.getEntity();
        lastCombat.put(ent.getUniqueId(), System.currentTimeMillis());
        displayedHealth.putIfAbsent(ent.getUniqueId(), ent.getHealth());
    }

    @EventHandler
    public void onEntityHeal(EntityRegainHealthEvent e) {
        if (!(e.getEntity() instanceof LivingEntity)) return;
        LivingEntity ent = (LivingEntity) e.getEntity();
        // Healing only seeds the smoothed value and does not count as combat.
        displayedHealth.putIfAbsent(ent.getUniqueId(), ent.getHealth());
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent e) {
        // removeDisplay ignores non-living entities. The death event's entity is always living, so
        // every death drops its display and its tracking entries.
        removeDisplay(e.getEntity());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        // notify on join if update available
        if (updateAvailable && (p.isOp() || p.hasPermission("entitybossbar.admin"))) {
            p.sendMessage(ChatColor.GOLD + "[EntityBossBar] New version available: " + latestVersion +
                    (updateUrl != null && !updateUrl.isEmpty() ? " — " + updateUrl : ""));
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        // The view's title is converted with toString and searched for the text. Any error while
        // reading it leaves the click untouched.
        try {
            String title = e.getView().title().toString();
            if (!title.contains("EntityBossBar")) return;
        } catch (Throwable ignore) { return; }

        // Cancelled before the permission check, so nobody can take or move the paper buttons,
        // with or without permission.
        e.setCancelled(true);
        // A player can name a container "EntityBossBar" too, so the buttons need /ebb's permission.
        if (!p.isOp() && !p.hasPermission("entitybossbar.admin")) return;
        ItemStack it = e.getCurrentItem();
        // Empty slots and items without meta are ignored.
        if (it == null || !it.hasItemMeta()) return;
        String name = it.getItemMeta().hasDisplayName() ? it.getItemMeta().getDisplayName() : "";
        // Buttons are matched by substrings of their display names, checked in this order. The
        // first button's name is "Mode: look" or "Mode: combat", so contains is needed to match
        // it.
        if (name.contains("Mode")) {
            String mode = cfg.getString("display-mode", "look");
            // look becomes combat, and any other value, combat included, becomes look. An unknown
            // stored mode therefore resets to look after one click.
            if ("look".equalsIgnoreCase(mode)) mode = "combat"; else mode = "look";
            cfg.set("display-mode", mode);
            saveConfig();
            // The menu closes, so the Mode label shows the new value only when the menu is opened
            // again.
            p.closeInventory();
            p.sendMessage(ChatColor.GREEN + "Display mode set to: " + mode);
            return;
        }
        if (name.contains("Toggle Look-At")) {
            boolean on = !cfg.getBoolean("look-at-only", true);
            cfg.set("look-at-only", on);
            saveConfig();
            p.closeInventory();
            p.sendMessage(ChatColor.GREEN + "look-at-only: " + on);
            return;
        }
        if (name.contains("Style")) {
            String style = cfg.getString("bar-style", "solid");
            // solid switches to hearts, and anything else switches to solid.
            style = style.equalsIgnoreCase("solid") ? "hearts" : "solid";
            cfg.set("bar-style", style);
            saveConfig();
            p.closeInventory();
            p.sendMessage(ChatColor.GREEN + "bar-style: " + style);
            return;
        }
        if (name.contains("Reload")) {
            // Same reload as the command, with the same need to fetch cfg again.
            reloadConfig();
            cfg = getConfig();
            p.closeInventory();
            p.sendMessage(ChatColor.GREEN + "Config reloaded.");
            return;
        }
    }

    /**
     * Builds a one-row, nine-slot menu with buttons in slots 0, 2, 4 and 6. Its title contains the
     * text that onInventoryClick matches, and the Mode label shows the setting at the time the
     * menu opens.
     */
    private void openMainGui(Player p) {
        Inventory inv = Bukkit.createInventory(null, 9, "EntityBossBar - Options");
        String mode = cfg.getString("display-mode", "look");
        inv.setItem(0, createItem("Mode: " + mode, ChatColor.YELLOW + "Toggle display mode (look / combat)"));
        inv.setItem(2, createItem("Toggle Look-At", ChatColor.YELLOW + "Enable/disable look-at-only"));
        inv.setItem(4, createItem("Style", ChatColor.AQUA + "Switch solid/hearts"));
        inv.setItem(6, createItem("Reload", ChatColor.GREEN + "Reload config"));
        p.openInventory(inv);
    }

    /**
     * Each paper item carries the button label as its display name plus one lore line. The click
     * handler reads only the display name.
     */
    private ItemStack createItem(String name, String lore) {
        ItemStack it = new ItemStack(Material.PAPER);
        ItemMeta m = it.getItemMeta();
        m.setDisplayName(name);
        m.setLore(Collections.singletonList(lore));
        it.setItemMeta(m);
        return it;
    }

    /**
     * Runs on each tick in three passes. First it aims at targets and spawns or moves their
     * displays. Then, only in look mode with look-at-only, it sweeps displays no player aims at.
     * Last it redraws every tracked display.
     */
    private void updateAllDisplays() {
        if (!supportsTextDisplay) return;

        Collection<? extends Player> players = Bukkit.getOnlinePlayers();
        Set<UUID> entitiesInView = new HashSet<>();

        // Settings are read once per tick from the current config.
        boolean lookAtOnly = cfg.getBoolean("look-at-only", true);
        double maxDistance = cfg.getDouble("max-distance", 20.0);
        boolean combatOnly = cfg.getBoolean("combat-only", false);
        long combatTimeoutMs = cfg.getLong("combat-timeout-ms", 5000L);
        String displayMode = cfg.getString("display-mode", "look");

        for (Player p : players) {
            // The ray starts at the eye and follows the look direction for up to max-distance
            // blocks. It hits only living non-player entities, so players never get bars.
            RayTraceResult r = p.getWorld().rayTraceEntities(
                    p.getEyeLocation(),
                    p.getEyeLocation().getDirection(),
                    maxDistance,
                    e1 -> e1 instanceof LivingEntity && !(e1 instanceof Player)
            );

            // When the ray hits nothing, the check below skips the player anyway, so a no-hit
            // never creates or moves a display.
            if ((r == null || r.getHitEntity() == null) && lookAtOnly && "look".equalsIgnoreCase(displayMode)) continue;

            Entity target = (r != null) ? r.getHitEntity() : null;
            if (!(target instanceof LivingEntity)) continue;

            LivingEntity ent = (LivingEntity) target;

            // combat-only removes the display of an aimed-at mob with no hit within the timeout;
            // for example, a last hit 6000 ms ago with the default 5000 ms timeout. Only mobs that
            // are aimed at are checked here.
            if (combatOnly) {
                Long last = lastCombat.get(ent.getUniqueId());
                if (last == null || System.currentTimeMillis() - last > combatTimeoutMs) {
                    removeDisplay(ent);
                    continue;
                }
            }

            // Combat display mode skips such a mob without removing its display. No sweep runs in
            // this mode, so a bar stays until its mob dies, can't be found, or combat-only removes
            // it.
            if ("combat".equalsIgnoreCase(displayMode)) {
                Long last = lastCombat.get(ent.getUniqueId());
                if (last == null || System.currentTimeMillis() - last > combatTimeoutMs) continue;
            }

            // Only mobs that passed every filter count as in view for the sweep below.
            entitiesInView.add(ent.getUniqueId());

            // A display is created when there is no entry, the entry is null or the display entity
            // is dead. This replaces a display removed outside this class.
            if (!displays.containsKey(ent.getUniqueId()) || displays.get(ent.getUniqueId()) == null || displays.get(ent.getUniqueId()).isDead()) {
                createDisplayFor(ent);
            }

            TextDisplay d = displays.get(ent.getUniqueId());
            // Checked again because creation can fail and leave no entry.
            if (d != null && !d.isDead()) teleportDisplayOverEntity(d, ent);
        }

        // The sweep drops the displays and smoothed values of mobs no player aimed at this tick.
        // lastCombat is kept, so combat timing carries over.
        if (lookAtOnly && "look".equalsIgnoreCase(cfg.getString("display-mode", "look"))) {
            List<UUID> toRemove = new ArrayList<>();
            // Ids are collected first and removed afterwards, so the key set isn't changed while
            // it is being iterated.
            for (UUID id : displays.keySet()) if (!entitiesInView.contains(id)) toRemove.add(id);
            for (UUID id : toRemove) {
                TextDisplay d = displays.remove(id);
                if (d != null && !d.isDead()) d.remove();
                displayedHealth.remove(id);
            }
        }

        // Iterates a copy of the keys, since entries are removed inside the loop.
        for (UUID id : new ArrayList<>(displays.keySet())) {
            TextDisplay d = displays.get(id);
            if (d == null || d.isDead()) {
                displays.remove(id);
                displayedHealth.remove(id);
                continue;
            }

            // Looks the mob up by UUID. A null or non-living result removes the display and its
            // smoothed value.
            Entity ent0 = Bukkit.getEntity(id);
            if (!(ent0 instanceof LivingEntity)) {
                d.remove();
                displays.remove(id);
                displayedHealth.remove(id);
                continue;
            }

            LivingEntity ent = (LivingEntity) ent0;
            double realHealth = ent.getHealth();
            double maxHealth = ent.getMaxHealth();

            // Seeds a mob with no smoothed value, so its bar starts at real health.
            displayedHealth.putIfAbsent(id, realHealth);
            double current = displayedHealth.get(id);

            double smoothing = cfg.getDouble("smooth-factor", 0.25);
            // The factor is clamped to 0.01..1, and 1 jumps straight to real health. Example:
            // shown 20, real 12 and factor 0.25 give 20 + (12 - 20) * 0.25 = 18, then 16.5 on the
            // next tick.
            smoothing = Math.max(0.01, Math.min(1.0, smoothing));
            current += (realHealth - current) * smoothing;
            displayedHealth.put(id, current);

            String text = buildBarText(ent, current, maxHealth);
            try { d.setText(text); } catch (Throwable ignored) {}

            // Visibility uses real health with a 1e-6 tolerance, so a bar hides as soon as the mob
            // is back to full, even while the smoothed bar is still rising. Setting it on each
            // tick lets a hidden bar reappear after damage or when the option is switched off.
            if (cfg.getBoolean("hide-at-full-health", false)) {
                if (Math.abs(realHealth - maxHealth) < 1e-6) {
                    try { d.setInvisible(true); } catch (Throwable ignored) {}
                } else {
                    try { d.setInvisible(false); } catch (Throwable ignored) {}
                }
            } else {
                try { d.setInvisible(false); } catch (Throwable ignored) {}
            }

            // Moved on each tick so the bar follows its mob, including mobs nobody aims at this
            // tick.
            teleportDisplayOverEntity(d, ent);
        }
    }

    /**
     * Spawns a display at the same offset teleportDisplayOverEntity uses, then registers it. The
     * consumer passed to spawn configures the entity before it is added to the world.
     */
    private void createDisplayFor(LivingEntity entity) {
        if (!supportsTextDisplay) return;

        Location spawnLoc = entity.getLocation().add(0, entity.getHeight() + cfg.getDouble("vertical-offset", 0.6), 0);
        TextDisplay display;
        try {
            display = entity.getWorld().spawn(spawnLoc, TextDisplay.class, td -> {
                // Each setter is guarded on its own, so one unsupported call doesn't skip the
                // rest.
                try { td.setRotation(0f, 0f); } catch (Throwable ignored) {}
                try { td.setSeeThrough(true); } catch (Throwable ignored) {}
                try { td.setGravity(false); } catch (Throwable ignored) {}
                try { td.setBillboard(Display.Billboard.CENTER); } catch (Throwable ignored) {}
                try { td.setShadowed(false); } catch (Throwable ignored) {}
                // Non-persistent, so the display isn't saved with the world and the maps are its
                // only record.
                try { td.setPersistent(false); } catch (Throwable ignored) {}
                try { td.setInvisible(false); } catch (Throwable ignored) {}

                // Rebuild the transformation via reflection with the configured scale applied
                if (supportsTextScaling) {
                    try {
                        // The configured value multiplies the current scale. With the default 0.03
                        // and a starting scale of 1, each axis becomes 0.03. A return anywhere in
                        // this block leaves only the consumer, so the display still spawns with an
                        // unchanged transformation.
                        float scale = (float) cfg.getDouble("text-scale", 0.03);

                        Object oldTrans = td.getTransformation();
                        if (oldTrans == null) return;

                        // extract components via reflection
                        Object translation = tryInvoke(oldTrans, new String[]{"getTranslation", "translation"});
                        Object leftRot = tryInvoke(oldTrans, new String[]{"getLeftRotation", "leftRotation"});
                        Object oldScale = tryInvoke(oldTrans, new String[]{"getScale", "scale"});
                        Object rightRot = tryInvoke(oldTrans, new String[]{"getRightRotation", "rightRotation"});
                        // A missing translation or rotation stays null and is passed on as null;
                        // only a missing scale stops here.
                        if (oldScale == null) return;

                        // create new scale vector: try to create same type as oldScale; fallback to org.joml.Vector3f
                        Object newScale = null;

                        // read old scale components
                        float ox = tryReadFloatComponent(oldScale, "x", "getX");
                        // Each axis is read separately; tryReadFloatComponent decides what happens
                        // when no getter answers.
                        float oy = tryReadFloatComponent(oldScale, "y", "getY");
                        float oz = tryReadFloatComponent(oldScale, "z", "getZ");

                        float nx = ox * scale;
                        float ny = oy * scale;
                        float nz = oz * scale;

                        // attempt to create same class via reflection
                        try {
                            // A public (float, float, float) constructor on the scale's own class
                            // is tried first, so the new scale has the same type as the old one.
                            Class<?> sclCls = oldScale.getClass();
                            Constructor<?> ctor = null;
                            try {
                                ctor = sclCls.getConstructor(float.class, float.class, float.class);
                            } catch (Throwable ignore) {}
                            if (ctor != null) {
                                newScale = ctor.newInstance(nx, ny, nz);
                            } else {
                                // try org.joml.Vector3f if available
                                try {
                                    Class<?> jVec = Class.forName("org.joml.Vector3f");
                                    Constructor<?> jCtor = jVec.getConstructor(float.class, float.class, float.class);
                                    newScale = jCtor.newInstance(nx, ny, nz);
                                } catch (Throwable ex) {
                                    // fallback: keep oldScale (no change)
                                    newScale = oldScale;
                                }
                            }
                        } catch (Throwable ex) {
                            // Any failure keeps the old scale, so the transformation is rebuilt
                            // unchanged.
                            newScale = oldScale;
                        }

                        // construct Transformation(translation, leftRotation, newScale, rightRotation) by reflection
                        try {
                            Class<?> transformationClass = Class.forName("org.bukkit.util.Transformation");
                            // find constructor with 4 args
                            Constructor<?>[] ctors = transformationClass.getConstructors();
                            // The first public four-argument constructor is taken, whatever its
                            // parameter types. A type mismatch shows up as a failed newInstance
                            // below.
                            Constructor<?> best = null;
                            for (Constructor<?> c : ctors) {
                                Class<?>[] params = c.getParameterTypes();
                                if (params.length == 4) { best = c; break; }
                            }
                            if (best == null) return;
                            Object newTrans;
                            try {
                                newTrans = best.newInstance(translation, leftRot, newScale, rightRot);
                            } catch (Throwable t) {
                                // assignment may fail if types don't exactly match; bail out
                                return;
                            }

                            // set back on td via reflection: td.setTransformation(newTrans)
                            try {
                                // The setter is looked up by its exact parameter type first, then
                                // with an Object parameter. If neither exists, the display keeps
                                // its original transformation.
                                java.lang.reflect.Method setTrans = td.getClass().getMethod("setTransformation", transformationClass);
                                setTrans.invoke(td, newTrans);
                            } catch (Throwable t) {
                                // try setTransformation with Object param
                                try {
                                    java.lang.reflect.Method setTrans2 = td.getClass().getMethod("setTransformation", Object.class);
                                    setTrans2.invoke(td, newTrans);
                                } catch (Throwable ignored) {}
                            }

                        } catch (Throwable ignored) {}
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable t) {
            // A failed spawn prints the error and registers nothing, so the next tick tries again
            // while the mob is still aimed at.
            t.printStackTrace();
            return;
        }
        // The display is registered only after a successful spawn. A smoothed value already there,
        // such as the damage handler's pre-hit seed, is kept so the first bar slides from it.
        displays.put(entity.getUniqueId(), display);
        displayedHealth.putIfAbsent(entity.getUniqueId(), entity.getHealth());
    }

    /**
     * Calls the first public no-argument method, among the names, that exists and returns without
     * throwing. It gives null when none does. A method that returns null also yields null, without
     * trying further names.
     */
    private static Object tryInvoke(Object target, String[] methodNames) {
        for (String name : methodNames) {
            try {
                java.lang.reflect.Method m = target.getClass().getMethod(name);
                return m.invoke(target);
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Returns the first candidate getter result that is a Number, as a float.
     */
    private static float tryReadFloatComponent(Object obj, String... methodCandidates) {
        // try the candidate getters in order
        for (String mname : methodCandidates) {
            try {
                java.lang.reflect.Method m = obj.getClass().getMethod(mname);
                Object res = m.invoke(obj);
                if (res instanceof Number) return ((Number)res).floatValue();
            } catch (Throwable ignored) {}
        }
        // fall back to x()
        try {
            java.lang.reflect.Method xm = obj.getClass().getMethod("x");
            Object rx = xm.invoke(obj);
            if (rx instanceof Number) return ((Number)rx).floatValue();
        } catch (Throwable ignored) {}
        // fallback
        return 1.0f;
    }

    /**
     * Removes a live display and clears all three maps for the entity. Non-living entities are
     * ignored, as only living ones are tracked.
     */
    private void removeDisplay(Entity e) {
        if (!(e instanceof LivingEntity)) return;
        UUID id = e.getUniqueId();
        TextDisplay d = displays.remove(id);
        if (d != null && !d.isDead()) d.remove();
        displayedHealth.remove(id);
        lastCombat.remove(id);
    }

    private void teleportDisplayOverEntity(TextDisplay d, LivingEntity ent) {
        // Same offset as at spawn: the mob's height plus vertical-offset, default 0.6. For
        // example, a mob 1.95 blocks tall gets its bar 2.55 blocks above its feet.
        Location loc = ent.getLocation().clone().add(0, ent.getHeight() + cfg.getDouble("vertical-offset", 0.6), 0);
        // A failed teleport leaves the bar where it was.
        try { d.teleport(loc); } catch (Throwable ignored) {}
    }

    /**
     * With show-name on, an uncustomised zombie at 12.5 of 20 reads "zombie", then the bar, then "
     * (12.5/20.0 ❤)". show-numbers applies only together with show-name. Numbers use one decimal
     * in US format, so the separator is always a dot.
     */
    private String buildBarText(LivingEntity ent, double displayedHealthValue, double maxHealth) {
        boolean showName = cfg.getBoolean("show-name", false);
        String style = cfg.getString("bar-style", "solid");
        int width = cfg.getInt("bar-width", 12);
        // Any style other than hearts draws the solid bar.
        String bar = style.equalsIgnoreCase("hearts") ? buildHeartBar(displayedHealthValue, maxHealth, width) : buildSolidBar(displayedHealthValue, maxHealth, width);
        if (showName) {
            String name = ent.getCustomName() != null ? ent.getCustomName() : ent.getType().name().toLowerCase();
            boolean showNumbers = cfg.getBoolean("show-numbers", true);
            String numbers = "";
            if (showNumbers) {
                String a = String.format(Locale.US, "%.1f", displayedHealthValue);
                String b = String.format(Locale.US, "%.1f", maxHealth);
                numbers = " (" + a + "/" + b + " ❤)";
            }
            return ChatColor.RESET + name + " " + bar + numbers;
        } else {
            return bar;
        }
    }

    /**
     * Filled cells are the health share of width, rounded and clamped to 0..width. Example: 7 of
     * 20 with width 12 gives round(4.2) = 4 filled cells and 8 empty ones.
     */
    private String buildSolidBar(double health, double max, int width) {
        int filled = (int)Math.round((health / max) * width);
        if (filled < 0) filled = 0;
        if (filled > width) filled = width;
        StringBuilder sb = new StringBuilder();
        // Filled and empty cells use the same block character, told apart by the formatting code
        // before each run; a reset code ends the bar.
        sb.append("§c");
        for (int i=0; i<filled; i++) sb.append("█");
        sb.append("§7");
        for (int i=filled; i<width; i++) sb.append("█");
        sb.append("§r");
        return sb.toString();
    }

    private String buildHeartBar(double health, double max, int width) {
        // Each icon stands for max / width health, and only whole icons fill, rounding down.
        // Example: max 20 and width 12 give about 1.67 per icon, so 7 health fills floor(4.2) = 4
        // hearts and leaves 8 outline hearts.
        double hpPerIcon = max / width;
        int full = (int) Math.floor(health / hpPerIcon);
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<full; i++) sb.append("❤");
        for (int i=full; i<width; i++) sb.append("♡");
        return sb.toString();
    }

    // --------------------- Update check logic ---------------------

    private void runUpdateCheckAsync(final String checkUrl) {
        // run off the main thread
        new BukkitRunnable() {
            @Override
            public void run() {
                try {
                    getLogger().info("Checking for updates at: " + checkUrl);
                    // The 10 000 ms limit applies to the connect and again to the read.
                    String fetched = fetchPlainText(checkUrl, 10_000);
                    if (fetched == null || fetched.isBlank()) {
                        getLogger().info("Update check: no data returned from URL.");
                        return;
                    }
                    // the remote file should contain the latest version string (simple text)
                    String fetchedVersion = fetched.trim().split("\\s+")[0];
                    // Only the first whitespace-separated token of the body counts; for example,
                    // "1.4.2" followed by a line of notes gives 1.4.2. It is compared with the
                    // version from plugin.yml.
                    String currentVersion = getDescription().getVersion();

                    if (isVersionNewer(fetchedVersion, currentVersion)) {
                        // latestVersion is written before the flag, as its field requires.
                        latestVersion = fetchedVersion;
                        updateAvailable = true;
                        getLogger().warning("================================================================");
                        getLogger().warning("EntityBossBar: new version available: " + fetchedVersion + " (you have " + currentVersion + ")");
                        // The logged download link is the checked URL itself.
                        getLogger().warning("Download: " + checkUrl);
                        getLogger().warning("Enable update notifications to admins in-game and console.");
                        getLogger().warning("================================================================");
                    } else {
                        getLogger().info("EntityBossBar: you're running the latest version (" + currentVersion + ").");
                    }
                } catch (Throwable t) {
                    // On failure the failure is logged and updateAvailable stays false.
                    getLogger().warning("Update check failed: " + t.getMessage());
                }
            }
        }.runTaskAsynchronously(this);
    }

    /**
     * Returns the trimmed body with its lines joined by newlines. An error status gives null, as
     * does any exception, which is logged.
     */
    private String fetchPlainText(String urlString, int timeoutMs) {
        HttpURLConnection con = null;
        BufferedReader br = null;
        try {
            URL url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(timeoutMs);
            con.setReadTimeout(timeoutMs);
            con.setRequestMethod("GET");
            con.setRequestProperty("User-Agent", "EntityBossBar-Updater");
            con.setInstanceFollowRedirects(true);

            int code = con.getResponseCode();
            // For 2xx and 3xx responses the body is read. An error status gives null, as its body
            // holds no version. Redirects are followed.
            InputStream is = (code >= 200 && code < 400) ? con.getInputStream() : null;
            if (is == null) return null;
            // Read with the platform default charset.
            br = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) sb.append(line).append('\n');
            return sb.toString().trim();
        } catch (Throwable t) {
            getLogger().warning("fetchPlainText error: " + t.getMessage());
            return null;
        } finally {
            // The reader is closed and the connection released on every path.
            try { if (br != null) br.close(); } catch (Throwable ignored) {}
            if (con != null) con.disconnect();
        }
    }

    /**
     * Simple semantic-ish version comparator:
     * compares dot-separated integers. Returns true if vNew > vCur.
     */
    private static boolean isVersionNewer(String vNew, String vCur) {
        // Compares part by part as integers, padding the shorter version with zeros. Example: 1.10
        // against 1.9 gives 10 > 9, true; 1.2 against 1.2.0 is equal, so false. Null on either
        // side gives false.
        if (vNew == null || vCur == null) return false;
        String[] a = vNew.split("\\.");
        String[] b = vCur.split("\\.");
        int len = Math.max(a.length, b.length);
        for (int i = 0; i < len; i++) {
            int ai = i < a.length ? parseIntSafe(a[i]) : 0;
            int bi = i < b.length ? parseIntSafe(b[i]) : 0;
            if (ai > bi) return true;
            if (ai < bi) return false;
        }
        return false;
    }

    /**
     * The first run of digits is read, so "3-beta" reads as 3 and "0-rc2" as 0. No digits, or
     * digits too large for an int, give 0.
     */
    private static int parseIntSafe(String s) {
        try {
            // keep the first run of digits
            String num = s.replaceFirst("^[^0-9]*([0-9]*).*$", "$1");
            if (num.isEmpty()) return 0;
            return Integer.parseInt(num);
        } catch (Throwable t) {
            return 0;
        }
    }
}
