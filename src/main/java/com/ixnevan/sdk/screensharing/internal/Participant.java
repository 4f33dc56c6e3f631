/*
 * Wraps a native participant identifier through SWIG JNI calls, keeping its pointer and a flag for
 * whether this object owns the native memory and must delete it. The getters, toString, equals and
 * hashCode all read through that pointer, and equality and hashing both use the native 64-bit
 * value.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.teamviewerlib.swig.ParticipantIdentifierSWIGJNI;

public class Participant
{

    /**
     * Null when the native unknown-id pointer is 0; otherwise it is wrapped without ownership, so
     * release never deletes it.
     */
    public final static Participant UNKNOWN = createUnknownId();

    private static Participant createUnknownId()
    {
        final long unknownIdPtr = ParticipantIdentifierSWIGJNI.ParticipantIdentifier_ParticipantID_UNKNOWN_get();

        return (unknownIdPtr == 0) ? null : new Participant(unknownIdPtr, false);
    }

    // Returns the native pointer of the given object, or 0 for null
    protected static long getNativePointer(Participant obj)
    {
        return (obj == null) ? 0 : obj.nativePointer;
    }

    private long nativePointer;
    protected boolean cMemOwn;

    @Override
    protected void finalize()
    {
        release();
    }

    // Use this to explictly release the native pointers rather than waiting for the GC to do that instead
    public synchronized void release()
    {
        if (nativePointer != 0)
        {
            if (cMemOwn)
            {
                // Ownership is cleared before the native delete, and the pointer is zeroed
                // afterwards, so a second release or the later finalizer call does nothing more.
                cMemOwn = false;
                ParticipantIdentifierSWIGJNI.delete_ParticipantIdentifier(nativePointer);
            }
            nativePointer = 0;
        }
    }

    @Override
    public String toString()
    {
        return "[" + getDynGateId() + ", " + getSessionId() + "]";
    }

    @Override
    public boolean equals(Object obj)
    {
        return (obj == this) || ((obj instanceof Participant) && (((Participant)obj).getValue() == this.getValue()));
    }

    @Override
    public int hashCode()
    {
        final long value = this.getValue();
        // Folds the 64-bit value into an int, consistent with equals; for example, value
        // 0x0000000100000002 gives 1 ^ 2 = 3.
        return (int)(value ^ (value >>> 32));
    }

    protected Participant(long nativePointer, boolean cMemoryOwn)
    {
        this.cMemOwn = cMemoryOwn;
        this.nativePointer = nativePointer;
    }

    public Participant(int dynGateId, int sessionId)
    {
        // The public constructors allocate a new native identifier and take ownership of it.
        this(ParticipantIdentifierSWIGJNI.new_ParticipantIdentifier__SWIG_0(dynGateId, sessionId), true);
    }

    public Participant(long value)
    {
        this(ParticipantIdentifierSWIGJNI.new_ParticipantIdentifier__SWIG_1(value), true);
    }

    public Participant()
    {
        this(ParticipantIdentifierSWIGJNI.new_ParticipantIdentifier__SWIG_2(), true);
    }

    public int getDynGateId()
    {
        return ParticipantIdentifierSWIGJNI.ParticipantIdentifier_getDynGateID(nativePointer, this);
    }

    public int getSessionId()
    {
        return ParticipantIdentifierSWIGJNI.ParticipantIdentifier_getSessionID(nativePointer, this);
    }

    public long getValue()
    {
        return ParticipantIdentifierSWIGJNI.ParticipantIdentifier_Value_get(nativePointer, this);
    }
}
