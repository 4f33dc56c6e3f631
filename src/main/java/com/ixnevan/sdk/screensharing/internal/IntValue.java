/*
 * Immutable holder of one int, read back by EventProperties.getInt.
 */
package com.ixnevan.sdk.screensharing.internal;

public class IntValue extends EventValue {
	private final int value;

	public IntValue(int value) {
		super();
		this.value = value;
	}

	public final int getValue() {
		return value;
	}
}
