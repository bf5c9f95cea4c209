package fr.xephi.authme.platform;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The module's example: sync tasks driven by {@link Scheduler#tick()}, then async tasks on the pool.
 * Run with: java -cp authme-platform/target/authme-platform-6.1.0.jar fr.xephi.authme.platform.SchedulerExample
 */
public final class SchedulerExample {

    private static int tick;

    private SchedulerExample() {
    }

    public static void main(String[] args) throws InterruptedException {
        // Synchronous: a one-shot task after 3 ticks, and a task every 2 ticks that stops itself after 3 runs.
        Scheduler.runSync(() -> System.out.println("tick " + tick + ": one-shot sync task (delay 3)"), 3, 0);
        Scheduler.runSync(new RepeatingTask() {
            private int runs;

            @Override
            public void run() {
                runs++;
                System.out.println("tick " + tick + ": repeating sync task, run " + runs + " (period 2)");
                if (runs == 3) {
                    cancel();
                    System.out.println("tick " + tick + ": repeating sync task cancelled itself");
                }
            }
        }, 1, 2);
        for (tick = 1; tick <= 10; tick++) {
            Scheduler.tick();
        }
        System.out.println("after 10 ticks: nothing left to run");

        // Asynchronous: a one-shot task delayed 2 ticks (100 ms), awaited with a latch.
        CountDownLatch done = new CountDownLatch(1);
        ScheduledTask async = Scheduler.runAsync(() -> {
            System.out.println("async one-shot task ran on " + Thread.currentThread().getName());
            done.countDown();
        }, 2, 0);
        System.out.println("pending async ids before: " + Scheduler.getPendingAsyncTaskIds()
            + " (task id " + async.getTaskId() + ")");
        done.await(5, TimeUnit.SECONDS);
        while (Scheduler.isAsyncTaskPending(async.getTaskId())) {
            Thread.sleep(1); // the task drops its entry just after its body ends
        }
        System.out.println("pending async ids after: " + Scheduler.getPendingAsyncTaskIds());

        // A repeating async task every tick, cancelled through its handle after three runs.
        CountDownLatch threeRuns = new CountDownLatch(3);
        ScheduledTask repeating = Scheduler.runAsync(threeRuns::countDown, 0, 1);
        threeRuns.await(5, TimeUnit.SECONDS);
        repeating.cancel();
        System.out.println("repeating async task ran 3 times, cancelled: " + repeating.isCancelled());

        Scheduler.shutdown();
        System.out.println("shutdown done");
    }
}
