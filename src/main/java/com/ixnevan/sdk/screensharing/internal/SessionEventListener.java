package com.ixnevan.sdk.screensharing.internal;

/**
 * Receives session events from the SDK together with the session's details and a payload.
 */
public interface SessionEventListener
{
  /**
   * Session event callback method.
   *
   * @param sessionId Internal session id.
   * @param sessionInfo Information about the current session.
   * @param sessionEventArgs Payload (@see EventPayload)
   */
  void onSessionEvent(int sessionId, SessionDetails sessionInfo, EventPayload sessionEventArgs);
}
