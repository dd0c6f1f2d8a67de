// Stands in for a Bukkit or Paper server: a console server that loads plugins/*.jar.
package org.bukkit;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;
import java.util.Scanner;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    final Properties properties = new Properties();
    final String name = System.getProperty("server.name", "StubServer"), version = System.getProperty("server.version", "1.21.4");
    final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(this);

    public Server() throws IOException {
        // A missing server.properties stays missing here, while a real server writes one with
        // defaults.
        if (new File("server.properties").isFile()) try (FileReader r = new FileReader("server.properties")) { properties.load(r); }
        // Each new stub replaces the static server, whereas Bukkit refuses to set it twice.
        Bukkit.server = this;
    }
    public PluginManager getPluginManager() { return pluginManager; }

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        File[] jars = new File("plugins").listFiles((dir, n) -> n.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) server.pluginManager.loadPlugin(new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader()));
        ConsoleCommandSender console = System.out::println;
        Scanner in = new Scanner(System.in);
        for (String line; in.hasNextLine() && !(line = in.nextLine().trim()).equals("stop"); ) {
            if (line.equals("ping")) System.out.println("MOTD: " + server.pluginManager.callEvent(new ServerListPingEvent(server.properties.getProperty("motd", "A Minecraft Server"))).getMotd());
            else if (!line.isEmpty()) server.pluginManager.dispatchCommand(console, line);
        }
        server.pluginManager.disablePlugins();
        System.exit(0);
    }
}
