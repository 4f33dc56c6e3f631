/*
 * Serves as a remote-control capture method: it renders the current activity through ViewGrabber,
 * streams the pixels to a file descriptor and passes key and pointer input to an EventInjector. An
 * activity listener keeps the tracked activity current, and updateMarkerPosition moves a floating
 * cursor image on the main thread. initialize must run before copyScreenshot or any injection,
 * because those calls check for a non-null screenBuffer and eventInjector. shutdown clears both
 * and destroys the overlay, and release unregisters the listener and drops the grabber's bitmap.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Window;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingrcsharedlib.fdcopy.JNIFdCopy;
import com.ixnevan.sdk.screensharing.R;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;

public class RemoteControlScreenShare implements CaptureMethod, ActivityProvider2 {

	private final ViewGrabber viewGrabber;

	private final ActivityProvider lifecycleTracker;

    /**
     * Only creation and destruction matter here: any destroyed activity clears the field,
     * whichever activity it was, and the next created one replaces it.
     */
    private final ActivityProvider.ActivityListener lifecycleListener = new ActivityProvider.ActivityListener() {
        @Override
        public void onResume() {
            // nop
        }

        @Override
        public void onPause() {
            // nop
        }

        @Override
		public void onActivityCreated(Activity activity) {
			setActivity(activity);
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			setActivity(null);
		}
	};

	private EventInjector eventInjector;

	private ByteBuffer screenBuffer;

	private Activity activity;

	private OverlayWidget2 cursorOverlay;

	/**
	 * The provider's current activity is taken before the listener is registered, so capture works
	 * even if no creation event follows.
	 */
	public RemoteControlScreenShare(Application application, ActivityProvider activityProvider) {
		viewGrabber = new ViewGrabber(application);
		setActivity(activityProvider.getActivity());
		lifecycleTracker = activityProvider;
		lifecycleTracker.addListener(lifecycleListener);

		int width = application.getResources().getDimensionPixelSize(R.dimen.tv_show_marker_hotspot_x);
		int height = application.getResources().getDimensionPixelSize(R.dimen.tv_show_marker_hotspot_y);
		cursorOverlay = new ImageFloatingWidget(application, R.drawable.tv_show_marker,
		        width, height);
	}

	@Override
	public void release() {
		lifecycleTracker.removeListener(lifecycleListener);
		viewGrabber.recycle();
	}

	@Override
	public boolean initialize() {
		// A repeated initialize shuts the old injector down rather than dropping it while it is
		// still running.
		if (null != eventInjector) {
			Logging.warning("RcMethodSDK", "init(): double init!");
			eventInjector.shutdown();
		}
		eventInjector = new DefaultEventInjector(new EventQueueView(this));

		// One-byte placeholder; copyScreenshot grows it to the bitmap size on first use, and a
		// non-null buffer marks the method as initialized.
		screenBuffer = ByteBuffer.allocate(1);
		return true;
	}

	@Override
	public boolean shutdown() {
		// Each field is cleared before its object is shut down, so later calls that read the field
		// take their null branch and log. initialize does not recreate the overlay, so after
		// shutdown updateMarkerPosition returns early.
		EventInjector injector = eventInjector;
		eventInjector = null;
		if (null != injector) {
			injector.shutdown();
		}
		screenBuffer = null;
		OverlayWidget2 widget = cursorOverlay;
		cursorOverlay = null;
		if (null != widget) {
			widget.destroy();
		}
		return true;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public boolean isRunning() {
		return screenBuffer != null;
	}

	@Override
	public ParcelableBounds captureFrameInfo() {
		// Draws a fresh frame and describes it, or returns null when no activity is tracked. For a
		// 1080x1920 ARGB_8888 bitmap, getByteCount gives 8294400, while stride is passed as the
		// width in pixels, 1080.
		Activity activity = getActivity();
		Bitmap bitmap = viewGrabber.grabActivity(activity);
		if (null == bitmap) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int fmt = PixelFormatUtils.getPixelFormat(1);
		int bytes = bitmap.getByteCount();
		int stride = w;
		return new ScreenRegion(w, h, fmt, stride, bytes, 1, 0);
	}

	@Override
	public boolean copyScreenshot(FileDescriptor fd, int size) {
		// Sends the bitmap from the latest grab without drawing again, so captureFrameInfo has to
		// run first to get current content.
		ByteBuffer buffer = screenBuffer;
		if (null == buffer) {
			Logging.error("RcMethodSDK", "copyScreenshot(): buffer is null");
			return false;
		}
		Bitmap bitmap = viewGrabber.getBitmap();
		// rowBytes times height counts any row padding, and size is then capped at that value, so
		// the descriptor never receives more bytes than the pixels fill.
		int bitmapSize = bitmap.getRowBytes() * bitmap.getHeight();
		size = bitmapSize < size ? bitmapSize : size;
		// The buffer grows only when it is too small: the one-byte placeholder becomes 8294400
		// bytes for 4320 row bytes by 1920 rows. Otherwise clear resets the position so the pixels
		// are written from index 0.
		if (buffer.capacity() < bitmapSize) {
			buffer = ByteBuffer.allocate(bitmapSize);
			screenBuffer = buffer;
		} else {
			buffer.clear();
		}
		bitmap.copyPixelsToBuffer(buffer);
		return JNIFdCopy.writeToFileDescriptor(fd, buffer.array(), size);
	}

	@Override
	public void injectUnicode(int unicode) {
		// Every injection method reads eventInjector once into a local, so a shutdown between the
		// check and the call cannot null it. With no injector, the call logs an error and drops
		// the event.
		EventInjector injector = eventInjector;
		if (null != injector) {
			injector.injectUnicode(unicode);
		} else {
			Logging.error("RcMethodSDK", "injectUnicode(): eventInjector is null");
		}
	}

	@Override
	public void injectVirtualKeyCode(KeyInput vkCode, KeyAction action) {
		EventInjector injector = eventInjector;
		if (null != injector) {
			injector.injectKey(vkCode, action);
		} else {
			Logging.error("RcMethodSDK", "injectVirtualKeyCode(): eventInjector is null");
		}
	}

	@Override
	public void injectAndroidKeyCode(int androidKeyCode, KeyAction action) {
		EventInjector injector = eventInjector;
		if (null != injector) {
			injector.injectKeyCode(androidKeyCode, action);
		} else {
			Logging.error("RcMethodSDK", "injectAndroidKeyCode(): eventInjector is null");
		}
	}

	@Override
	public void cancelPointerSequence() {
		// Cancelling a pointer sequence flushes the pending pointer events.
		EventInjector injector = eventInjector;
		if (null != injector) {
			injector.flushPointerEvents();
		} else {
			Logging.error("RcMethodSDK", "cancelPointerSequence(): eventInjector is null");
		}
	}

	@Override
	public void startPointerSequence(int pointerId, int x, int y) {
		// Starting a sequence is sent as a pointer move to the first position.
		EventInjector injector = eventInjector;
		if (null != injector) {
			injector.injectPointerMove(pointerId, x, y);
		} else {
			Logging.error("RcMethodSDK", "startPointerSequence(): eventInjector is null");
		}
	}

	@Override
	public void addPointerAction(int pointerId, TouchAction event, int x, int y) {
		EventInjector injector = eventInjector;
		if (null != injector) {
			injector.injectPointerAction(pointerId, event, x, y);
		} else {
			Logging.error("RcMethodSDK", "addPointerAction(): eventInjector is null");
		}
	}

	@Override
	public void addTimedPointerAction(int pointerId, TouchAction event, int x, int y,
			long time) {
		EventInjector injector = eventInjector;
		if (null != injector) {
			injector.injectPointerActionAt(pointerId, event, x, y, time);
		} else {
			Logging.error("RcMethodSDK", "addPointerAction(): eventInjector is null");
		}
	}

	@Override
	public final String getMethodName() {
		return "RcMethodSDK";
	}

	@Override
	public final long getVersion() {
		return 2;
	}

	@Override
	public boolean requiresUiThread() {
		return false;
	}

	@Override
	public Activity getActivity() {
		return activity;
	}

	private void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void updateMarkerPosition(final int x, final int y) {
		// The overlay and window are touched on the main thread. y is shifted up by the top of the
		// visible display frame, so with a frame top of 63, y = 500 places the marker at 437. The
		// first call adds the overlay and later calls move it.
		ExecutorType.MAIN.execute(new Runnable() {
			@Override
			public void run() {
				Activity activity = getActivity();
				if (null == activity) {
					return;
				}
				OverlayWidget2 overlay = cursorOverlay;
				if (null == overlay) {
					return;
				}

				Rect rect = new Rect();
				Window window = activity.getWindow();
				window.peekDecorView().getWindowVisibleDisplayFrame(rect);

				if (overlay.isShown()) {
					overlay.moveTo(x, y - rect.top);
				} else {
					overlay.addToWindow(x, y - rect.top);
				}
			}
		});
	}
}
