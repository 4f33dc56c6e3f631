/*
 * Lists the kinds of value a TypedValue can hold, each with an id, and builds an id-indexed lookup
 * table at class load.
 */
package com.ixnevan.sdk.screensharing.internal;

public enum ValueType {
    Undefined(0),
    String(1),
    StringArray(2),
    Boolean(3),
    BooleanArray(4),
    Integer(5),
    IntegerArray(6),
    Long(7),
    LongArray(8),
    Float(9),
    FloatArray(10),
    Double(11),
    DoubleArray(12),
    DataObject(13);

    private static final int COUNT;
    private static final ValueType[] BY_ID;
    private final int id;

    private ValueType(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    static {
        COUNT = values().length;
        BY_ID = new ValueType[COUNT];
        ValueType[] values = values();
        int len = values.length;

        // Each id must be unique and below COUNT, since it is used as the table index; ids 0 to 13
        // match the 14 constants.
        for(int i = 0; i < len; ++i) {
            ValueType entry = values[i];
            BY_ID[entry.id] = entry;
        }

    }
}
