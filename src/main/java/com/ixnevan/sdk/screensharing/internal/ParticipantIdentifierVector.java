/*
 * Java handle to a native participant identifier vector reached through JNI. It keeps the native
 * pointer, and when cMemOwn is set it deletes the native vector on release or finalization.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.teamviewerlib.swig.ParticipantManagerSWIGJNI;

public class ParticipantIdentifierVector {

    private long nativePointer;
    protected boolean cMemOwn;


    protected ParticipantIdentifierVector(long cPointer, boolean cMemoryOwn) {
        cMemOwn = cMemoryOwn;
        nativePointer = cPointer;
    }

    @Override
    protected void finalize() {
        release();
    }

    /**
     * Clearing cMemOwn before the delete and zeroing the pointer make further release calls do
     * nothing.
     */
    public synchronized void release() {
        if (nativePointer != 0) {
            if (cMemOwn) {
                cMemOwn = false;
                ParticipantManagerSWIGJNI.delete_TParticipantIdentifierVector(nativePointer);
            }
            nativePointer = 0;
        }
    }

    /**
     * Allocates a new native vector and owns it, so release deletes it.
     */
    public ParticipantIdentifierVector() {
        this(ParticipantManagerSWIGJNI.new_TParticipantIdentifierVector__SWIG_0(), true);
    }

    public long size() {
        return ParticipantManagerSWIGJNI.TParticipantIdentifierVector_size(nativePointer, this);
    }

    public Participant get(int i) {
        return new Participant(ParticipantManagerSWIGJNI.TParticipantIdentifierVector_get(nativePointer, this, i), false);
    }
}
