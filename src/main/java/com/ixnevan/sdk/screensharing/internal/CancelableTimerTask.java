package com.ixnevan.sdk.screensharing.internal;

import java.util.TimerTask;

/**
 * A TimerTask whose work can also be triggered directly from code.
 */
public abstract class CancelableTimerTask extends TimerTask
{
	/**
	 * Runs the task's work directly, outside the timer thread.
	 */
	public abstract void execute();
}
