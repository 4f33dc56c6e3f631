/*
 * A Java handle over a native stream description, in the usual SWIG proxy form. The object holds a
 * raw native pointer and a flag that says whether Java owns the memory. Setters write the stream
 * id, type and required-feature bits straight into the native struct. delete, or finalization,
 * frees owned memory once.
 */
package com.ixnevan.sdk.screensharing.internal;

import com.ixnevan.teamviewerlib.swig.MeetingCommand_ComplexSWIGJNI;

public class DataStream
{
  /**
   * When true, delete must free the native object; it is cleared before the free so a second call
   * cannot free it again.
   */
  protected boolean swigCMemOwn;
  /**
   * Native address of the struct; zero once the object has been deleted.
   */
  private long swigCPtr;
  
  protected DataStream(long paramLong, boolean paramBoolean)
  {
    this.swigCMemOwn = paramBoolean;
    this.swigCPtr = paramLong;
  }
  
  protected static long getCPtr(DataStream paramJDataStream)
  {
    // A null handle maps to a zero pointer for native calls.
    if (paramJDataStream == null) {
      return 0L;
    }
    return paramJDataStream.swigCPtr;
  }
  
  @Override
  protected void finalize()
  {
    delete();
  }
  
  /**
   * Synchronized and idempotent: the first call frees the memory if Java owns it and zeroes the
   * pointer, so later calls, including the one from finalize, do nothing.
   */
  public synchronized void delete()
  {
    if (this.swigCPtr != 0L)
    {
      if (this.swigCMemOwn)
      {
        this.swigCMemOwn = false;
        MeetingCommand_ComplexSWIGJNI.delete_DataStream(this.swigCPtr);
      }
      this.swigCPtr = 0L;
    }
  }
  
  public DataStream()
  {
    // Allocates a new native struct and takes ownership of it, so delete will free it.
    this(MeetingCommand_ComplexSWIGJNI.new_DataStream(), true);
  }
  
  public void setStreamId(long paramLong) {
    MeetingCommand_ComplexSWIGJNI.DataStream_m_StreamID_set(this.swigCPtr, this, paramLong);
  }
  
  public void setStreamType(int paramInt) {
    MeetingCommand_ComplexSWIGJNI.DataStream_m_StreamType_set(this.swigCPtr, this, paramInt);
  }
  
  public void setRequiredFeatures(long paramLong) {
    MeetingCommand_ComplexSWIGJNI.DataStream_m_RequiredFeatures_set(this.swigCPtr, this, paramLong);
  }
}
