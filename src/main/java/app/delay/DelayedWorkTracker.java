/*
 * Defers launching a WorkSpec until its computed next run time: schedule wraps a call to the
 * WorkLauncher in a Runnable, hands it to the RunnableScheduler with a delay, and records it by
 * work id so that a later schedule or cancel for the same id withdraws it first.
 */
package app.delay;

import androidx.work.impl.model.WorkSpec;

import androidx.work.Logger;
import androidx.work.RunnableScheduler;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks {@link WorkSpec}s that should run in the future.
 */

public class DelayedWorkTracker {

    static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

    final WorkLauncher launcher;
    private final RunnableScheduler scheduler;
    private final Map<String, Runnable> pendingRunnables;

    public DelayedWorkTracker(WorkLauncher launcher, RunnableScheduler scheduler) {
        this.launcher = launcher;
        this.scheduler = scheduler;
        pendingRunnables = new HashMap<>();
    }

    public void schedule(final WorkSpec workSpec) {
        // Remove a pending runnable if there is one.
        Runnable workToRun = pendingRunnables.remove(workSpec.id);
        if (workToRun != null) {
            scheduler.cancel(workToRun);
        }
        workToRun = new Runnable() {
            @Override
            public void run() {
                Logger.get().debug(TAG, String.format("Scheduling work %s", workSpec.id));
                launcher.schedule(workSpec);
            }
        };
        pendingRunnables.put(workSpec.id, workToRun);
        long now = System.currentTimeMillis();
        // The delay is the next run time minus the current wall-clock time, so a run time already
        // in the past gives a zero or negative delay, which is passed to the scheduler as is.
        long delay = workSpec.calculateNextRunTime() - now;
        scheduler.scheduleWithDelay(delay, workToRun);
    }

    public void cancel(String workSpecId) {
        Runnable workToRun = pendingRunnables.remove(workSpecId);
        if (workToRun != null) {
            scheduler.cancel(workToRun);
        }

    }

}
