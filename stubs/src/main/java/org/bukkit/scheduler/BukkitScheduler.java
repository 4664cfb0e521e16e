// Stand-in for the server API (stubs/), not the real one.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1L, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /**
     * Runs due tasks only when called, while Bukkit advances ticks by itself.
     */
    public void tick() {
        currentTick++;
        List.copyOf(tasks).forEach(task -> task.runIfDue(currentTick));
        tasks.removeIf(BukkitTask::isCancelled);
    }
}
