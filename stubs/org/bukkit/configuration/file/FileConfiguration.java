// Stand-in for Paper's API: a flat YAML configuration file, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void load(File file) throws IOException {
        try (Reader in = Files.newBufferedReader(file.toPath())) {
            Map<String, Object> read = new Yaml().load(in);
            if (read != null) values.putAll(read);
        }
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(values));
    }

    /**
     * Paths are flat keys here, so a dotted path is one top-level key; Paper splits paths on dots
     * into nested sections.
     */
    public void set(String path, Object value) { values.put(path, value); }

    public String getString(String path, String def) {
        Object v = values.get(path);
        return v != null ? v.toString() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        Object v = values.get(path);
        return v instanceof Boolean ? (Boolean) v : def;
    }

    // Any YAML number is read as the asked type.
    public int getInt(String path, int def) {
        Object v = values.get(path);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    public long getLong(String path, long def) {
        Object v = values.get(path);
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    public double getDouble(String path, double def) {
        Object v = values.get(path);
        return v instanceof Number ? ((Number) v).doubleValue() : def;
    }
}
