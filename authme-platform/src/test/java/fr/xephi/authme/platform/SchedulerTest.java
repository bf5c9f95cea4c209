/*
 * Exercises the static Scheduler. Sync tasks run only when tick is called, while async tasks run
 * on pool threads with delays counted in ticks of 50 ms. All tests share the one Scheduler, so
 * each checks only its own counters and task ids.
 */
package fr.xephi.authme.platform;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class SchedulerTest {

    private static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            Scheduler.tick();
        }
    }

    /**
     * Zero delay still waits for the next tick, and delay 3 runs on the third tick, not before.
     */
    @Test
    void syncOneShotWaitsForItsDelayAndZeroDelayWaitsOneTick() {
        AtomicInteger delayed = new AtomicInteger();
        AtomicInteger zero = new AtomicInteger();
        Scheduler.runSync(delayed::incrementAndGet, 3, 0);
        Scheduler.runSync(zero::incrementAndGet, 0, 0);
        assertEquals(0, zero.get());
        ticks(1);
        assertEquals(1, zero.get());
        ticks(1);
        assertEquals(0, delayed.get());
        ticks(1);
        assertEquals(1, delayed.get());
    }

    /**
     * Delay 1 and period 3 run on ticks 1, 4 and 7: one run after tick 1, none through tick 3, the
     * second at tick 4 and the third at tick 7. After cancel, nine more ticks add nothing.
     */
    @Test
    void syncRepeatingRunsAtPeriodUntilCancelled() {
        AtomicInteger runs = new AtomicInteger();
        ScheduledTask task = Scheduler.runSync(runs::incrementAndGet, 1, 3);
        ticks(1);
        assertEquals(1, runs.get());
        ticks(2);
        assertEquals(1, runs.get());
        ticks(1);
        assertEquals(2, runs.get());
        ticks(3);
        assertEquals(3, runs.get());
        task.cancel();
        ticks(9);
        assertEquals(3, runs.get());
    }

    /**
     * With period 1, the task runs on ticks 1 and 2, cancels itself on the second run and is
     * skipped for the remaining four ticks.
     */
    @Test
    void repeatingTaskCancellingItselfStopsAfterThatRun() {
        AtomicInteger runs = new AtomicInteger();
        RepeatingTask task = new RepeatingTask() {
            @Override
            public void run() {
                if (runs.incrementAndGet() == 2) {
                    cancel();
                }
            }
        };
        Scheduler.runSync(task, 1, 1);
        ticks(6);
        assertEquals(2, runs.get());
        assertTrue(task.isCancelled());
    }

    @Test
    void asyncOneShotIsPendingUntilItHasRun() throws InterruptedException {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch ran = new CountDownLatch(1);
        int id = Scheduler.runAsync(() -> {
            ran.countDown();
            try {
                release.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, 2, 0).getTaskId();
        assertTrue(Scheduler.getPendingAsyncTaskIds().contains(id));
        // Delay 2 is 100 ms, so the task must not run within the first 50 ms.
        assertFalse(ran.await(50, TimeUnit.MILLISECONDS), "ran before its 100 ms delay");
        assertTrue(ran.await(2, TimeUnit.SECONDS));
        // While the body is blocked on release, the id must stay listed.
        assertTrue(Scheduler.isAsyncTaskPending(id), "dropped while still running");
        release.countDown();
        // The entry is dropped just after the body ends, so the test polls for up to about two
        // seconds.
        for (int i = 0; i < 2000 && Scheduler.isAsyncTaskPending(id); i++) {
            Thread.sleep(1);
        }
        assertFalse(Scheduler.isAsyncTaskPending(id));
        assertFalse(Scheduler.getPendingAsyncTaskIds().contains(id));
    }

    @Test
    void asyncRepeatingIsNotListedAndRunsUntilCancelled() throws InterruptedException {
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch three = new CountDownLatch(3);
        ScheduledTask task = Scheduler.runAsync(() -> {
            runs.incrementAndGet();
            three.countDown();
        }, 0, 1);
        // A repeating async task is not listed as pending, unlike the one-shot task above.
        assertFalse(Scheduler.getPendingAsyncTaskIds().contains(task.getTaskId()));
        assertTrue(three.await(2, TimeUnit.SECONDS));
        task.cancel();
        int after = runs.get();
        // 150 ms is three ticks, long enough for further runs to show if cancel had not stopped
        // them.
        Thread.sleep(150);
        assertEquals(after, runs.get());
    }

    @Test
    void shutdownClearsSyncQueueAndCancelsRepeatingAsync() {
        AtomicInteger sync = new AtomicInteger();
        Scheduler.runSync(sync::incrementAndGet, 1, 0);
        // A 20-tick delay keeps the async task from running before shutdown.
        ScheduledTask async = Scheduler.runAsync(() -> { }, 20, 1);
        Scheduler.shutdown();
        ticks(3);
        assertEquals(0, sync.get());
        assertTrue(async.isCancelled());
    }
}
