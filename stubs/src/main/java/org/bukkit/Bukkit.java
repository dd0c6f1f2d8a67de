// Stands in for Bukkit's static access to the server.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;
    public static BukkitScheduler getScheduler() { return server.scheduler; }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static String getName() { return server.name; }
    /**
     * Bare game version here, while Bukkit's string also names the server build.
     */
    public static String getVersion() { return server.version; }
    public static String getBukkitVersion() { return server.version + "-R0.1-SNAPSHOT"; }
    public static boolean getOnlineMode() { return Boolean.parseBoolean(server.properties.getProperty("online-mode", "true")); }
}
