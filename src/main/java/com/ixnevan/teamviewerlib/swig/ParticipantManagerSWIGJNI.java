/*
 * Declares JNI entry points for a native participant manager and its base class, and for a vector
 * of participant identifiers. Native objects travel as long addresses. Instance calls take that
 * address plus its Java proxy, following SWIG's usual pairing. Methods of the base class are
 * reached through the address that the upcast returns, not the derived one. Identifier lists come
 * back as vector addresses, read through size and get and released with delete.
 */
package com.ixnevan.teamviewerlib.swig;

import com.ixnevan.sdk.screensharing.internal.Participant;
import com.ixnevan.sdk.screensharing.internal.ParticipantIdentifierVector;
import com.ixnevan.sdk.screensharing.internal.ParticipantManagerBaseRef;
import com.ixnevan.sdk.screensharing.internal.ParticipantManagerRef;
import com.ixnevan.sdk.screensharing.internal.DataStream;

public class ParticipantManagerSWIGJNI {
  /**
   * This is a static constant, so it takes no object address.
   */
  public final static native long CParticipantManagerBase_MAX_MEETING_NAME_LEN_get();
  public final static native void delete_CParticipantManagerBase(long jarg1);
  public final static native void CParticipantManagerBase_SetMyParticipantIdentifier(long jarg1, ParticipantManagerBaseRef jarg1_, long jarg2, Participant jarg3);
  public final static native long CParticipantManagerBase_GetMyParticipantIdentifier(long jarg1, ParticipantManagerBaseRef jarg1_);
  public final static native long CParticipantManagerBase_GetParticipantIDs(long jarg1, ParticipantManagerBaseRef jarg1_);
  public final static native void CParticipantManagerBase_SubscribeStreamIfSupported(long jarg1, ParticipantManagerBaseRef jarg1_, long jarg2, DataStream jarg3);
  /**
   * Turns a derived-manager address into its base-class address, which base-class calls need.
   */
  public final static native long CParticipantManager_SWIGUpcast(long jarg1);
  public final static native void delete_CParticipantManager(long jarg1);
  public final static native void CParticipantManager_StartFullSynchronisation(long jarg1, ParticipantManagerRef jarg1_, int jarg2);
  public final static native void CParticipantManager_SetSessionConnectionParam(long jarg1, ParticipantManagerRef jarg1_, long jarg2);
  /**
   * The three trailing arguments are a raw address, another address and its Participant proxy.
   */
  public final static native boolean CParticipantManager_RegisterNewStreamWithoutCallback(long jarg1, ParticipantManagerRef jarg1_, int jarg2, int jarg3, boolean jarg4, int jarg5, boolean jarg6, boolean jarg7, long jarg8, long jarg9, Participant jarg10);
  public final static native long CParticipantManager_GetOutgoingStreamID(long jarg1, ParticipantManagerRef jarg1_, int jarg2);
  public final static native long CParticipantManager_GetPIDOfUniquePartner(long jarg1, ParticipantManagerRef jarg1_);
  /**
   * The address returned here is what the manager delete call later frees.
   */
  public final static native long new_CParticipantManager();
  public final static native long new_TParticipantIdentifierVector__SWIG_0();
  public final static native void delete_TParticipantIdentifierVector(long jarg1);
  public final static native long TParticipantIdentifierVector_size(long jarg1, ParticipantIdentifierVector jarg1_);
  /**
   * Reads one element by int index and returns it as a long.
   */
  public final static native long TParticipantIdentifierVector_get(long jarg1, ParticipantIdentifierVector jarg1_, int jarg2);
}
