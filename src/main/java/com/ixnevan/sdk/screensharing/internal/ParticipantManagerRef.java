/*
 * Extends the base participant-manager wrapper with session calls: synchronisation, stream
 * registration, outgoing stream lookup, connection parameters and the unique partner. It keeps its
 * own handle, while the base keeps the upcast handle, so the two values may differ.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.teamviewerlib.swig.ParticipantManagerSWIGJNI;

public class ParticipantManagerRef extends ParticipantManagerBaseRef {
    /**
     * Separate from the base class's private handle; the methods in this class use this derived
     * one.
     */
    private long swigCPtr;

    protected ParticipantManagerRef(long cPtr, boolean cMemoryOwn) {
        super(ParticipantManagerSWIGJNI.CParticipantManager_SWIGUpcast(cPtr), cMemoryOwn);
        this.swigCPtr = cPtr;
    }

    /**
     * Returns 0 for null, so a missing manager can be passed on as a zero handle.
     */
    public static long getCPtr(ParticipantManagerRef obj) {
        return obj == null?0L:obj.swigCPtr;
    }

    protected void finalize() {
        this.delete();
    }

    /**
     * Frees the derived object first, then calls super.delete. Ownership is already cleared at
     * that point, so the base skips its own native delete and only zeroes its handle.
     */
    public synchronized void delete() {
        if(this.swigCPtr != 0L) {
            if(this.swigCMemOwn) {
                this.swigCMemOwn = false;
                ParticipantManagerSWIGJNI.delete_CParticipantManager(this.swigCPtr);
            }

            this.swigCPtr = 0L;
        }

        super.delete();
    }

    /**
     * The public constructor creates a new native manager and marks this wrapper as its owner.
     */
    public ParticipantManagerRef() {
        this(ParticipantManagerSWIGJNI.new_CParticipantManager(), true);
    }

    public void startFullSynchronisation(int iPID) {
        ParticipantManagerSWIGJNI.CParticipantManager_StartFullSynchronisation(this.swigCPtr, this, iPID);
    }

    public boolean registerNewStreamWithoutCallback(int iMediaType, int iContent, boolean bReliable, int iPriority, boolean bEncrypted, boolean bMuted, long oRecipient, Participant oParticipant) {
        return ParticipantManagerSWIGJNI.CParticipantManager_RegisterNewStreamWithoutCallback(this.swigCPtr, this, iMediaType, iContent, bReliable, iPriority, bEncrypted, bMuted, oRecipient, Participant.getNativePointer(oParticipant), oParticipant);
    }

    public long getOutgoingStreamId(int iStream) {
        return ParticipantManagerSWIGJNI.CParticipantManager_GetOutgoingStreamID(this.swigCPtr, this, iStream);
    }

    /**
     * Passes only the native pointer of the NativeObject, such as one from
     * ConnectParamWrapper.createAsWeakPtr.
     */
    public void setSessionConnectionParam(NativeObject param) {
        ParticipantManagerSWIGJNI.CParticipantManager_SetSessionConnectionParam(this.swigCPtr, this, NativeObject.getNativePointer(param));
    }

    public Participant getUniquePartner() {
        return new Participant(ParticipantManagerSWIGJNI.CParticipantManager_GetPIDOfUniquePartner(this.swigCPtr, this), true);
    }
}
