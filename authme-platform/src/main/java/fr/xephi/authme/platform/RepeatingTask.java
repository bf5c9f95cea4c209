package fr.xephi.authme.platform;

/** A repeating scheduled task that holds a back-reference to its {@link ScheduledTask} handle. */
public abstract class RepeatingTask implements Runnable {

    /**
     * Volatile because the scheduler writes it on one thread and cancel() may read it on another.
     * Until it is set, cancel() does nothing and isCancelled() is false.
     */
    private volatile ScheduledTask handle;

    /** Set by {@link Scheduler} when the task is scheduled. */
    void setHandle(ScheduledTask handle) {
        this.handle = handle;
    }

    /** Cancels this task if it has been scheduled. */
    public void cancel() {
        ScheduledTask t = handle;
        if (t != null) {
            t.cancel();
        }
    }

    /** Whether this task has been cancelled. */
    public boolean isCancelled() {
        ScheduledTask t = handle;
        return t != null && t.isCancelled();
    }
}
