package com.ixnevan.sdk.screensharing.internal;

/**
 * Holds the array as given, so later changes by the caller show through.
 */
public class BytesValue extends EventValue {
	private final byte[] value;

	public BytesValue(byte[] value) {
		super();
		this.value = value;
	}

	public final byte[] getValue() {
		return value;
	}
}
