/*
 * Wraps a Runnable so it can run once after a delay, or repeatedly, on the shared
 * HelperFuncs.timer, with one current task at a time. Scheduling, cancelling and the task body all
 * synchronize on one lock. Each schedule call cancels the previous task before creating a new one.
 */
package com.ixnevan.sdk.screensharing.internal;

import java.util.TimerTask;

public class ScheduledRunnable
{

    private final Runnable runnable;
    private RunnableTimerTask task = null;
    private final Object lock = new Object();
    class RunnableTimerTask extends TimerTask
    {
        private RunnableTimerTask()
        {
        }

        @Override
        public void run()
        {
            synchronized (lock)
            {
                // The runnable is called while lock is held, so it never overlaps a schedule or
                // cancel call. A null field means cancelTask ran after the timer had already
                // started this task, so the run is skipped.
                if (ScheduledRunnable.this.task != null)
                {
                    runnable.run();
                }
            }
        }
    };

    public ScheduledRunnable(final Runnable _runnable)
    {
        this.runnable = _runnable;
    }

    /** schedules a new operation */
    public final void scheduleOnce(long delayMs)
    {
        synchronized (lock)
        {
            cancelTask();
            task = new RunnableTimerTask();
            HelperFuncs.timer.schedule(task, delayMs);
        }
    }

    /** schedules a new operation */
    public final void scheduleRepeating(long delayMs)
    {
        synchronized (lock)
        {
            cancelTask();
            task = new RunnableTimerTask();
            // Fixed-delay repetition that starts immediately: delayMs is the period between runs,
            // not an initial wait.
            HelperFuncs.timer.schedule(task, 0l, delayMs);
        }
    }

    /** cancels an operation. in case when the timer has already fired, requests the
     * operation itself to stop */
    public final void cancelTask()
    {
        synchronized (lock)
        {
            if (task != null)
            {
                task.cancel();
            }
            task = null;
            // purge drops cancelled tasks from the shared timer's queue, so repeated rescheduling
            // does not leave dead entries behind.
            HelperFuncs.timer.purge();
        }
    }

}
