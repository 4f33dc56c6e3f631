package com.ixnevan.teamviewerlib.swig;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Part of the stand-in for the core library's SWIG objects (see the Shadow*SWIGJNI classes): the
 * objects the native side allocates, by the pointer handed to Java. A pointer stays valid until it
 * is deleted; 0 is never handed out.
 */
@DoNotInstrument
public class NativeHeap {
    private static final Map<Long, Object> objects = new HashMap<>();
    private static long lastPointer;

    public static synchronized long allocate(Object object) {
        objects.put(++lastPointer, object);
        return lastPointer;
    }

    /** The object at the pointer; fails as a dangling pointer would when it is not (or no longer) one of this type. */
    public static synchronized <T> T get(long pointer, Class<T> type) {
        Object object = objects.get(pointer);
        if (!type.isInstance(object)) {
            throw new IllegalStateException("invalid native pointer " + pointer + " for " + type.getSimpleName());
        }
        return type.cast(object);
    }

    public static synchronized void free(long pointer) {
        objects.remove(pointer);
    }
}
