// Stand-in for Paper's API: a plug-in's main class, with its description, data folder, config,
// commands and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private FileConfiguration config;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** Creates the main class that plugin.yml names, with its data folder pluginsFolder/name; it is not enabled yet. */
    public static JavaPlugin load(Server server, URL pluginYml, File pluginsFolder) throws ReflectiveOperationException, IOException {
        PluginDescriptionFile description;
        try (InputStream in = pluginYml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.server = server;
        plugin.description = description;
        plugin.dataFolder = new File(pluginsFolder, description.getName());
        plugin.logger = new Logger(description.getName(), null) {
            @Override
            public void log(LogRecord r) { server.print("[" + r.getLevel() + "] [" + getName() + "] " + r.getMessage()); }
        };
        // Only command names are read; aliases, usage and permission declared in plugin.yml are
        // ignored, where Bukkit applies them.
        for (String name : description.getCommands().keySet()) plugin.commands.put(name, new PluginCommand());
        return plugin;
    }

    public void onEnable() {}
    public void onDisable() {}

    public Server getServer() { return server; }
    public PluginDescriptionFile getDescription() { return description; }
    public Logger getLogger() { return logger; }
    /** Null when plugin.yml does not declare the command. */
    public PluginCommand getCommand(String name) { return commands.get(name); }

    private File configFile() { return new File(dataFolder, "config.yml"); }

    /** Copies the bundled config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        if (configFile().exists()) return;
        dataFolder.mkdirs();
        // With no bundled config.yml the copy gets a null stream and throws NullPointerException;
        // Bukkit's saveResource throws IllegalArgumentException instead.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, configFile().toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // Unlike Bukkit, no defaults are taken from the bundled config.yml, so a key missing from
        // the file on disk reads as absent.
        config = new FileConfiguration();
        if (!configFile().exists()) return;
        try {
            config.load(configFile());
        } catch (Exception e) {
            logger.severe("Cannot load " + configFile() + ": " + e);
        }
    }

    public void saveConfig() {
        try {
            dataFolder.mkdirs();
            getConfig().save(configFile());
        } catch (IOException e) {
            logger.severe("Could not save config to " + configFile() + ": " + e);
        }
    }
}
