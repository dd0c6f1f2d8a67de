// Stands in for Bukkit's PluginManager.
package org.bukkit.plugin;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PluginManager {
    private final Server server;
    private final Map<String, JavaPlugin> plugins = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    public PluginManager(Server server) { this.server = server; }
    public Plugin getPlugin(String name) { return plugins.get(name); }
    public void registerEvents(Listener listener, Plugin plugin) { listeners.add(listener); }
    /**
     * Disabling here neither cancels the plugin's tasks nor unregisters its listeners, both of
     * which Bukkit does.
     */
    public void disablePlugins() { for (JavaPlugin p : plugins.values()) p.setEnabled(false); }

    public void loadPlugin(ClassLoader loader) throws Exception {
        Map<?, ?> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) { yml = new Yaml().load(in); }
        PluginDescriptionFile d = new PluginDescriptionFile(String.valueOf(yml.get("name")), String.valueOf(yml.get("version")), String.valueOf(yml.get("main")), yml.get("commands") instanceof Map<?, ?> m ? m.keySet() : Set.of());
        JavaPlugin p = (JavaPlugin) loader.loadClass(d.main()).getConstructor().newInstance();
        p.init(server, d);
        plugins.put(d.name(), p);
        p.setEnabled(true);
    }
    public <E> E callEvent(E event) throws ReflectiveOperationException {
        for (Listener l : listeners) for (Method m : l.getClass().getMethods())
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(event)) m.invoke(l, event);
        return event;
    }
    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split("\\s+");
        // Every enabled plugin listing the word runs, ignoring aliases, permissions and
        // onCommand's result, unlike Bukkit's command map.
        for (JavaPlugin p : plugins.values()) if (p.isEnabled() && p.getDescription().commands().contains(words[0])) p.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
