/*
 * Animates a floating overlay widget onto the nearer side edge of the screen. The constructor
 * fixes the target once. Each timer run posts one movement step to the handler's thread, and the
 * final step snaps onto the target and calls execute, which cancels the timer and releases the
 * widget.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.graphics.Point;
import android.os.Handler;

/**
 * Timer task to snap the floating window onto the border of the screen.
 *
 */
public class WindowSnapTask extends CancelableTimerTask
{
	private final Point snapPosition = new Point();
	/**
	 * new Handler() binds to the constructing thread's Looper, so the movement steps run there
	 * instead of on the timer thread.
	 */
	private Handler handler = new Handler();
	private OverlayWidget2 view;

	public WindowSnapTask(OverlayWidget2 view)
	{
		final int middleOfDisplay = view.getContext().getResources()
				.getDisplayMetrics().widthPixels / 2;
		final Point position = view.getPosition();

		// Snaps left when the widget's horizontal center lies left of the display middle, e.g.
		// width 200 at x 300 on a 1080-pixel display: 100 + 300 < 540.
		if (view.getMeasuredWidth() / 2 + position.x < middleOfDisplay)
		{
			snapPosition.x = 0 - view.getLeftInset();
		}
		else
		{
			snapPosition.x = view.getScreenWidth();
		}
		// The target y is the current y clamped between minus the top inset and the screen height.
		snapPosition.y = Math.max(0 - view.getTopInset(), position.y);
		snapPosition.y = Math.min(view.getScreenHeight(), snapPosition.y);
		this.view = view;
	}

	@Override
	public void execute()
	{
		cancel();

		if (view != null)
		{
			view.allowShow();
			view = null;
		}
	}

	@Override
	public void run()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				OverlayWidget2 v = view;

				if (v != null)
				{
					final Point curPos = v.getPosition();

					// moving a fifth of the remaining distance towards the snap position
					final int newX = (curPos.x - snapPosition.x) * 4 / 5 + snapPosition.x;

					final int newY = (curPos.y - snapPosition.y) * 4 / 5 + snapPosition.y;

					// Integer division truncates, e.g. a gap of 5 becomes 4, which is still not
					// below 4, and the next step from 4 lands directly on the target.
					if (Math.abs(newX - snapPosition.x) < 4 && Math.abs(newY - snapPosition.y) < 4)
					{
						v.moveTo(snapPosition.x, snapPosition.y);
						execute();
					}
					else
					{
						v.moveTo(newX, newY);
					}
				}
			}
		});
	}

}
