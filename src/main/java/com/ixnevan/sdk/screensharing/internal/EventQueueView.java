/*
 * Replays remote input on the host's current activity: key events go to its window roots and then
 * the activity, and touch gestures go to one captured view at a time. Menu keys are injected
 * through Instrumentation on the calling thread; every other event is posted to the UI thread.
 * There, dispatchMotion picks a target on ACTION_DOWN, keeps it in lastTouchedView until the
 * gesture ends, and moves a floating cursor widget to the touch point. After stop, menu keys are
 * only logged and the cursor is no longer updated.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Rect;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;

import java.util.Collections;
import java.util.List;

class EventQueueView extends AbstractEventQueue {
	private final ActivityProvider2 host;

	private Instrumentation instrumentation;

	private OverlayWidget2 cursorView;

	/**
	 * Target of the gesture in progress. While it is null, only an ACTION_DOWN can start a new
	 * gesture; other motion events are dropped.
	 */
	private View lastTouchedView = null;

	public EventQueueView(ActivityProvider2 activityProvider) {
		this.host = activityProvider;
		instrumentation = new Instrumentation();
		cursorView = new ImageFloatingWidget(ContextHelper.getContext(), R.drawable.tv_ping, 25, 25);
	}

	@Override
	public void stop() throws InterruptedException {
		super.stop();
		lastTouchedView = null;

		instrumentation = null;
		// The field is nulled before destroy, so updateCursor, which reads it once into a local,
		// skips a widget that is being torn down.
		OverlayWidget2 temp = cursorView;
		cursorView = null;
		if (temp != null) {
			temp.destroy();
		}
	}

	@Override
	public void processEvent(InputEvent event) {
		if (event == null) {
			Logging.warning("EventQueueView", "processEvent: event is null");
			return;
		}
		final Activity activity = host.getActivity();
		if (activity == null) {
			return;
		}

		if (event instanceof KeyEvent) {
			final KeyEvent keyEvent = (KeyEvent) event;

			if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU) {
				if (instrumentation == null) {
					Logging.error("EventQueueView", "instrumentation is null");
				} else {
					instrumentation.sendKeySync(keyEvent);
				}
				return;
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dispatchKey(keyEvent, activity);
					}
				});
			}
		} else if (event instanceof MotionEvent) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dispatchMotion((MotionEvent) event, activity);
				}
			});
		} else {
			Logging.error("EventQueueView", "cannot process unknown event: " + event.getClass().toString());
		}
	}

	private void dispatchKey(KeyEvent event, Activity activity) {
		// Roots are tried in reverse of the sorter's order. The first root that returns true ends
		// dispatch, so the activity only sees keys that no root handled.
		List<View> sortedViews = ViewRootSorter.getSortedViewRoots(activity.getWindow().peekDecorView());
		Collections.reverse(sortedViews);
		for (View root : sortedViews) {
			if (root.dispatchKeyEvent(event)) {
				return;
			}
		}
		activity.dispatchKeyEvent(event);
	}

	private void dispatchMotion(MotionEvent event, Activity activity) {
		View rootView = activity.getWindow().peekDecorView();
		// The incoming x and y are screen coordinates and are kept here because setLocation
		// rewrites the event for each view: a touch at (500, 300) on a view placed at (100, 50)
		// reaches that view as (400, 250).
		float rawX = event.getX();
		float rawY = event.getY();
		int action = event.getActionMasked();

		if (lastTouchedView == null) {
			// Lookup views concerned by this event
			if (action == MotionEvent.ACTION_DOWN) {
				List<View> views = ViewRootSorter.getSortedViewRoots(rootView);
				Collections.reverse(views);
				int[] l = new int[2];
				for (View view : views) {
					// classifyTouch may turn the action into ACTION_OUTSIDE, so the original is
					// saved and restored after an outside-watching window has seen it.
					int clone = event.getAction();
					view.getLocationOnScreen(l);
					event.setLocation(rawX - l[0], rawY - l[1]);

					TouchConsumeResult result = classifyTouch(view, event);
					if (result == TouchConsumeResult.IGNORE) {
						continue;
					}

					view.dispatchTouchEvent(event);

					if (result == TouchConsumeResult.WATCH_OUTSIDE) {
						event.setAction(clone);
						continue;
					}

					if (result == TouchConsumeResult.FULL_CONSUME) {
						lastTouchedView = view;
						updateCursor(action, rootView, rawX, rawY);
						break;
					}
				}

				// No window captured the touch, so the activity gets it in decor-view coordinates.
				// If the activity consumes it, the decor view receives the rest of the gesture;
				// otherwise the gesture is dropped.
				if (lastTouchedView == null) {
					rootView.getLocationOnScreen(l);
					event.setLocation(rawX - l[0], rawY - l[1]);
					boolean consumed = activity.dispatchTouchEvent(event);
					if (consumed) {
						lastTouchedView = rootView;
						updateCursor(action, rootView, rawX, rawY);
					} else {
						lastTouchedView = null;
					}
				}
			}
		} else {
			// Later events of a captured gesture go only to that view, in its own coordinates,
			// until ACTION_UP or ACTION_CANCEL releases it.
			int[] l = new int[2];
			lastTouchedView.getLocationOnScreen(l);
			event.setLocation(rawX - l[0], rawY - l[1]);
			lastTouchedView.dispatchTouchEvent(event);
			updateCursor(action, rootView, rawX, rawY);
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// reset the last processor
				lastTouchedView = null;
			}
		}
	}

	enum TouchConsumeResult {
		FULL_CONSUME, WATCH_OUTSIDE, IGNORE
	}

	/**
	 * Params that are not WindowManager.LayoutParams count as flags 0, which gives FULL_CONSUME. A
	 * window without FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL takes every touch. Other windows
	 * take only touches inside their bounds; outside them they get ACTION_OUTSIDE written into the
	 * event if they watch outside touches, and are ignored otherwise.
	 */
	private TouchConsumeResult classifyTouch(View view, MotionEvent event) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		int flags = 0;
		if (params instanceof WindowManager.LayoutParams) {
			flags = ((WindowManager.LayoutParams) params).flags;
		}

		if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) {
			return TouchConsumeResult.IGNORE;
		}

		boolean fullConsume = (flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0;
		if (fullConsume) {
			return TouchConsumeResult.FULL_CONSUME;
		}

		int rawX = (int) event.getX();
		int rawY = (int) event.getY();
		if (rawX >= view.getLeft() && rawX <= view.getRight() && rawY >= view.getTop() && rawY <= view.getBottom()) {
			return TouchConsumeResult.FULL_CONSUME;
		}

		boolean watchOutside = (flags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) == WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		if (watchOutside) {
			event.setAction(MotionEvent.ACTION_OUTSIDE);
			return TouchConsumeResult.WATCH_OUTSIDE;
		}

		return TouchConsumeResult.IGNORE;
	}

	private void updateCursor(int action, View rootView, float rawX, float rawY) {
		// Only DOWN and MOVE update the cursor. Its y is shifted up by the top of the visible
		// frame, so rawY 300 with r.top 24 places it at 276. The first call adds the widget and
		// later calls move it.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			OverlayWidget2 cursor = cursorView;

			if (cursor != null) {
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);
				if (cursor.isShown()) {
					cursor.moveTo((int) rawX, (int) rawY - r.top);
				} else {
					cursor.addToWindow((int) rawX, (int) rawY - r.top);
				}
			}
		}
	}
}
