/*
 * Wraps an arbitrary object as a non-array TypedValue of type DataObject and returns it unchanged.
 */
package com.ixnevan.sdk.screensharing.internal;

public class DataObjectValue extends TypedValue {
    private final Object value;

    public DataObjectValue(Object value) {
        super(ValueType.DataObject, false);
        this.value = value;
    }

    @Override
    public Object getValue() {
        return this.value;
    }
}
