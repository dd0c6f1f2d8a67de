// Stands in for Bukkit's scheduler.
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final long tickMillis = Long.getLong("tick.millis", 50);
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(), async = Executors.newScheduledThreadPool(4);
    /**
     * runTask uses a private single thread here, not the server's main thread as in Bukkit.
     */
    public BukkitTask runTask(Plugin plugin, Runnable r) { return task(main.submit(r)); }
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable r) { return task(async.submit(r)); }
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable r, long delay, long period) { return task(async.scheduleAtFixedRate(r, delay * tickMillis, period * tickMillis, TimeUnit.MILLISECONDS)); }
    private static BukkitTask task(Future<?> f) { return () -> f.cancel(false); }
}
