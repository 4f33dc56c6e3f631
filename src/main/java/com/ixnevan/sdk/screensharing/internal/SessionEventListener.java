package com.ixnevan.sdk.screensharing.internal;

/**
 * Receives session events from the SDK together with the session's details and a payload.
 */
public interface SessionEventListener
{
  /**
   * Session event callback method.
   *
   * @param observerId Internal observer id.
   * @param type Type of the monitored data.
   * @param data Payload (@see TypedValue)
   */
  void onMonitorData(int observerId, SystemInfoType type, TypedValue data);
}
