package com.ixnevan.sdk.screensharing.internal;

/**
 * Callback interface that takes a changed position as integer x and y coordinates.
 */
public interface PositionListener {
	void onPositionChanged(int x, int y);
}
