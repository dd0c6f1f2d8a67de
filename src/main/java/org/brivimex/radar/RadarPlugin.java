/*
 * Builds a snapshot of the server's login, anti-bot and proxy security settings, shows it on
 * request, and, when enabled in the config, posts it on a repeating async timer to a configured
 * HTTPS endpoint with an HMAC-SHA256 signature. start() reads the config, arms an optional
 * ownership code that the ping listener appends to the server list MOTD, and schedules the timer.
 * collect() assembles the ordered report map that both preview and send() use. send() signs and
 * posts that map, and report() records the outcome in lastResult for the status command.
 */
package org.brivimex.radar;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class RadarPlugin extends JavaPlugin implements Listener {
    /**
     * Sent as the "schema" field and printed by preview, so the receiver can tell which report
     * layout it gets.
     */
    static final int SCHEMA = 1;
    /**
     * Plugin names checked by present(); a name is reported only when that plugin is loaded and
     * enabled.
     */
    static final List<String> AUTH = List.of("AuthMe", "AuthMeReloaded", "nLogin", "LibreLogin", "OpenLogin", "JPremium", "LoginSecurity", "FastLogin", "xAuth", "DynamicAuth", "NexAuth", "LimboAuth");
    static final List<String> ANTIBOT = List.of("BotSentry", "EpicGuard", "UltimateAntiBot", "AntiBotDeluxe", "BotFilter", "LimboFilter", "Sonar", "AntiBot", "JH_AntiBot", "KauriVPN");
    static final List<String> PROXY_GUARD = List.of("BungeeGuard");
    /**
     * A verify code must be "crv-" plus exactly 24 lowercase hex digits, and a key id exactly 12
     * lowercase hex digits; anything else is ignored or rejected.
     */
    private static final Pattern CODE = Pattern.compile("^crv-[a-f0-9]{24}$"), KEY_ID = Pattern.compile("^[a-f0-9]{12}$");
    private final SecureRandom random = new SecureRandom();
    /**
     * Redirects are never followed, so a report only goes to the host named in api-url.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NEVER).build();
    private BukkitTask task;
    /**
     * Volatile because the ping listener, the async timer and command handlers read and write
     * these fields from different threads.
     */
    private volatile String verifyCode = "", lastResult = "nothing sent yet";
    private volatile long verifyUntil = 0;

    /**
     * The listener is registered before start() so that an ownership code armed there is already
     * shown on the next ping.
     */
    @Override public void onEnable() { saveDefaultConfig(); getServer().getPluginManager().registerEvents(this, this); start(); }
    @Override public void onDisable() { if (task != null) task.cancel(); }

    private void start() {
        reloadConfig();
        // Any earlier timer is cancelled first, so a reload replaces the schedule instead of
        // adding a second one.
        if (task != null) task.cancel(); task = null;
        FileConfiguration c = getConfig();
        String code = c.getString("verify-code", "").trim();
        // A valid code stays in the MOTD for 30 × 60,000 = 1,800,000 ms from this call; an invalid
        // or absent code clears any earlier one.
        if (CODE.matcher(code).matches()) { verifyCode = code; verifyUntil = System.currentTimeMillis() + 30 * 60_000L; getLogger().info("Ownership check: the code is shown in the server list MOTD for 30 minutes (in memory only)."); }
        else { verifyCode = ""; verifyUntil = 0; }
        // The ownership code above is still armed when reports are off, because this return comes
        // after it.
        if (!c.getBoolean("enabled", false)) { getLogger().info("Security radar reports are off (enabled: false). Nothing is sent. /craftrankradar preview shows what would be sent."); return; }
        // With a bad key id or a secret shorter than 20 characters no timer is created, so task
        // stays null.
        if (!KEY_ID.matcher(c.getString("key-id", "")).matches() || c.getString("secret", "").length() < 20) { getLogger().warning("Security radar: key-id or secret is missing. Copy both from your BriviMex dashboard."); return; }
        // The interval is clamped to 6..168 hours: 2 becomes 6, 200 becomes 168, and a missing
        // value gives 24.
        long hours = Math.max(6, Math.min(168, c.getLong("report-every-hours", 24)));
        // Bukkit counts 20 ticks per second: the first run comes after 1,200 ticks (one minute),
        // then every 72,000 × hours ticks, e.g. 1,728,000 for 24 hours.
        task = Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> send(null), 20L * 60, 20L * 60 * 60 * hours);
        getLogger().info("Security radar reports are on: the first one in about a minute, then every " + hours + " hours. /craftrankradar preview shows the content.");
    }

    @EventHandler public void onPing(ServerListPingEvent e) {
        String code = verifyCode;
        if (code.isEmpty()) return;
        // Expiry is checked lazily: the code is dropped on the first ping after verifyUntil, not
        // by a timer.
        if (System.currentTimeMillis() > verifyUntil) { verifyCode = ""; return; }
        e.setMotd(e.getMotd() + " " + code);
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No argument means status, and any unknown word also falls through to the status branch.
        String sub = args.length > 0 ? args[0].toLowerCase() : "status";
        switch (sub) {
            case "preview" -> {
                Map<String, Object> r = collect();
                sender.sendMessage("This is exactly what the plugin sends (schema " + SCHEMA + "):");
                for (String line : Json.pretty(r).split("\n")) sender.sendMessage(line);
            }
            // The network call runs off the main thread; report() hands the reply back to the main
            // thread.
            case "send" -> { sender.sendMessage("Sending a report now..."); Bukkit.getScheduler().runTaskAsynchronously(this, () -> send(sender)); }
            // Reloading re-reads the config, so a code still in it starts a fresh 30-minute
            // window.
            case "reload" -> { start(); sender.sendMessage("Reloaded. Reports: " + (getConfig().getBoolean("enabled") ? "on" : "off") + (verifyCode.isEmpty() ? "" : ". Ownership code is shown in the MOTD for 30 minutes.")); }
            default -> { sender.sendMessage("BriviMex Security Radar " + getDescription().getVersion() + ": reports " + (getConfig().getBoolean("enabled") ? "on" : "off") + ", last result: " + lastResult); sender.sendMessage("/craftrankradar preview · send · reload"); }
        }
        return true;
    }

    Map<String, Object> collect() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("schema", SCHEMA);
        r.put("plugin_version", getDescription().getVersion());
        r.put("software", clean(Bukkit.getName(), 40));
        r.put("software_version", clean(Bukkit.getVersion(), 120));
        // Keeps the part before the first dash, so "1.20.4-R0.1-SNAPSHOT" becomes "1.20.4", then
        // drops any character outside letters, digits, dot and dash.
        r.put("mc_version", clean(Bukkit.getBukkitVersion().split("-")[0], 20).replaceAll("[^0-9A-Za-z.\\-]", ""));
        r.put("java", Runtime.version().feature());
        r.put("online_mode", Bukkit.getOnlineMode());
        Map<String, Object> proxy = new LinkedHashMap<>();
        YamlConfiguration spigot = yaml("spigot.yml");
        proxy.put("bungeecord", spigot != null && spigot.getBoolean("settings.bungeecord", false));
        boolean velocity = false, secret = false;
        YamlConfiguration paperGlobal = yaml("config/paper-global.yml");
        // The newer global file wins; the older file is read only when the newer one is absent or
        // unreadable.
        if (paperGlobal != null) { velocity = paperGlobal.getBoolean("proxies.velocity.enabled", false); secret = !paperGlobal.getString("proxies.velocity.secret", "").isEmpty(); }
        else {
            YamlConfiguration paperOld = yaml("paper.yml");
            if (paperOld != null) { velocity = paperOld.getBoolean("settings.velocity-support.enabled", false); secret = !paperOld.getString("settings.velocity-support.secret", "").isEmpty(); }
        }
        proxy.put("velocity_modern", velocity);
        // The secret flag is reported true only when modern forwarding is also enabled.
        proxy.put("velocity_secret_set", velocity && secret);
        r.put("proxy", proxy);
        List<String> auth = present(AUTH);
        r.put("auth_plugins", auth);
        // Null means unknown: it stays null unless an AuthMe-family config explicitly holds the
        // tempban key.
        Boolean rateLimit = null;
        if (auth.contains("AuthMe") || auth.contains("AuthMeReloaded")) {
            // When both names are present, "AuthMe" is the one whose data folder is read.
            Plugin p = Bukkit.getPluginManager().getPlugin(auth.contains("AuthMe") ? "AuthMe" : "AuthMeReloaded");
            YamlConfiguration am = p == null ? null : yaml(new File(p.getDataFolder(), "config.yml"));
            if (am != null && am.contains("Security.tempban.enableTempban")) rateLimit = am.getBoolean("Security.tempban.enableTempban");
        }
        r.put("auth_rate_limit", rateLimit);
        r.put("antibot_plugins", present(ANTIBOT));
        r.put("proxy_guard_plugins", present(PROXY_GUARD));
        YamlConfiguration ash = yaml("ashlar.yml");
        // The block is added only when the file exists and the server name contains "ashlar";
        // otherwise the key is present with a null value.
        if (ash != null && Bukkit.getName().toLowerCase().contains("ashlar")) {
            Map<String, Object> a = new LinkedHashMap<>();
            // A YAML boolean prints as "true" or "false", which becomes "on" or "off"; any other
            // unexpected value falls back to "auto".
            String login = String.valueOf(ash.get("login.enabled", "auto")).toLowerCase();
            if (login.equals("true")) login = "on"; if (login.equals("false")) login = "off";
            if (!List.of("auto", "on", "off").contains(login)) login = "auto";
            boolean other = false;
            // Unlike present(), this counts a listed plugin even when it is loaded but not
            // enabled.
            for (String n : List.of("AuthMe", "nLogin", "LibreLogin", "OpenLogin", "JPremium", "LoginSecurity")) if (Bukkit.getPluginManager().getPlugin(n) != null) other = true;
            a.put("login", login);
            // Example: login "auto" on an offline-mode server with none of those plugins gives
            // true; "off", or any listed plugin found, gives false.
            a.put("login_active", (login.equals("on") || (login.equals("auto") && !Bukkit.getOnlineMode())) && !other);
            a.put("antibot", ash.getBoolean("security.anti-bot.enabled", true));
            a.put("conn_guard", ash.getBoolean("security.connection-guard.enabled", true));
            a.put("plugin_guard", ash.getBoolean("security.plugin-guard.enabled", true));
            // Clamped to 0..1000, so -3 is reported as 0.
            a.put("max_wrong_passwords", Math.max(0, Math.min(1000, ash.getInt("login.max-wrong-passwords", 5))));
            r.put("ashlar", a);
        } else r.put("ashlar", null);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("custom_auth", tri("declare.custom-authentication"));
        d.put("proxy_auth", tri("declare.proxy-authentication"));
        d.put("antibot_external", tri("declare.external-anti-bot"));
        r.put("declared", d);
        return r;
    }

    private void send(CommandSender sender) {
        FileConfiguration c = getConfig();
        String url = c.getString("api-url", "");
        // Plain HTTP is accepted only for loopback URLs; this check runs before the enabled check,
        // so a bad URL is reported first.
        if (!url.startsWith("https://") && !url.startsWith("http://127.0.0.1") && !url.startsWith("http://localhost")) { report(sender, "api-url must start with https://"); return; }
        if (!c.getBoolean("enabled", false)) { report(sender, "reports are off (enabled: false)"); return; }
        try {
            // The timestamp is in whole seconds, and the body is serialized once so that the same
            // string is hashed and sent.
            String body = Json.write(collect()), time = Long.toString(System.currentTimeMillis() / 1000), nonce;
            // 16 random bytes give a 32-character hex nonce for each request.
            byte[] nb = new byte[16]; random.nextBytes(nb); nonce = hex(nb);
            // HMAC is computed over time, nonce and the SHA-256 of the body, one per line
            String base = time + "\n" + nonce + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8)));
            Mac mac = Mac.getInstance("HmacSHA256");
            // The same secret string validated in start() is the HMAC key, read as UTF-8 bytes.
            mac.init(new SecretKeySpec(c.getString("secret", "").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String sig = hex(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            HttpRequest req = HttpRequest.newBuilder(URI.create(url + (url.contains("?") ? "&" : "?") + "a=report")).timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json").header("User-Agent", "BriviMexRadar/" + getDescription().getVersion()).header("X-Plugin-Version", getDescription().getVersion())
                .header("X-Radar-Key", c.getString("key-id", "")).header("X-Radar-Time", time).header("X-Radar-Nonce", nonce).header("X-Radar-Signature", sig)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
            String text = res.body() == null ? "" : res.body();
            // Only status 200 counts as accepted; any other status reports the code and a message
            // taken from the body.
            if (res.statusCode() == 200) report(sender, "report accepted. " + Json.summary(text));
            else report(sender, "refused (" + res.statusCode() + "): " + Json.message(text));
        } catch (Exception ex) { report(sender, "could not reach BriviMex: " + ex.getClass().getSimpleName()); }
    }

    private void report(CommandSender sender, String msg) {
        lastResult = msg;
        getLogger().info("Security radar: " + msg);
        // The console is skipped because the logger line already appears there; other senders get
        // the message on the main thread via runTask.
        if (sender != null && !(sender instanceof ConsoleCommandSender)) Bukkit.getScheduler().runTask(this, () -> sender.sendMessage("Security radar: " + msg));
    }
    /**
     * Output keeps the order of the input list and includes only enabled plugins.
     */
    private List<String> present(List<String> names) { List<String> out = new ArrayList<>(); for (String n : names) { Plugin p = Bukkit.getPluginManager().getPlugin(n); if (p != null && p.isEnabled()) out.add(n); } return out; }
    /**
     * Returns TRUE for true or yes, FALSE for false or no, case-insensitively; a missing key
     * prints as "null" and anything unrecognized yields null.
     */
    private Boolean tri(String path) {
        Object v = getConfig().get(path);
        if (v instanceof Boolean b) return b;
        String s = String.valueOf(v).trim().toLowerCase();
        return (s.equals("true") || s.equals("yes")) ? Boolean.TRUE : (s.equals("false") || s.equals("no")) ? Boolean.FALSE : null;
    }
    private static YamlConfiguration yaml(String path) { return yaml(new File(path)); }
    /**
     * Missing paths, directories, files over 2,000,000 bytes and load failures all give null, and
     * callers treat null as a false or unknown setting; relative paths resolve against the process
     * working directory.
     */
    private static YamlConfiguration yaml(File f) { if (!f.isFile() || f.length() > 2_000_000) return null; try { return YamlConfiguration.loadConfiguration(f); } catch (Exception e) { return null; } }
    /**
     * Null becomes an empty string; characters outside word characters, space and . + ( ) - : / #
     * are removed before cutting to max.
     */
    private static String clean(String s, int max) { if (s == null) return ""; s = s.replaceAll("[^\\w .+()\\-:/#]", ""); return s.length() > max ? s.substring(0, max) : s; }
    /**
     * Each byte becomes two lowercase hex digits, so 32 digest bytes give 64 characters.
     */
    private static String hex(byte[] b) { StringBuilder sb = new StringBuilder(b.length * 2); for (byte x : b) sb.append(String.format("%02x", x)); return sb.toString(); }
}
