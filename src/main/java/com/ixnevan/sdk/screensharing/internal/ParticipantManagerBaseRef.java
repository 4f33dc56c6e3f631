/*
 * Wraps a native participant-manager base object. It forwards calls for participant IDs and stream
 * subscription to JNI functions, passing both the held handle and this wrapper. Ownership decides
 * whether delete frees the native object.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.teamviewerlib.swig.ParticipantManagerSWIGJNI;

public class ParticipantManagerBaseRef {
    /**
     * Read from native code once, at class load.
     */
    public static final long MAX_MEETING_NAME_LEN = ParticipantManagerSWIGJNI.CParticipantManagerBase_MAX_MEETING_NAME_LEN_get();
    private long swigCPtr;
    protected boolean swigCMemOwn;

    protected ParticipantManagerBaseRef(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    protected void finalize() {
        this.delete();
    }

    /**
     * Clears ownership before freeing and zeroes the handle, so a second call, such as the one
     * from finalize, does nothing further.
     */
    public synchronized void delete() {
        if(this.swigCPtr != 0L) {
            if(this.swigCMemOwn) {
                this.swigCMemOwn = false;
                ParticipantManagerSWIGJNI.delete_CParticipantManagerBase(this.swigCPtr);
            }

            this.swigCPtr = 0L;
        }

    }

    public ParticipantIdentifierVector getParticipantIds() {
        return new ParticipantIdentifierVector(ParticipantManagerSWIGJNI.CParticipantManagerBase_GetParticipantIDs(this.swigCPtr, this), true);
    }

    public void setMyParticipantId(Participant param) {
        // Passes both the native pointer of param and the Java object itself, the same argument
        // pattern every call here uses.
        ParticipantManagerSWIGJNI.CParticipantManagerBase_SetMyParticipantIdentifier(this.swigCPtr, this, Participant.getNativePointer(param), param);
    }

    public Participant getMyParticipantId() {
        // Each call wraps the native result in a new Participant object.
        return new Participant(ParticipantManagerSWIGJNI.CParticipantManagerBase_GetMyParticipantIdentifier(this.swigCPtr, this), true);
    }

    public void subscribeStream(DataStream str) {
        ParticipantManagerSWIGJNI.CParticipantManagerBase_SubscribeStreamIfSupported(this.swigCPtr, this, DataStream.getCPtr(str), str);
    }

}
