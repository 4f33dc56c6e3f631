/*
 * A content panel that sits over the screen and holds a set of element views. It shows or hides
 * itself through a swappable presenter, based on a guarded flag. An element navigator tracks the
 * elements, and touches or removals re-run the visibility check. Subclasses replace the navigator
 * and presenter in their constructors and override calculatePosition.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.LinearLayout;

import com.ixnevan.sdk.screensharing.R;

public abstract class BaseContentWidget extends OverlayWidget2 {
	/**
	 * Widget this panel is placed beside; destroy clears it to null.
	 */
	private OverlayWidget2 parentWidget;
	/**
	 * Starts false, so nothing is attached until setCanShow(true) is called; it is read and
	 * written only while holding lock.
	 */
	private boolean canShow = false;
	/**
	 * Default navigator for the panel's elements; subclasses may assign another one after super()
	 * returns.
	 */
	protected ElementNavigator elementManager = new SingleElementNavigator();
	/**
	 * Receives attach/detach calls from updateVisibility; subclasses may swap it, e.g. for an
	 * overlay-based presenter.
	 */
	protected Overlay visibilityHandler = new LayoutViewPresenter();

	private final Object lock = new Object();

	public BaseContentWidget(Context parent) {
		super(parent, R.layout.tv_widget_content_main, true);
	}

	public OverlayWidget2 getParentWidget() {
		return parentWidget;
	}

	public void setParentWidget(OverlayWidget2 parent) {
		parentWidget = parent;
	}

	public ElementNavigator getElementManager() {
		return elementManager;
	}

	public LinearLayout getContentLayout() {
		return ((LinearLayout)findViewById(R.id.tv_widget_content_main));
	}

	/**
	 * Holding the lock across the attach/detach call keeps the presenter in step with the flag
	 * when updates arrive from more than one thread.
	 */
	public void updateVisibility() {
		synchronized (lock) {
			if (canShow) {
				visibilityHandler.attach(this);
			} else {
				visibilityHandler.detach(this);
			}
		}
	}

	public void setCanShow(boolean value) {
		synchronized (lock) {
			canShow = value;
		}
		// Runs after the lock is released; updateVisibility takes the lock again and reads the
		// value just stored.
		updateVisibility();
	}

	public void onElementTouched(final View element) {
		// The navigator decides whether the touch changes focus, and visibility is re-checked only
		// when it reports a change.
		if (elementManager.focusElement(element)) {
			updateVisibility();
		}
	}

	public void removeElement(final View element) {
		if (elementManager.canFocus(element)) {
			// The view change is posted to the main executor because views may only be changed
			// there, so the element is gone only after that task runs.
			ExecutorType.MAIN.execute(new Runnable() {
				@Override
				public void run() {
					removeView(element);
					updateVisibility();
				}
			});
		}
	}

	public void calculatePosition(Point position) {
		// Default placement is the top-left origin; subclasses compute a real offset.
		position.set(0, 0);
	}

	@Override
	public void destroy() {
		// Hides the panel first, so the presenter detaches it before the parent link and elements
		// go away.
		setCanShow(false);
		parentWidget = null;
		// Element removal is posted and may run after super.destroy() has returned.
		ExecutorType.MAIN.execute(new Runnable() {
			@Override
			public void run() {
				removeAllElements();
			}
		});
		super.destroy();
	}

	private void removeAllElements() {
		for (View element : elementManager.getElementList())
			getContentLayout().removeView(element);
	}
}
