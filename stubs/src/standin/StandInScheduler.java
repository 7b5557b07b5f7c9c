// Stand-in for the Paper server's scheduler: ticks come from the stand-in server, async tasks run on a pool.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private long currentTick;

    private static final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable body;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, long due, long period) {
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        // Nothing checks here that the plug-in is enabled, whereas Bukkit refuses to schedule a
        // task for a disabled plug-in and throws.
        Task scheduled = new Task(plugin, task, currentTick + Math.max(0, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task scheduled = new Task(plugin, task, 0, 0);
        async.execute(() -> {
            if (!scheduled.cancelled) task.run();
        });
        return scheduled;
    }

    /** One server tick on the calling (main) thread: runs every task that is due. */
    void tick() {
        currentTick++;
        for (Task task : List.copyOf(tasks)) {
            if (task.cancelled) {
                tasks.remove(task);
            } else if (task.due <= currentTick) {
                if (task.period > 0) task.due += task.period;
                else tasks.remove(task);
                // An exception from the task escapes tick here and skips the tasks left in that
                // tick, whereas Bukkit's scheduler catches it and logs it.
                task.body.run();
            }
        }
    }

    void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    /** Waits for the async tasks still running. */
    void shutdown() throws InterruptedException {
        async.shutdown();
        async.awaitTermination(30, TimeUnit.SECONDS);
    }
}
