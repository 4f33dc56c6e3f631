package com.ixnevan.sdk.screensharing.internal;

import android.graphics.PointF;

import java.util.EnumMap;
import java.util.Map;
import java.util.Observable;

/**
 * Contains our current swipe state so that every object that is using it
 * has access to the shared state.
 */
public class SwipeState extends Observable {
	/**
	 * Each side of the screen keeps its own swipe direction.
	 */
	public enum SwipeSide {
		LEFT, RIGHT
	}

	public enum SwipeDirection {
		DOWN, UP
	}

	/**
	 * The anchor starts at (0.5, 0.5); the same PointF is returned, so callers change it in place.
	 */
	final private PointF anchor = new PointF(0.5f, 0.5f);
	public final PointF getAnchor() { return anchor; }
	final private PointF offset = new PointF(0, 0);
	private boolean active = true;
	final private Map<SwipeSide, SwipeDirection> directions = new EnumMap<SwipeSide, SwipeDirection>(
			SwipeSide.class);

	/**
	 * Both sides start with direction UP.
	 */
	public SwipeState() {
		directions.put(SwipeSide.LEFT, SwipeDirection.UP);
		directions.put(SwipeSide.RIGHT, SwipeDirection.UP);
	}
}
