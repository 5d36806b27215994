/*
 * Checks DelayedWorkTracker's timing against Robolectric's main-looper clock. Work is launched by
 * id once its delay has passed, a second schedule for the same id replaces the pending one, and
 * cancelled work never launches. The tracker's scheduler posts runnables to a main-looper Handler
 * and removes them from it, so advancing the paused looper's clock is what drives it; launches are
 * recorded by work id.
 */
package app.delay;

import android.os.Handler;
import android.os.Looper;

import androidx.work.RunnableScheduler;
import androidx.work.impl.model.WorkSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DelayedWorkTrackerTest {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> launched = new ArrayList<>();
    private final DelayedWorkTracker tracker = new DelayedWorkTracker(
            workSpec -> launched.add(workSpec.id),
            new RunnableScheduler() {
                @Override
                public void scheduleWithDelay(long delayInMillis, Runnable runnable) {
                    handler.postDelayed(runnable, delayInMillis);
                }

                @Override
                public void cancel(Runnable runnable) {
                    handler.removeCallbacks(runnable);
                }
            });

    /**
     * The period starts now, so the work's next run falls delayMs from this moment.
     */
    private static WorkSpec due(String id, long delayMs) {
        WorkSpec workSpec = new WorkSpec(id, "Worker");
        workSpec.periodStartTime = System.currentTimeMillis();
        workSpec.initialDelay = delayMs;
        return workSpec;
    }

    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void launchesAtNextRunTimeAndReplacesPendingOfSameId() {
        // The second schedule moves "a" to 10 s. At 6 s the replaced 5 s run must not have fired,
        // and at 11 s exactly one run has happened.
        tracker.schedule(due("a", 5_000));
        tracker.schedule(due("a", 10_000));
        advance(6_000);
        assertEquals(List.of(), launched);
        advance(5_000);
        assertEquals(List.of("a"), launched);
    }

    @Test
    public void cancelledWorkNeverLaunches() {
        tracker.schedule(due("b", 1_000));
        tracker.cancel("b");
        advance(5_000);
        assertEquals(List.of(), launched);
    }
}
