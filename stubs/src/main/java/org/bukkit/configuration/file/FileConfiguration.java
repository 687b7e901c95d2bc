/* Stand-in of the Bukkit API, not the real one: only the members that the plug-in calls. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * The top-level keys of a YAML file.
 */
public class FileConfiguration {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * Replaces the values with the file's; a missing file leaves none.
     */
    public void load(File file) throws IOException {
        values.clear();
        // A missing file leaves no values here; Bukkit's load(File) throws FileNotFoundException.
        if (!file.exists()) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(reader);
            if (root instanceof Map<?, ?> map) {
                map.forEach((key, value) -> values.put(String.valueOf(key), value));
            }
        }
    }

    /**
     * Writes the values to the file in block style.
     */
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(values, writer);
        }
    }

    /**
     * The list's entries as strings; an empty list when the key holds no list.
     */
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (values.get(path) instanceof List<?> entries) {
            for (Object entry : entries) {
                if (entry != null) {
                    list.add(String.valueOf(entry));
                }
            }
        }
        return list;
    }

    public boolean getBoolean(String path, boolean def) {
        return values.get(path) instanceof Boolean value ? value : def;
    }

    public long getLong(String path, long def) {
        return values.get(path) instanceof Number value ? value.longValue() : def;
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value == null ? def : String.valueOf(value);
    }

    public void set(String path, Object value) {
        // Keys are taken whole, so a dotted path is not split into sections, and a null value is
        // stored rather than removing the key, unlike Bukkit.
        values.put(path, value);
    }
}
