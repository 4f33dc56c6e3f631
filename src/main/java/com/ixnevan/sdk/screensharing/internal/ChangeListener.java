/*
 * Callback pair that is given the command sink involved when a session begins and when it ends.
 */
package com.ixnevan.sdk.screensharing.internal;

public interface ChangeListener {
  void onSessionStart(CommandSink aSink);
  void onSessionEnd(CommandSink aSink);
}
