package com.ixnevan.sdk.screensharing.internal;

public class NativeObject
{
    // Returns the native pointer of the given object, or 0 for null
    protected static long getNativePointer(NativeObject obj)
    {
        return (obj == null) ? 0 : obj.nativePointer;
    }

    private long nativePointer;

    /**
     * cMemoryOwn is ignored; this class only stores the pointer and never frees it.
     */
    protected NativeObject(long nativePointer, boolean cMemoryOwn)
    {
        this.nativePointer = nativePointer;
    }

    protected NativeObject()
    {
        this.nativePointer = 0;
    }
}
