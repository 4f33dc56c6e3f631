package com.ixnevan.teamviewerlib.swig;

import com.ixnevan.sdk.screensharing.internal.DataStream;
import com.ixnevan.sdk.screensharing.internal.EventParam;
import com.ixnevan.sdk.screensharing.internal.Participant;
import com.ixnevan.sdk.screensharing.internal.ParticipantIdentifierVector;
import com.ixnevan.sdk.screensharing.internal.ParticipantManagerBaseRef;
import com.ixnevan.sdk.screensharing.internal.ParticipantManagerRef;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.event.ShadowEventHub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the core library's participant manager behind ParticipantManagerSWIGJNI. A manager
 * keeps the own participant id (no partner joins a meeting here), the outgoing streams registered
 * (stream ids counted from 1 per manager, 0 = none) and the incoming streams subscribed. Identifiers it returns are new copies the caller owns; a vector owns
 * its elements.
 */
@DoNotInstrument
@Implements(ParticipantManagerSWIGJNI.class)
public class ShadowParticipantManagerSWIGJNI {
    /** A native CParticipantManager (the base and the derived pointer are the same). */
    static final class Manager {
        long self;
        final Map<Integer, Long> outgoingStreams = new HashMap<>();
        final List<ShadowMeetingCommand_ComplexSWIGJNI.Stream> subscribedStreams = new ArrayList<>();
        long lastStreamId;
    }

    private static final int MAX_MEETING_NAME_LEN = 64;

    private static Manager manager(long pointer) {
        return NativeHeap.get(pointer, Manager.class);
    }

    @Implementation
    protected static long CParticipantManagerBase_MAX_MEETING_NAME_LEN_get() {
        return MAX_MEETING_NAME_LEN;
    }

    @Implementation
    protected static void delete_CParticipantManagerBase(long jarg1) {
        NativeHeap.free(jarg1);
    }

    @Implementation
    protected static void CParticipantManagerBase_SetMyParticipantIdentifier(long jarg1, ParticipantManagerBaseRef jarg1_, long jarg2, Participant jarg3) {
        Manager m = manager(jarg1);
        synchronized (m) {
            m.self = ShadowParticipantIdentifierSWIGJNI.valueAt(jarg2);
        }
    }

    @Implementation
    protected static long CParticipantManagerBase_GetMyParticipantIdentifier(long jarg1, ParticipantManagerBaseRef jarg1_) {
        Manager m = manager(jarg1);
        synchronized (m) {
            return ShadowParticipantIdentifierSWIGJNI.allocate(m.self);
        }
    }

    @Implementation
    protected static long CParticipantManagerBase_GetParticipantIDs(long jarg1, ParticipantManagerBaseRef jarg1_) {
        Manager m = manager(jarg1);
        List<Long> ids = new ArrayList<>();
        synchronized (m) {
            if (m.self != 0) {
                ids.add(ShadowParticipantIdentifierSWIGJNI.allocate(m.self));
            }
        }
        return NativeHeap.allocate(ids);
    }

    @Implementation
    protected static void CParticipantManagerBase_SubscribeStreamIfSupported(long jarg1, ParticipantManagerBaseRef jarg1_, long jarg2, DataStream jarg3) {
        Manager m = manager(jarg1);
        ShadowMeetingCommand_ComplexSWIGJNI.Stream stream = NativeHeap.get(jarg2, ShadowMeetingCommand_ComplexSWIGJNI.Stream.class);
        ShadowMeetingCommand_ComplexSWIGJNI.Stream copy = new ShadowMeetingCommand_ComplexSWIGJNI.Stream();
        copy.type = stream.type;
        copy.id = stream.id;
        copy.requiredFeatures = stream.requiredFeatures;
        synchronized (m) {
            m.subscribedStreams.add(copy);
        }
    }

    @Implementation
    protected static long CParticipantManager_SWIGUpcast(long jarg1) {
        return jarg1;
    }

    @Implementation
    protected static void delete_CParticipantManager(long jarg1) {
        NativeHeap.free(jarg1);
    }

    @Implementation
    protected static void CParticipantManager_StartFullSynchronisation(long jarg1, ParticipantManagerRef jarg1_, int jarg2) {
        // All the manager knows of the meeting is in it already: it is synchronised at once.
        ShadowEventHub.raise(EventHub.EventType.EVENT_MEETING_PARTICIPANT_MANAGER_SYNCHRONIZED,
                Collections.<EventParam, Object>emptyMap());
    }

    @Implementation
    protected static void CParticipantManager_SetSessionConnectionParam(long jarg1, ParticipantManagerRef jarg1_, long jarg2) {
        // Nothing reads the session's connect parameters back.
    }

    @Implementation
    protected static boolean CParticipantManager_RegisterNewStreamWithoutCallback(long jarg1, ParticipantManagerRef jarg1_, int jarg2, int jarg3, boolean jarg4, int jarg5, boolean jarg6, boolean jarg7, long jarg8, long jarg9, Participant jarg10) {
        Manager m = manager(jarg1);
        synchronized (m) {
            if (!m.outgoingStreams.containsKey(jarg2)) {
                m.outgoingStreams.put(jarg2, ++m.lastStreamId);
            }
            return true;
        }
    }

    @Implementation
    protected static long CParticipantManager_GetOutgoingStreamID(long jarg1, ParticipantManagerRef jarg1_, int jarg2) {
        Manager m = manager(jarg1);
        synchronized (m) {
            Long id = m.outgoingStreams.get(jarg2);
            return id == null ? 0 : id;
        }
    }

    @Implementation
    protected static long CParticipantManager_GetPIDOfUniquePartner(long jarg1, ParticipantManagerRef jarg1_) {
        // No partner has joined.
        return ShadowParticipantIdentifierSWIGJNI.allocate(0);
    }

    @Implementation
    protected static long new_CParticipantManager() {
        return NativeHeap.allocate(new Manager());
    }

    @Implementation
    protected static long new_TParticipantIdentifierVector__SWIG_0() {
        return NativeHeap.allocate(new ArrayList<Long>());
    }

    @Implementation
    protected static void delete_TParticipantIdentifierVector(long jarg1) {
        for (Object element : NativeHeap.get(jarg1, List.class)) {
            NativeHeap.free((Long) element);
        }
        NativeHeap.free(jarg1);
    }

    @Implementation
    protected static long TParticipantIdentifierVector_size(long jarg1, ParticipantIdentifierVector jarg1_) {
        return NativeHeap.get(jarg1, List.class).size();
    }

    @Implementation
    protected static long TParticipantIdentifierVector_get(long jarg1, ParticipantIdentifierVector jarg1_, int jarg2) {
        return (Long) NativeHeap.get(jarg1, List.class).get(jarg2);
    }
}
