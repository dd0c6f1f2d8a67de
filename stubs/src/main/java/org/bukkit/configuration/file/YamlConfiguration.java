// Stands in for Bukkit's YamlConfiguration.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        // Malformed YAML throws here, whereas Bukkit logs it instead.
        try (FileReader r = new FileReader(file)) { if (new Yaml().load(r) instanceof Map<?, ?> m) c.data = m; } catch (IOException e) { System.err.println(e); }
        return c;
    }
}
