/*
 * Typed value for a long array; getValue and getArray both return the stored array itself, not a
 * copy.
 */
package com.ixnevan.sdk.screensharing.internal;

public class LongArrayValue extends TypedValue {
	private final long[] value;

	public LongArrayValue(long[] value) {
		super(ValueType.LongArray, true);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}
	
	public long[] getArray() {
		return this.value;
	}
	
}
