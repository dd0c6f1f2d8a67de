package org.brivimex.radar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.event.server.ServerListPingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RadarPluginTest {
    static final Path CONFIG = Path.of("plugins/BriviMexRadar/config.yml");
    final List<String> out = new CopyOnWriteArrayList<>();
    Server server;

    @AfterEach void stop() { server.getPluginManager().disablePlugins(); }

    void start(String config) throws Exception {
        if (config == null) Files.deleteIfExists(CONFIG); else write(CONFIG, config);
        server = new Server();
        server.getPluginManager().loadPlugin(getClass().getClassLoader());
    }
    static void write(Path file, String text) throws Exception { Files.createDirectories(file.toAbsolutePath().getParent()); Files.writeString(file, text); }
    String run(String line) { out.clear(); server.getPluginManager().dispatchCommand(out::add, line); return String.join("\n", out); }
    String ping() throws Exception { return server.getPluginManager().callEvent(new ServerListPingEvent("A server")).getMotd(); }

    @Test void enableSavesTheDefaultConfigWithReportsOff() throws Exception {
        start(null);
        assertTrue(Files.readString(CONFIG).contains("enabled: false"));
        assertTrue(run("craftrankradar").startsWith("BriviMex Security Radar 1.0.0: reports off, last result: nothing sent yet"));
    }

    @Test void previewReadsTheServerFilesAndDeclarations() throws Exception {
        write(Path.of("spigot.yml"), "settings:\n  bungeecord: true\n");
        write(Path.of("config/paper-global.yml"), "proxies:\n  velocity:\n    enabled: true\n    secret: abc\n");
        start("declare:\n  custom-authentication: yes\n  proxy-authentication: false\n");
        String json = run("craftrankradar preview");
        for (String s : List.of("\"bungeecord\": true", "\"velocity_secret_set\": true", "\"custom_auth\": true", "\"proxy_auth\": false", "\"antibot_external\": null")) assertTrue(json.contains(s), json);
    }

    @Test void reloadShowsOnlyAValidVerifyCodeInTheMotd() throws Exception {
        start("verify-code: crv-0123456789abcdef\n");
        assertEquals("A server", ping());
        write(CONFIG, "verify-code: crv-0123456789abcdef01234567\n");
        assertEquals("Reloaded. Reports: off. Ownership code is shown in the MOTD for 30 minutes.", run("craftrankradar reload"));
        assertEquals("A server crv-0123456789abcdef01234567", ping());
    }
}
