/*
 * Immutable holder of one float, stored by EventProperties.putFloat.
 */
package com.ixnevan.sdk.screensharing.internal;

public class FloatValue extends EventValue {
	private final float value;

	public FloatValue(float value) {
		super();
		this.value = value;
	}

	public final float getValue() {
		return value;
	}
}
