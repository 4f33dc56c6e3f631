/*
 * Base for values that carry a ValueType and an array flag, with subclasses supplying the value
 * through getValue. toString and valueToString format that value for output. The array flag
 * chooses between a bracketed element list and plain String.valueOf.
 */
package com.ixnevan.sdk.screensharing.internal;

public abstract class TypedValue {
    private final ValueType type;
    private final boolean array;

    public TypedValue(ValueType type, boolean array) {
        this.type = type;
        this.array = array;
    }

    public final ValueType getType() {
        return this.type;
    }

    public final boolean isArray() {
        return this.array;
    }

    @Override
    public String toString() {
        String ret = "Type = " + this.getType().name() + ", ";
        ret = ret + "Value = " + this.valueToString();
        return ret;
    }

    public abstract Object getValue();

    /**
     * Null gives "null". With the array flag set, known array types become a bracketed comma list,
     * e.g. int[]{1, 2} gives "[1, 2]", and any other value is wrapped as "[" plus String.valueOf
     * plus "]". Without the flag, String.valueOf is used even for arrays.
     */
    public String valueToString() {
        Object val = this.getValue();
        if (val == null) {
            return "null";
        } else {
            String ret;
            if (this.isArray()) {
                ret = "[";
                // Object[] is checked first and matches any reference-type array, such as
                // String[].
                if (val instanceof Object[]) {
                    ret = ret + this.arrayToString((Object[])((Object[])val));
                } else if (val instanceof boolean[]) {
                    ret = ret + this.arrayToString((boolean[])((boolean[])val));
                } else if (val instanceof int[]) {
                    ret = ret + this.arrayToString((int[])((int[])val));
                } else if (val instanceof long[]) {
                    ret = ret + this.arrayToString((long[])((long[])val));
                } else if (val instanceof float[]) {
                    ret = ret + this.arrayToString((float[])((float[])val));
                } else if (val instanceof double[]) {
                    ret = ret + this.arrayToString((double[])((double[])val));
                } else {
                    ret = ret + String.valueOf(val);
                }

                ret = ret + "]";
            } else {
                ret = String.valueOf(val);
            }

            return ret;
        }
    }

    /**
     * Quotes every element, including nulls, e.g. {"a", null} gives "a", "null" with each item in
     * double quotes.
     */
    private String arrayToString(Object[] val) {
        String ret = "";
        if (val != null) {
            for(int i = 0; i < val.length; ++i) {
                // An empty result means no element has been written yet, which holds because each
                // quoted element adds at least two characters.
                ret = ret + (ret.equals("") ? "\"" + val[i] + "\"" : ", \"" + val[i] + "\"");
            }
        }

        return ret;
    }

    private String arrayToString(boolean[] val) {
        String ret = "";
        if (val != null) {
            for(int i = 0; i < val.length; ++i) {
                // The empty-string check marks the first element; String.valueOf of a primitive is
                // never empty, so every later element gets a ", " prefix.
                ret = ret + (ret.equals("") ? String.valueOf(val[i]) : ", " + String.valueOf(val[i]));
            }
        }

        return ret;
    }

    private String arrayToString(int[] val) {
        String ret = "";
        if (val != null) {
            for(int i = 0; i < val.length; ++i) {
                ret = ret + (ret.equals("") ? String.valueOf(val[i]) : ", " + String.valueOf(val[i]));
            }
        }

        return ret;
    }

    private String arrayToString(long[] val) {
        String ret = "";
        if (val != null) {
            for(int i = 0; i < val.length; ++i) {
                ret = ret + (ret.equals("") ? String.valueOf(val[i]) : ", " + String.valueOf(val[i]));
            }
        }

        return ret;
    }

    private String arrayToString(double[] val) {
        String ret = "";
        if (val != null) {
            for(int i = 0; i < val.length; ++i) {
                ret = ret + (ret.equals("") ? String.valueOf(val[i]) : ", " + String.valueOf(val[i]));
            }
        }

        return ret;
    }

    private String arrayToString(float[] val) {
        String ret = "";
        if (val != null) {
            for(int i = 0; i < val.length; ++i) {
                ret = ret + (ret.equals("") ? String.valueOf(val[i]) : ", " + String.valueOf(val[i]));
            }
        }

        return ret;
    }
}
