// Stand-in for the server API (stubs/), not the real one.
package org.bukkit.scheduler;

/**
 * Bukkit's BukkitTask is an interface with getTaskId and getOwner, which this stub class lacks.
 */
public final class BukkitTask {
    private final Runnable task;
    private final long period;
    private long nextRun;
    private boolean cancelled;

    BukkitTask(Runnable task, long nextRun, long period) {
        this.task = task;
        this.nextRun = nextRun;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    void runIfDue(long tick) {
        if (cancelled || tick < nextRun) {
            return;
        }
        task.run();
        nextRun = tick + period;
    }
}
