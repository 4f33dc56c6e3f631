package com.ixnevan.sdk.screensharing.internal;

public class IntArrayValue extends TypedValue {
	private final int[] value;

	public IntArrayValue(int[] value) {
		super(ValueType.IntegerArray, true);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}
}
