/*
 * A process-wide registry of overlay widgets, kept in two lists: persistent widgets and moving
 * widgets. Adding a widget that is already present is logged and ignored. Moving widgets that
 * implement ScreenSharingListener are shown and started when added. resumeMovingWidgets and
 * stopMovingWidgets walk the moving list and either notify listeners or toggle plain widgets.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.util.ArrayList;
import java.util.List;

public class WidgetManager {
	private final List<OverlayWidget2> persistentWidgets = new ArrayList();

	private final List<OverlayWidget2> movingWidgets = new ArrayList();

	private static WidgetManager instance;

	private WidgetManager() {
	}

	/**
	 * Creates the single instance lazily on first use.
	 */
	public static final WidgetManager getInstance() {
		if (instance == null) {
			instance = new WidgetManager();
		}
		return instance;
	}

	public final void addPersistentWidget(OverlayWidget2 widget) {
		if (!this.persistentWidgets.contains(widget))
			this.persistentWidgets.add(widget);
		else
			Logging.error("WidgetManager", "addPersistentWidget: widget already added: " + widget);
	}

	public final void removePersistentWidget(OverlayWidget2 widget)
	{
		this.persistentWidgets.remove(widget);
	}

	public final void addMovingWidget(OverlayWidget2 widget)
	{
		if (!this.movingWidgets.contains(widget)) {
			this.movingWidgets.add(widget);
			// Only listener widgets are shown and started at once; other moving widgets are just
			// recorded.
			if ((widget instanceof ScreenSharingListener)) {
				widget.show();
				((ScreenSharingListener)widget).onStart();
			}
		}
		else {
			Logging.error("WidgetManager", "addMovingWidget: widget already added: " + widget);
		}
	}

	public final void removeMovingWidget(OverlayWidget2 widget) {
		this.movingWidgets.remove(widget);
	}

	public final void removeWidget(OverlayWidget2 widget) {
		// Removes the widget from both lists; removing one that is absent is a no-op.
		removePersistentWidget(widget);
		removeMovingWidget(widget);
	}

	public final void resumeMovingWidgets(OverlayWidget2 clicked) {
		for (OverlayWidget2 widget : this.movingWidgets) {
			// Listener widgets get onStop, while plain widgets are shown again.
			if ((widget instanceof ScreenSharingListener))
				((ScreenSharingListener)widget).onStop();
			else
				widget.show();
		}
	}

	public final void stopMovingWidgets(OverlayWidget2 clicked)
	{
		for (OverlayWidget2 widget : this.movingWidgets) {
			// Listener widgets get onStart, while plain widgets are hidden.
			if ((widget instanceof ScreenSharingListener))
				((ScreenSharingListener)widget).onStart();
			else
				widget.hide();
		}
	}
}
