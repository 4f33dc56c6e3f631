/*
 * Wraps an immutable boolean as a TypedValue tagged ValueType.Boolean, readable either boxed
 * through getValue or as a primitive.
 */
package com.ixnevan.sdk.screensharing.internal;

public class BooleanProperty extends TypedValue {
    private final boolean value;

    public BooleanProperty(boolean value) {
        super(ValueType.Boolean, false);
        this.value = value;
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    public boolean getBooleanValue() {
        return this.value;
    }

}
