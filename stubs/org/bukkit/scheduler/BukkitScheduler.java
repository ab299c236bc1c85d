// Stand-in for Bukkit's scheduler: tasks on a tick counter (20 ticks a second) that moves only
// when the host advances it. Tasks due on the same tick run in the order they were scheduled.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final List<long[]> timing = new ArrayList<>();
    private final List<Runnable> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
        return scheduleSyncRepeatingTask(plugin, task, delay, 0);
    }

    /**
     * Returns the task id, where Bukkit's runTaskLater returns a BukkitTask.
     */
    public int runTaskLater(Plugin plugin, Runnable task, long delay) {
        return scheduleSyncDelayedTask(plugin, task, delay);
    }

    /** {id, due tick, period}; a delay under one tick runs on the next tick. */
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        timing.add(new long[] {nextId, currentTick + Math.max(delay, 1), period});
        tasks.add(task);
        return nextId++;
    }

    public void cancelTask(int taskId) {
        for (int i = 0; i < timing.size(); i++) {
            if (timing.get(i)[0] == taskId) {
                timing.remove(i);
                tasks.remove(i);
                return;
            }
        }
    }

    public void advance(long ticks) {
        for (long tick = 0; tick < ticks; tick++) {
            currentTick++;
            int due;
            while ((due = nextDue()) >= 0) {
                long[] time = timing.get(due);
                Runnable task = tasks.get(due);
                if (time[2] > 0) {
                    time[1] += time[2];
                } else {
                    timing.remove(due);
                    tasks.remove(due);
                }
                try {
                    task.run();
                } catch (RuntimeException e) {
                    System.err.println("Task #" + time[0] + " generated an exception");
                    e.printStackTrace();
                }
            }
        }
    }

    private int nextDue() {
        int found = -1;
        for (int i = 0; i < timing.size(); i++) {
            long[] time = timing.get(i);
            if (time[1] <= currentTick && (found < 0 || time[1] < timing.get(found)[1] || (time[1] == timing.get(found)[1] && time[0] < timing.get(found)[0]))) {
                found = i;
            }
        }
        return found;
    }
}
