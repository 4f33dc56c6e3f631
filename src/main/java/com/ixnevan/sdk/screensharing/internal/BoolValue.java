package com.ixnevan.sdk.screensharing.internal;

/**
 * Immutable boolean payload for an event.
 */
public class BoolValue extends EventValue {
	private final boolean value;

	public BoolValue(boolean value) {
		super();
		this.value = value;
	}

	public final boolean getValue() {
		return value;
	}
}
