package com.ixnevan.sdk.screensharing.internal;

/**
 * Cancels itself and allows the widget to be shown when executed.
 */
public class ViewDismissTask extends CancelableTimerTask
{
	private OverlayWidget2 view;

	public ViewDismissTask(OverlayWidget2 view)
	{
		this.view = view;
	}

	@Override
	public void execute()
	{
		// Cancelling first keeps the timer from firing it again after a direct call.
		cancel();
		view.allowShow();
	}

	@Override
	public void run()
	{
		execute();
	}
}
