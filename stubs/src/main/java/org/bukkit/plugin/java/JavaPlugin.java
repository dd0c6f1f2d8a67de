// Stands in for Bukkit's JavaPlugin.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private FileConfiguration config;
    private volatile boolean enabled;

    public final void init(Server server, PluginDescriptionFile description) { this.server = server; this.description = description; dataFolder = new File("plugins", description.name()); }
    public final void setEnabled(boolean on) { if (enabled != on) { enabled = on; if (on) onEnable(); else onDisable(); } }
    public void onEnable() {}
    public void onDisable() {}
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
    public void saveDefaultConfig() {
        File f = new File(dataFolder, "config.yml");
        if (!f.exists()) try (InputStream in = getClass().getResourceAsStream("/config.yml")) { dataFolder.mkdirs(); Files.copy(in, f.toPath()); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
    /**
     * Unlike Bukkit, the jar's config.yml is not applied as defaults, so keys missing from the
     * file read as absent.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }
    public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }
    public Server getServer() { return server; }
    public Logger getLogger() { return Logger.getLogger(description.name()); }
    public PluginDescriptionFile getDescription() { return description; }
    public File getDataFolder() { return dataFolder; }
    public boolean isEnabled() { return enabled; }
}
