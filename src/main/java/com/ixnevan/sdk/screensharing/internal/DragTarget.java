package com.ixnevan.sdk.screensharing.internal;

import android.graphics.Rect;

public interface DragTarget {

  /** Determines if this target accepts a dragged View at once. */
  boolean accepts(ScreenOverlayListener draggedView);

  void getBounds(Rect bounds);

  /** Notifies this target about a drop event. */
  void onDrop(ScreenOverlayListener draggedView);

  /** Notifies this target that a drag entered it. */
  void onDragEnter(ScreenOverlayListener draggedView);

  /** Notifies this target that a drag left it. */
  void onDragLeave(ScreenOverlayListener draggedView);
}
