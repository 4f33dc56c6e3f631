/*
 * Checked exception for screen sharing failures, optionally with a detail message.
 */
package com.ixnevan.sdk.screensharing.internal;

public class ScreenSharingException extends Exception {
  public ScreenSharingException() {
  }

  public ScreenSharingException(String detailMessage) {
    super(detailMessage);
  }
}
