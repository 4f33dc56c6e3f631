/*
 * A contract for a registry of per-type data streams. It creates a stream with a message listener,
 * looks streams up, checks whether one is active, lists them and clears them.
 */
package com.ixnevan.sdk.screensharing.internal;

import java.util.ArrayList;

public abstract interface StreamProvider
{
  /**
   * Creates the stream for the given system info type and wires its messages to the listener.
   */
  public abstract ObserverBase createStream(SystemInfoType paramSystemInfoType, MessageListener paramMessageListener);
  
  public abstract ArrayList<FeatureCode> getStreams();
  
  public abstract ObserverBase getStream(SystemInfoType paramSystemInfoType);
  
  public abstract boolean isStreamActive(SystemInfoType paramSystemInfoType);
  
  public abstract void clearStreams();
}
