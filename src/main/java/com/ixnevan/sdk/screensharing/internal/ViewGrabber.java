/*
 * Renders an activity's windows into one reusable ARGB_8888 bitmap through a single Canvas, for
 * screen capture. grabActivity draws the decor view at its screen position and paints uncovered
 * strips and empty states opaque black. It then draws the other window roots in ViewRootSorter
 * order and adds one dim layer for the first root that requests it. Each draw is tried on the
 * calling thread first and, if it throws, redone on the main thread while the caller waits.
 * getBitmap returns the last result without drawing.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ixnevan.corelib.logging.Logging;

import java.util.List;

class ViewGrabber {
	private Bitmap bitmap;

	private final Canvas canvas;

	private final Paint paint;

	/**
	 * The bitmap starts at display size and is painted black, so getBitmap has defined content
	 * before any grab.
	 */
	public ViewGrabber(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		Logging.info("ViewGrabber", "creating ARGB_8888 bitmap width="
				+ metrics.widthPixels + " height=" + metrics.heightPixels);
		bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels,
				Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		paint = new Paint();
		paint.setColor(0xff000000);
		canvas.drawPaint(paint);
	}

	/**
	 * Only the references are dropped; the bitmap itself is not recycled here.
	 */
	public void recycle() {
		bitmap = null;
		canvas.setBitmap(null);
	}

	public Bitmap grabActivity(Activity activity) {
		if (null == activity) {
			return null;
		}

		drawDecorView(activity);

		return bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	private void drawDecorView(Activity activity) {
		final Window window = activity.getWindow();
		final View view = window.peekDecorView();

		// With no decor view, or one not yet laid out, the frame is painted black and still
		// returned by grabActivity, so no stale pixels remain.
		if (null == view) {
			Logging.error("ViewGrabber", "DecorView not initialized.");
			canvas.drawPaint(paint);
			return;
		}

		final int width = view.getWidth();
		final int height = view.getHeight();
		if (0 >= width || 0 >= height) {
			Logging.error("ViewGrabber", "DecorView not initialized.");
			canvas.drawPaint(paint);
			return;
		}

		// The bitmap follows the decor view's size; a new or reused bitmap is bound to the canvas
		// and cleared to black before being kept.
		if (null == bitmap || width != bitmap.getWidth()
				|| height != bitmap.getHeight()) {
			Logging.info("ViewGrabber", "bitmap configuration changed: width="
				+ width + " height=" + height);
			final Bitmap b = HelperFuncs.reuseBitmap(bitmap, width, height,
					Bitmap.Config.ARGB_8888);
			canvas.setBitmap(b);
			canvas.drawPaint(paint);
			bitmap = b;
		}

		System.currentTimeMillis();
		final int[] offsets = new int[2];
		view.getLocationOnScreen(offsets);

		// fill area where decor view does not overlap our bitmap
		if (offsets[0] != 0 || offsets[1] != 0) {
			fillOffsetRegion(width, height, offsets[0], offsets[1]);
		}

		// The save count brackets the translation, so each view draws at its own screen offset and
		// later draws start untranslated.
		int saved = canvas.save();
		canvas.translate(offsets[0], offsets[1]);
		try {
			view.draw(canvas);
		} catch (RuntimeException ex) {
			// drawing from this thread failed, retry on the UI thread
			Logging.warning("ViewGrabber", "Screen grabbing in bg thread failed");
			canvas.restoreToCount(saved);
			saved = canvas.save();
			drawOnUiThread(view);
		}
		canvas.restoreToCount(saved);

		final List<View> viewRoots = ViewRootSorter.getSortedViewRoots(view);
		boolean dimBackground = false;
		for (final View v : viewRoots) {
			// Roots that contain a ScreenListener view anywhere in their tree are left out of the
			// capture.
			if (hasViewOfType(v, ScreenListener.class)) {
				continue;
			}
			// Only the first FLAG_DIM_BEHIND window darkens what is already drawn; a dimAmount of
			// 0.6 gives a black layer with alpha 153.
			if (!dimBackground) {
				// we only want to Dim Background once.
				final ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
				if (layoutParams instanceof WindowManager.LayoutParams) {
					final WindowManager.LayoutParams params = (WindowManager.LayoutParams) layoutParams;
					if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) == WindowManager.LayoutParams.FLAG_DIM_BEHIND) {
						dimBackground = true;
						final float dimAmount = params.dimAmount; // between 0,0 and 1.0
						final int alpha = (int) (dimAmount * 255f);
						canvas.drawARGB(alpha, 0, 0, 0);
					}
				}
			}

			v.getLocationOnScreen(offsets);
			int svsaved = canvas.save();
			canvas.translate(offsets[0], offsets[1]);

			try {
				v.draw(canvas);
			} catch (RuntimeException ex) {
				// drawing from this thread failed, retry on the UI thread
				Logging.warning("ViewGrabber", "Screen grabbing in bg thread failed");
				// The failed draw may have left the canvas state changed, so it is restored, saved
				// and translated again before the retry.
				canvas.restoreToCount(svsaved);
				svsaved = canvas.save();
				canvas.translate(offsets[0], offsets[1]);
				drawOnUiThread(v);
			}
			canvas.restoreToCount(svsaved);
		}
	}

	/**
	 * Computes the strip outside the shifted view on each axis. With height 1920, offsetY 63 fills
	 * rows 0 to 63 and offsetY -50 fills rows 1870 to 1920; a zero offset keeps the full span.
	 */
	private void fillOffsetRegion(final int width, final int height, final int offsetX,
								  final int offsetY) {
		int left = 0;
		int right = width;
		int top = 0;
		int bottom = height;
		if (offsetX < 0) {
			left = width + offsetX;
		} else if (offsetX > 0) {
			right = offsetX;
		}
		if (offsetY < 0) {
			top = height + offsetY;
		} else if (offsetY > 0) {
			bottom = offsetY;
		}
		canvas.drawRect(left, top, right, bottom, paint);
	}

	/**
	 * Depth-first search over the view and all its descendants, returning true at the first
	 * instance of cls.
	 */
	private boolean hasViewOfType(View v, Class<?> cls) {
		if (cls.isInstance(v)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				if (hasViewOfType(vg.getChildAt(i), cls)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Posts the draw to the main executor and blocks the caller until it has run. The finally
	 * block sets done and notifies even when the draw throws, so a failing draw still releases the
	 * waiting caller.
	 */
	private void drawOnUiThread(final View view) {
		final boolean[] done = new boolean[1];
		ExecutorType.MAIN.execute(new Runnable() {
			@Override
			public void run() {
				try {
					view.draw(canvas);
				} finally {
					synchronized (ViewGrabber.this) {
						done[0] = true;
						ViewGrabber.this.notify();
					}
				}
			}
		});
		synchronized (ViewGrabber.this) {
			try {
				// The done flag covers a notify that fires before this wait starts, and an interrupt
				// ends the wait without restoring the interrupt flag.
				while (!done[0]) {
					wait();
				}
			} catch (InterruptedException e) {
				Logging.error("ViewGrabber", "interruptedexception while waiting for ui thread");
			}
		}
	}
}
