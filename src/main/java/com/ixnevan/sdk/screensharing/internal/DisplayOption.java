/*
 * Fixed display modes pairing a scale level with a filter flag; the private constructor limits
 * values to these three constants.
 */
package com.ixnevan.sdk.screensharing.internal;

public class DisplayOption {
	public static final DisplayOption NORMAL = new DisplayOption(0, false);
	public static final DisplayOption SCALED = new DisplayOption(1, false);
	public static final DisplayOption SCALED_FILTERED = new DisplayOption(1, true);

	public final int scale;
	public final boolean filtered;

	private DisplayOption(final int scale_, final boolean filtered_) {
		scale = scale_;
		filtered = filtered_;
	}
}
