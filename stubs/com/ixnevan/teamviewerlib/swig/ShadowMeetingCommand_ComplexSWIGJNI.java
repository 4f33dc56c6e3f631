package com.ixnevan.teamviewerlib.swig;

import com.ixnevan.sdk.screensharing.internal.DataStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Stand-in for the core library's DataStream (a stream description: type, id, required features)
 * behind MeetingCommand_ComplexSWIGJNI.
 */
@DoNotInstrument
@Implements(MeetingCommand_ComplexSWIGJNI.class)
public class ShadowMeetingCommand_ComplexSWIGJNI {
    /** A native DataStream. */
    static final class Stream {
        int type;
        long id;
        long requiredFeatures;
    }

    @Implementation
    protected static long new_DataStream() {
        return NativeHeap.allocate(new Stream());
    }

    @Implementation
    protected static void DataStream_m_StreamType_set(long jarg1, DataStream jarg1_, int jarg2) {
        NativeHeap.get(jarg1, Stream.class).type = jarg2;
    }

    @Implementation
    protected static void DataStream_m_StreamID_set(long jarg1, DataStream jarg1_, long jarg2) {
        NativeHeap.get(jarg1, Stream.class).id = jarg2;
    }

    @Implementation
    protected static void DataStream_m_RequiredFeatures_set(long jarg1, DataStream jarg1_, long jarg2) {
        NativeHeap.get(jarg1, Stream.class).requiredFeatures = jarg2;
    }

    @Implementation
    protected static void delete_DataStream(long jarg1) {
        NativeHeap.free(jarg1);
    }
}
