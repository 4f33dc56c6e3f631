/*
 * Defines the numeric meeting error codes 0 through 9 and keeps a list of all constants in
 * declaration order.
 */
package com.ixnevan.sdk.screensharing.internal;

import java.util.ArrayList;
import java.util.List;

public class MeetingErrors
{
  public static enum ErrorCode {
    MeetingError_None(0),
    MeetingError_CreateCacheFileFailed(1),
    MeetingError_InvalidStream(2),
    MeetingError_SubscriberNotFound(3),
    MeetingError_ParticipantNotFound(4),
    MeetingError_DuplicateStream(5),
    MeetingError_IllegalPrivateStreamSubscription(6), 
    MeetingError_AlreadySubscribed(7), 
    MeetingError_DuplicateParticipant(8), 
    MeetingError_PrivateStreamInvalidTarget(9);
    
    final int code;
    static final List<ErrorCode> ALL_VALUES = new ArrayList<ErrorCode>(values().length + 1);
    
    private ErrorCode(int code) {
      // The cast to byte truncates codes to -128..127; the codes defined here all fit.
      this.code = (byte)code;
    }
    
    public final int getCode() {
      return this.code;
    }

    /**
     * Runs after the constants exist, copying values() into ALL_VALUES; the capacity of length
     * plus one is only a sizing hint.
     */
    static
    {
      for (ErrorCode errorCode : values()) {
        ALL_VALUES.add(errorCode);
      }
    }
  }
}
