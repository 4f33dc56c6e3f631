/*
 * Lets a dragged overlay report its screen area by filling a caller-supplied Rect.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.graphics.Rect;

public interface ScreenOverlayListener {

  void getBounds(Rect bounds);
}
