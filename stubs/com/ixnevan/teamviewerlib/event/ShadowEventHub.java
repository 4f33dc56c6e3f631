package com.ixnevan.teamviewerlib.event;

import com.ixnevan.sdk.screensharing.internal.EventParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native event hub of the core library behind EventHub. The core's parts (here:
 * the other stand-ins) listen on it through addListener; an event id counts as registered while one
 * listens, and events the Java hub forwards reach those listeners with their parameters by key id.
 * Events the core raises (raise) go to the Java hub through EventHub.handleEventCallback, when the
 * Java side listens for them (EventHub.isEventRegisteredCallback), as the native hub asks it.
 */
@DoNotInstrument
@Implements(EventHub.class)
public class ShadowEventHub {
    /** A listener of the core on the native hub; params maps key ids to Boolean, Integer, Long, Float, String or byte[]. */
    public interface NativeListener {
        void onEvent(int eventId, Map<Integer, Object> params);
    }

    private static final Map<Integer, List<NativeListener>> listeners = new HashMap<>();
    private static boolean initialized;

    @Implementation
    protected static synchronized boolean jniInit() {
        initialized = true;
        return true;
    }

    @Implementation
    protected static synchronized boolean jniIsEventRegistered(int paramInt) {
        List<NativeListener> l = listeners.get(paramInt);
        return l != null && !l.isEmpty();
    }

    @Implementation
    protected static void jniTriggerEvent(int paramInt1, int[] paramArrayOfInt1, boolean[] paramArrayOfBoolean, int[] paramArrayOfInt2, int[] paramArrayOfInt3, int[] paramArrayOfInt4, long[] paramArrayOfLong, int[] paramArrayOfInt5, float[] paramArrayOfFloat, int[] paramArrayOfInt6, String[] paramArrayOfString, int[] paramArrayOfInt7, Object[] paramArrayOfObject) {
        Map<Integer, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < paramArrayOfInt1.length; i++) params.put(paramArrayOfInt1[i], paramArrayOfBoolean[i]);
        for (int i = 0; i < paramArrayOfInt2.length; i++) params.put(paramArrayOfInt2[i], paramArrayOfInt3[i]);
        for (int i = 0; i < paramArrayOfInt4.length; i++) params.put(paramArrayOfInt4[i], paramArrayOfLong[i]);
        for (int i = 0; i < paramArrayOfInt5.length; i++) params.put(paramArrayOfInt5[i], paramArrayOfFloat[i]);
        for (int i = 0; i < paramArrayOfInt6.length; i++) params.put(paramArrayOfInt6[i], paramArrayOfString[i]);
        for (int i = 0; i < paramArrayOfInt7.length; i++) params.put(paramArrayOfInt7[i], paramArrayOfObject[i]);
        List<NativeListener> targets;
        synchronized (ShadowEventHub.class) {
            List<NativeListener> l = listeners.get(paramInt1);
            targets = l == null ? new ArrayList<NativeListener>() : new ArrayList<>(l);
        }
        for (NativeListener listener : targets) {
            listener.onEvent(paramInt1, params);
        }
    }

    public static synchronized void addListener(int eventId, NativeListener listener) {
        List<NativeListener> l = listeners.get(eventId);
        if (l == null) {
            l = new ArrayList<>();
            listeners.put(eventId, l);
        }
        l.add(listener);
    }

    public static synchronized void removeListener(NativeListener listener) {
        for (List<NativeListener> l : listeners.values()) {
            l.remove(listener);
        }
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /**
     * The core raises an event: the values (Boolean, Integer, Long, Float, String or byte[]) go to
     * the Java hub by key id. Returns false when the Java side does not listen for it.
     */
    public static boolean raise(EventHub.EventType event, Map<EventParam, Object> values) {
        boolean registered = ReflectionHelpers.callStaticMethod(EventHub.class, "isEventRegisteredCallback",
                ClassParameter.from(int.class, event.getId()));
        if (!registered) {
            return false;
        }
        List<Object> bools = valuesOf(values, Boolean.class), ints = valuesOf(values, Integer.class);
        List<Object> longs = valuesOf(values, Long.class), floats = valuesOf(values, Float.class);
        boolean[] boolValues = new boolean[bools.size()];
        for (int i = 0; i < boolValues.length; i++) boolValues[i] = (Boolean) bools.get(i);
        int[] intValues = new int[ints.size()];
        for (int i = 0; i < intValues.length; i++) intValues[i] = (Integer) ints.get(i);
        long[] longValues = new long[longs.size()];
        for (int i = 0; i < longValues.length; i++) longValues[i] = (Long) longs.get(i);
        float[] floatValues = new float[floats.size()];
        for (int i = 0; i < floatValues.length; i++) floatValues[i] = (Float) floats.get(i);
        ReflectionHelpers.callStaticMethod(EventHub.class, "handleEventCallback",
                ClassParameter.from(int.class, event.getId()),
                ClassParameter.from(int[].class, keysOf(values, Boolean.class)), ClassParameter.from(boolean[].class, boolValues),
                ClassParameter.from(int[].class, keysOf(values, Integer.class)), ClassParameter.from(int[].class, intValues),
                ClassParameter.from(int[].class, keysOf(values, Long.class)), ClassParameter.from(long[].class, longValues),
                ClassParameter.from(int[].class, keysOf(values, Float.class)), ClassParameter.from(float[].class, floatValues),
                ClassParameter.from(int[].class, keysOf(values, String.class)),
                ClassParameter.from(String[].class, valuesOf(values, String.class).toArray(new String[0])),
                ClassParameter.from(int[].class, keysOf(values, byte[].class)),
                ClassParameter.from(Object[].class, valuesOf(values, byte[].class).toArray()));
        return true;
    }

    private static List<Object> valuesOf(Map<EventParam, Object> values, Class<?> type) {
        List<Object> result = new ArrayList<>();
        for (Object v : values.values()) {
            if (type.isInstance(v)) result.add(v);
        }
        return result;
    }

    private static int[] keysOf(Map<EventParam, Object> values, Class<?> type) {
        List<Integer> keys = new ArrayList<>();
        for (Map.Entry<EventParam, Object> e : values.entrySet()) {
            if (type.isInstance(e.getValue())) keys.add(e.getKey().getValue());
        }
        int[] result = new int[keys.size()];
        for (int i = 0; i < result.length; i++) result[i] = keys.get(i);
        return result;
    }
}
