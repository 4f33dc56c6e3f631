/*
 * Kinds of session event, used as the optional icon on module info messages.
 */
package com.ixnevan.sdk.screensharing.internal;

public enum SessionEvent implements EnumValue.EnumValueType {
  Nudge, ScreenshotRequested, FileReceived, Connected;
}
