/*
 * Runs end-to-end tests that boot the stub server in the working directory, load the plugin from
 * the test classpath, and reach it only through commands, server-list pings and the files it
 * reads. Each test writes the files it needs and then calls start, which must come before run,
 * answer or ping because those use the server it creates. Replies land in out, a copy-on-write
 * list, so messages added from scheduler threads can be read while the test polls.
 */
package org.brivimex.radar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.brivimex.stubs.RadarApi;
import org.bukkit.Server;
import org.bukkit.event.server.ServerListPingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RadarPluginTest {
    static final Path CONFIG = Path.of("plugins/BriviMexRadar/config.yml");
    final List<String> out = new CopyOnWriteArrayList<>();
    Server server;
    RadarApi api;

    /**
     * Disabling the plugins after every test runs their shutdown. Only the report test creates
     * api, hence the null check.
     */
    @AfterEach void stop() { server.getPluginManager().disablePlugins(); if (api != null) api.server.stop(0); }

    void start(String config) throws Exception {
        // A null config deletes any file left by an earlier test, so the plugin starts from its
        // default one.
        if (config == null) Files.deleteIfExists(CONFIG); else write(CONFIG, config);
        server = new Server();
        server.getPluginManager().loadPlugin(getClass().getClassLoader());
    }
    static void write(Path file, String text) throws Exception { Files.createDirectories(file.toAbsolutePath().getParent()); Files.writeString(file, text); }
    String run(String line) { out.clear(); server.getPluginManager().dispatchCommand(out::add, line); return String.join("\n", out); }
    /**
     * Polls every 100 ms for about 10 s until a second message arrives and returns the last one.
     * If only one message ever comes, that one is returned after the full wait.
     */
    String answer(String line) throws Exception { run(line); for (int i = 0; i < 100 && out.size() < 2; i++) Thread.sleep(100); return out.get(out.size() - 1); }
    String ping() throws Exception { return server.getPluginManager().callEvent(new ServerListPingEvent("A server")).getMotd(); }
    /**
     * The key id must equal the one given to RadarApi, and the secret decides whether the stub
     * accepts the signature. The port is read from the running stub because it was bound to port
     * 0.
     */
    String reports(String secret) { return "enabled: true\napi-url: http://127.0.0.1:" + api.server.getAddress().getPort() + "\nkey-id: 0123456789ab\nsecret: " + secret + "\n"; }

    @Test void enableSavesTheDefaultConfigWithReportsOff() throws Exception {
        start(null);
        assertTrue(Files.readString(CONFIG).contains("enabled: false"));
        assertTrue(run("craftrankradar").startsWith("BriviMex Security Radar 1.0.0: reports off, last result: nothing sent yet"));
    }

    @Test void previewReadsTheServerFilesAndDeclarations() throws Exception {
        write(Path.of("spigot.yml"), "settings:\n  bungeecord: true\n");
        write(Path.of("config/paper-global.yml"), "proxies:\n  velocity:\n    enabled: true\n    secret: abc\n");
        // SnakeYAML reads yes as boolean true, which the preview is expected to show as
        // custom_auth true. The undeclared antibot_external is expected as null.
        start("declare:\n  custom-authentication: yes\n  proxy-authentication: false\n");
        String json = run("craftrankradar preview");
        for (String s : List.of("\"bungeecord\": true", "\"velocity_secret_set\": true", "\"custom_auth\": true", "\"proxy_auth\": false", "\"antibot_external\": null")) assertTrue(json.contains(s), json);
    }

    @Test void reloadShowsOnlyAValidVerifyCodeInTheMotd() throws Exception {
        // The first code has 16 hex digits and is expected to leave the MOTD unchanged. The
        // 24-digit one written next must appear after reload.
        start("verify-code: crv-0123456789abcdef\n");
        assertEquals("A server", ping());
        write(CONFIG, "verify-code: crv-0123456789abcdef01234567\n");
        assertEquals("Reloaded. Reports: off. Ownership code is shown in the MOTD for 30 minutes.", run("craftrankradar reload"));
        assertEquals("A server crv-0123456789abcdef01234567", ping());
    }

    @Test void sendPostsTheSignedReportOnTheTimerAndOnCommand() throws Exception {
        api = new RadarApi(0, "0123456789ab", "abcdefghijklmnopqrstuvwxyz");
        // The stub scheduler reads this property while start builds the server, so clearing it
        // straight after start is enough. Ticks of 1 ms let the plugin's timer fire almost at
        // once.
        System.setProperty("tick.millis", "1");
        start(reports("abcdefghijklmnopqrstuvwxyz"));
        System.clearProperty("tick.millis");
        // Waits up to about 10 s for the timer's first report to be accepted, so that report is
        // number 1 and the send command's report is number 2.
        for (int i = 0; i < 100 && !run("craftrankradar").contains("accepted"); i++) Thread.sleep(100);
        assertTrue(run("craftrankradar").contains("reports on, last result: report accepted. report 1 stored ("));
        assertTrue(answer("craftrankradar send").startsWith("Security radar: report accepted. report 2 stored ("));
        // A different secret makes the plugin sign with a key the stub does not hold, so the
        // expected reply is the stub's 401 bad-signature message.
        write(CONFIG, reports("wrong-secret-of-twenty-characters"));
        run("craftrankradar reload");
        assertEquals("Security radar: refused (401): bad signature", answer("craftrankradar send"));
    }
}
