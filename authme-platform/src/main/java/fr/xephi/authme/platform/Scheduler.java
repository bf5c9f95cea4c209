/*
 * Holds all scheduled work in two static, id-keyed maps that share one id counter. Sync tasks are
 * polled by tick(), which the caller must invoke once per server tick. Async tasks go to a
 * four-thread daemon executor, with ticks converted at 50 ms each. Both kinds hand their handle to
 * a RepeatingTask runnable so it can cancel itself. One-shot tasks leave their map when they run,
 * and cancel removes an entry at once.
 */
package fr.xephi.authme.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Two-queue task scheduler.
 * <p>
 * <b>Synchronous tasks</b> ({@link #runSync}) run from {@link #tick()}, with a minimum delay of
 * one tick.
 * <p>
 * <b>Asynchronous tasks</b> ({@link #runAsync}) run on a small fixed thread pool.
 */
public final class Scheduler {

    /**
     * Converts tick delays for the executor; for example, 20 ticks becomes 1000 ms.
     */
    private static final long MILLIS_PER_TICK = 50L;

    /**
     * Shared by both queues, so an id is unique across sync and async tasks.
     */
    private static final AtomicInteger ID_COUNTER = new AtomicInteger();

    /**
     * Concurrent maps are needed because async wrappers remove entries from pool threads, and
     * cancel may be called from any thread.
     */
    private static final Map<Integer, SyncTask> SYNC_TASKS = new ConcurrentHashMap<>();
    private static final Map<Integer, AsyncTask> ASYNC_TASKS = new ConcurrentHashMap<>();

    private static final ScheduledExecutorService EXECUTOR = createExecutor();

    /** Current tick, incremented once per {@link #tick()} call. Monotonic. */
    private static long currentTick = 0L;

    private Scheduler() {
    }

    /**
     * Creates four core threads named AuthMe-Async; they are daemons, so they do not keep the JVM
     * alive.
     */
    private static ScheduledExecutorService createExecutor() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
            4,
            runnable -> {
                Thread thread = new Thread(runnable, "AuthMe-Async");
                thread.setDaemon(true);
                return thread;
            }
        );
        // Cancelled futures leave the work queue immediately instead of waiting there until their
        // delay runs out.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    /**
     * Runs due synchronous tasks.
     */
    public static void tick() {
        // The counter is incremented before checking, so a task scheduled at tick 10 with delay 1
        // gets nextRun 11 and runs on the next call.
        currentTick++;
        // Iterates over a snapshot, so tasks scheduled by a running task wait until the next tick.
        for (SyncTask task : new ArrayList<>(SYNC_TASKS.values())) {
            // Skips a task that another runnable cancelled earlier in this same pass.
            if (task.cancelled) {
                SYNC_TASKS.remove(task.id);
                continue;
            }
            if (task.nextRun > currentTick) {
                continue;
            }
            // A period above zero reschedules from the current tick before running; at tick 100
            // with period 20, the next run is tick 120. Any other period is a one-shot task,
            // removed before it runs.
            if (task.period > 0) {
                task.nextRun = currentTick + task.period;
            } else {
                SYNC_TASKS.remove(task.id);
            }
            // Only RuntimeException is caught; an Error would end the whole pass.
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                // Swallow - we want the loop to continue for other tasks.
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs from {@link #tick()}. The delay is at least one tick.
     *
     * @return the {@link ScheduledTask} handle
     */
    public static ScheduledTask runSync(Runnable runnable, long delayTicks, long periodTicks) {
        // The delay is clamped to at least one tick, so a delay of 0 at tick 10 gives nextRun 11.
        SyncTask task = new SyncTask(ID_COUNTER.incrementAndGet(), runnable,
            currentTick + Math.max(delayTicks, 1L), periodTicks);
        // The handle is attached before registration, so a RepeatingTask can cancel itself from
        // its first run.
        attach(runnable, task);
        SYNC_TASKS.put(task.id, task);
        return task;
    }

    /**
     * Executes on the async thread pool.
     *
     * @return the {@link ScheduledTask} handle
     */
    public static ScheduledTask runAsync(Runnable runnable) {
        // A zero delay and zero period mean a single run as soon as a pool thread is free.
        return runAsync(runnable, 0L, 0L);
    }

    public static ScheduledTask runAsync(Runnable runnable, long delayTicks, long periodTicks) {
        AsyncTask task = new AsyncTask(ID_COUNTER.incrementAndGet(), periodTicks > 0L);
        attach(runnable, task);
        // Catching inside the wrapper keeps one failed run from suppressing later runs of a
        // fixed-rate schedule.
        Runnable wrapped = () -> {
            try {
                runnable.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // One-shot tasks are removed after running, whether or not they succeed; repeating
                // ones stay until cancelled.
                if (periodTicks <= 0L) {
                    ASYNC_TASKS.remove(task.id);
                }
            }
        };
        // Registering before scheduling ensures that a task finishing instantly removes its entry
        // rather than leaving a stale one.
        ASYNC_TASKS.put(task.id, task);
        if (periodTicks > 0L) {
            // For example, a delay of 0 with a period of 20 runs every 1000 ms, starting
            // immediately.
            task.future = EXECUTOR.scheduleAtFixedRate(wrapped, delayTicks * MILLIS_PER_TICK,
                periodTicks * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
        } else {
            task.future = EXECUTOR.schedule(wrapped, delayTicks * MILLIS_PER_TICK, TimeUnit.MILLISECONDS);
        }
        // A task cancelled before its future was assigned, such as from its own first run.
        if (task.cancelled) {
            // Passing false lets a run already in progress finish.
            task.future.cancel(false);
        }
        return task;
    }

    private static void attach(Runnable runnable, ScheduledTask task) {
        if (runnable instanceof RepeatingTask repeatingTask) {
            repeatingTask.setHandle(task);
        }
    }

    /**
     * @return the ids of pending non-repeating async tasks
     */
    public static List<Integer> getPendingAsyncTaskIds() {
        // Returns a fresh list; repeating tasks and tasks whose future reports cancelled are left
        // out.
        List<Integer> ids = new ArrayList<>();
        for (AsyncTask task : ASYNC_TASKS.values()) {
            if (!task.repeating && !task.isCancelled()) {
                ids.add(task.id);
            }
        }
        return ids;
    }

    /** Whether the given task id is still scheduled or running. */
    public static boolean isAsyncTaskPending(int taskId) {
        // A missing entry means the task finished or was cancelled, or the id is unknown.
        AsyncTask task = ASYNC_TASKS.get(taskId);
        return task != null && !task.isCancelled();
    }

    /** Clears the synchronous queue and cancels repeating async tasks. */
    public static void shutdown() {
        // Dropped sync tasks are removed without setting their cancelled flag.
        SYNC_TASKS.clear();
        // One-shot async tasks are left to run, and the executor itself is not shut down.
        for (AsyncTask task : ASYNC_TASKS.values()) {
            if (task.repeating) {
                task.cancel();
            }
        }
    }

    private static final class SyncTask implements ScheduledTask {
        private final int id;
        private final Runnable runnable;
        private final long period;
        private volatile long nextRun;
        private volatile boolean cancelled;

        SyncTask(int id, Runnable runnable, long nextRun, long period) {
            this.id = id;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public void cancel() {
            // The flag lets tick() skip this task even when it still sits in the current snapshot.
            cancelled = true;
            SYNC_TASKS.remove(id);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public int getTaskId() {
            return id;
        }
    }

    private static final class AsyncTask implements ScheduledTask {
        private final int id;
        private final boolean repeating;
        private volatile ScheduledFuture<?> future;
        private volatile boolean cancelled;

        AsyncTask(int id, boolean repeating) {
            this.id = id;
            this.repeating = repeating;
        }

        @Override
        public void cancel() {
            // If the future is not yet assigned, the cancelled flag makes runAsync cancel it once
            // it is.
            ASYNC_TASKS.remove(id);
            cancelled = true;
            ScheduledFuture<?> f = future;
            if (f != null) {
                f.cancel(false);
            }
        }

        @Override
        public boolean isCancelled() {
            // This reads the future, not the flag, so it returns false until a future exists and
            // has been cancelled.
            return future != null && future.isCancelled();
        }

        @Override
        public int getTaskId() {
            return id;
        }
    }
}
