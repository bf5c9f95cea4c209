package fr.xephi.authme.platform;

/** Handle to a {@link Scheduler}-submitted task - synchronous or asynchronous. */
public interface ScheduledTask {

    /** Cancels the task. */
    void cancel();

    /** Whether the task has been cancelled. */
    boolean isCancelled();

    /** Unique task id. */
    int getTaskId();
}
