package com.ixnevan.teamviewerlib.swig;

import com.ixnevan.sdk.screensharing.internal.Participant;

/**
 * Native entry points for the participant identifier. Methods pairing a long with a wrapper object
 * expect the pointer held by that same wrapper.
 */
public class ParticipantIdentifierSWIGJNI {
  public final static native long ParticipantIdentifier_ParticipantID_UNKNOWN_get();
  /**
   * Native overloads need distinct names, so the three constructors carry SWIG suffixes; each
   * returns a native pointer for the calls below.
   */
  public final static native long new_ParticipantIdentifier__SWIG_0(int jarg1, int jarg2);
  public final static native long new_ParticipantIdentifier__SWIG_1(long jarg1);
  public final static native long new_ParticipantIdentifier__SWIG_2();
  /**
   * Takes a pointer from one of the new_ calls; afterwards that pointer must not be passed to any
   * call here.
   */
  public final static native void delete_ParticipantIdentifier(long jarg1);
  public final static native int ParticipantIdentifier_getDynGateID(long jarg1, Participant jarg1_);
  public final static native int ParticipantIdentifier_getSessionID(long jarg1, Participant jarg1_);
  public final static native long ParticipantIdentifier_Value_get(long jarg1, Participant jarg1_);
}
