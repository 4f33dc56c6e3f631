package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.util.TimerTask;

/**
 * A base-class for periodic monitors. Allows execution of periodic tasks as long
 * as required.
 */
public abstract class PeriodicMonitor extends AbstractMonitor
{
	/**
	 * Default period in milliseconds when no period is given.
	 */
	private long period = 5000;
	
	private ScheduledRunnable scheduler = null;
	
	private TimerTask task = new TimerTask()
	{
		@Override
		public void run()
		{
			onTick();
		}
	};
	
	/**
	 * Creates a new periodic monitor.
	 */
	public PeriodicMonitor()
	{
		super();
		scheduler = new ScheduledRunnable(task);
	}
	
	/**
	 * Creates a new periodic monitor with the given period.
	 * 
	 * @param aPeriod -
	 *            the period
	 */
	public PeriodicMonitor(long aPeriod)
	{
		// The scheduler exists before the period is set, but the period only takes effect when
		// onStart schedules.
		this();
		setPeriod(aPeriod);
	}
	
	/**
	 * Returns the period of this monitor.
	 * 
	 * @return the period.
	 */
	public final long getPeriod()
	{
		return period;
	}
	
	/**
	 * Sets the period of this monitor to the given value, but not below 500.
	 * 
	 * @param aPeriod
	 *            the new period
	 */
	protected final void setPeriod(long aPeriod)
	{
		// Clamps to 500, so a zero or negative period becomes 500.
		period = (aPeriod < 500) ? 500 : aPeriod;
	}
	
	/**
	 * Schedules onTick to run repeatedly with the current period.
	 */
	@Override
	protected void onStart()
	{
		// Uses the period read at start time, so a later setPeriod applies only after a restart.
		if (scheduler != null)
			scheduler.scheduleRepeating(getPeriod());
		else
			Logging.error("PeriodicMonitor", "Timer is null");
	}
	
	/**
	 * Cancels the timer task.
	 */
	@Override
	protected void onStop()
	{
		if (scheduler != null)
			scheduler.cancelTask();
		else
			Logging.error("PeriodicMonitor", "Timer is null");
	}
	
	protected abstract void onTick();

	@Override
	protected void onDestroy()
	{
		// After destroy, onStart and onStop only log an error and schedule nothing.
		task = null;
		scheduler = null;
	}
}
