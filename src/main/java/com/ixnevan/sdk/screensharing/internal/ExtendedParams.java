/*
 * Connection info that is valid only with nonzero flags on top of the base class checks.
 */
package com.ixnevan.sdk.screensharing.internal;

public class ExtendedParams extends ConnectionInfo {

  public SessionParams params;
  public int flags;

  @Override
  public boolean isValid() {
    // The check short-circuits, so the base isValid runs only when flags is nonzero.
    return flags != 0 && super.isValid();
  }

  protected ExtendedParams() {
    super(null, null);
  }
}
