package com.ixnevan.teamviewerlib.swig;

import com.ixnevan.sdk.screensharing.internal.Participant;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the core library's ParticipantIdentifier behind ParticipantIdentifierSWIGJNI: a
 * 64-bit value holding the DynGate id in the upper and the session id in the lower 32 bits;
 * UNKNOWN is the value 0 (also what the default constructor makes).
 */
@DoNotInstrument
@Implements(ParticipantIdentifierSWIGJNI.class)
public class ShadowParticipantIdentifierSWIGJNI {
    /** A native ParticipantIdentifier. */
    static final class Id {
        final long value;

        Id(long value) {
            this.value = value;
        }
    }

    private static long unknown;

    /** Allocates an identifier as the native side does for the copies it returns. */
    public static long allocate(long value) {
        return NativeHeap.allocate(new Id(value));
    }

    public static long valueAt(long pointer) {
        return NativeHeap.get(pointer, Id.class).value;
    }

    @Implementation
    protected static synchronized long ParticipantIdentifier_ParticipantID_UNKNOWN_get() {
        if (unknown == 0) {
            unknown = allocate(0);
        }
        return unknown;
    }

    @Implementation
    protected static long new_ParticipantIdentifier__SWIG_0(int jarg1, int jarg2) {
        return allocate(((long) jarg1 << 32) | (jarg2 & 0xFFFFFFFFL));
    }

    @Implementation
    protected static long new_ParticipantIdentifier__SWIG_1(long jarg1) {
        return allocate(jarg1);
    }

    @Implementation
    protected static long new_ParticipantIdentifier__SWIG_2() {
        return allocate(0);
    }

    @Implementation
    protected static void delete_ParticipantIdentifier(long jarg1) {
        NativeHeap.free(jarg1);
    }

    @Implementation
    protected static int ParticipantIdentifier_getDynGateID(long jarg1, Participant jarg1_) {
        return (int) (valueAt(jarg1) >>> 32);
    }

    @Implementation
    protected static int ParticipantIdentifier_getSessionID(long jarg1, Participant jarg1_) {
        return (int) valueAt(jarg1);
    }

    @Implementation
    protected static long ParticipantIdentifier_Value_get(long jarg1, Participant jarg1_) {
        return valueAt(jarg1);
    }
}
