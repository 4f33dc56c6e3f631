package com.ixnevan.sdk.screensharing.internal;

public class FloatValue2 extends TypedValue {
	private final float value;

	public FloatValue2(float value) {
		super(ValueType.Float, false);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	public float getFloatValue() {
		return this.value;
	}
}
