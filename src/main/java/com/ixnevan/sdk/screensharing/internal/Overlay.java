package com.ixnevan.sdk.screensharing.internal;

/**
 * Can be attached and detached to a {@link BaseContentWidget}.
 */
public interface Overlay {

  /**
   * Called when this overlay is attached to the specified host.
   *
   * @param host to attach to
   */
  void attach(BaseContentWidget host);

  /**
   * Called when this overlay is detached from the specified host.
   *
   * @param host to detach from
   */
  void detach(BaseContentWidget host);
}
