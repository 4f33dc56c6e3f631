/*
 * Declares JNI entry points that allocate a native DataStream, set its type, ID and required
 * features, and delete it. Each call refers to the native object by a long address.
 */
package com.ixnevan.teamviewerlib.swig;

import com.ixnevan.sdk.screensharing.internal.DataStream;

public class MeetingCommand_ComplexSWIGJNI {
  public final static native long new_DataStream();
  /**
   * Each setter takes both the raw address and the DataStream proxy, following SWIG's usual
   * pairing of handle and owning wrapper.
   */
  public final static native void DataStream_m_StreamType_set(long jarg1, DataStream jarg1_, int jarg2);
  public final static native void DataStream_m_StreamID_set(long jarg1, DataStream jarg1_, long jarg2);
  public final static native void DataStream_m_RequiredFeatures_set(long jarg1, DataStream jarg1_, long jarg2);
  public final static native void delete_DataStream(long jarg1);
}
