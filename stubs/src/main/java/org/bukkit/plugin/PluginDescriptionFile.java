// Stands in for Bukkit's PluginDescriptionFile.
package org.bukkit.plugin;

import java.util.Set;

public record PluginDescriptionFile(String name, String version, String main, Set<?> commands) {
    public String getVersion() { return version; }
}
