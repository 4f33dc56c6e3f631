package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.corelib.logging.Logging;

import java.util.ArrayList;
import java.util.List;

/**
 * Lazy singleton without synchronization, so getInstance is meant for a single thread.
 */
public class WidgetManager {
	private final List<FloatingWidget> persistentWidgets = new ArrayList();

	private final List<FloatingWidget> movingWidgets = new ArrayList();

	private static WidgetManager instance;

	private WidgetManager() {
	}

	public static final WidgetManager getInstance() {
		if (instance == null) {
			instance = new WidgetManager();
		}
		return instance;
	}

	public final void addPersistentWidget(FloatingWidget widget) {
		if (!this.persistentWidgets.contains(widget))
			this.persistentWidgets.add(widget);
		else
			Logging.error("WidgetManager", "addPersistentWidget: widget already added: " + widget);
	}

	public final void removePersistentWidget(FloatingWidget widget)
	{
		this.persistentWidgets.remove(widget);
	}

	/**
	 * A ScreenSharingListener widget is shown and started as soon as it is added; a duplicate is
	 * only logged.
	 */
	public final void addMovingWidget(FloatingWidget widget)
	{
		if (!this.movingWidgets.contains(widget)) {
			this.movingWidgets.add(widget);
			if ((widget instanceof ScreenSharingListener)) {
				widget.show();
				((ScreenSharingListener)widget).onStart();
			}
		}
		else {
			Logging.error("WidgetManager", "addMovingWidget: widget already added: " + widget);
		}
	}

	public final void removeMovingWidget(FloatingWidget widget) {
		this.movingWidgets.remove(widget);
	}

	public final void removeWidget(FloatingWidget widget) {
		removePersistentWidget(widget);
		removeMovingWidget(widget);
	}

	/**
	 * The clicked argument is unused. Listener widgets get onStop here and onStart in
	 * stopMovingWidgets, the opposite of how other widgets are shown and hidden.
	 */
	public final void resumeMovingWidgets(FloatingWidget clicked) {
		for (FloatingWidget widget : this.movingWidgets) {
			if ((widget instanceof ScreenSharingListener))
				((ScreenSharingListener)widget).onStop();
			else
				widget.show();
		}
	}

	public final void stopMovingWidgets(FloatingWidget clicked)
	{
		for (FloatingWidget widget : this.movingWidgets) {
			if ((widget instanceof ScreenSharingListener))
				((ScreenSharingListener)widget).onStart();
			else
				widget.hide();
		}
	}
}
