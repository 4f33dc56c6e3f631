/*
 * Lists the outcomes a module's access attempt can end in, each tied to a fixed integer code that
 * getValue returns.
 */
package com.ixnevan.sdk.screensharing.internal;

public enum AccessResult {
  Unknown (0),
  DeniedByUser (1),
  ScreenGrabbingFailed(2),
  DeniedByAccessControl(3);

  private final int value;

  AccessResult(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }
}
