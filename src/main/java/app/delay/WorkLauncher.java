package app.delay;

import androidx.work.impl.model.WorkSpec;

/**
 * Starts the work that {@link DelayedWorkTracker} holds back until its next run time.
 */
public interface WorkLauncher {

    void schedule(WorkSpec workSpec);
}
