package com.ixnevan.sdk.screensharing.internal;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.ixnevan.corelib.logging.Logging;

import java.util.ArrayList;
import java.util.List;

public class DragManager {

  private static DragManager instance;

  private final List<DragTarget> dragSources = new ArrayList<>();
  private final List<DragTarget> activeTargets = new ArrayList<>();

  private final Rect targetBounds = new Rect();
  private final Rect dragBounds = new Rect();

  private volatile boolean dropEnabled = true;

  private DragManager() {}

  public static DragManager getInstance() {
    if (instance == null) {
      instance = new DragManager();
    }

    return instance;
  }

  public void addDragSource(DragTarget dragSource) {
    // Registering twice only logs, so a target is never notified twice per move.
    if (dragSources.contains(dragSource)) {
      Logging.error("DragManager", "addDragSource: dragsource already set");
    } else {
      dragSources.add(dragSource);
    }
  }

  public void removeDragSource(DragTarget dragSource) {
    if (!dragSources.remove(dragSource)) {
      Logging.error("DragManager", "removeDragTarget: target not found: " + dragSource);
    }
  }

  public boolean handleTouchEvent(ScreenOverlayListener draggedView, MotionEvent event) {
    boolean handled = false;
    switch (event.getActionMasked()) {
        // drop
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        // Only the first accepting active target receives the drop; the list is cleared even when
        // drops are disabled, so no drag state survives the gesture.
        if (dropEnabled) {
          for (DragTarget target : activeTargets) {
            if (target.accepts(draggedView)) {
              target.onDrop(draggedView);
              handled = true;
              break;
            } else {
              Logging.warning("DragManager", "target doesn't accept drop anymore: " + target);
            }
          }
        }

        activeTargets.clear();
        break;
        // dragEnter/dragLeave
      case MotionEvent.ACTION_MOVE:
        // update drag bounds
        draggedView.getBounds(dragBounds);
        // check drop target bounds
        for (DragTarget target : dragSources) {
          // do not notify if target does not listen for drags anymore
          if (!target.accepts(draggedView)) {
            continue;
          }

          target.getBounds(targetBounds);
          // Rect.intersect overwrites targetBounds with the overlap, which is harmless because it
          // is refilled before every test.
          if (targetBounds.intersect(dragBounds)) {

            // if drag enters the target
            if (!activeTargets.contains(target)) {
              target.onDragEnter(draggedView);
              activeTargets.add(target);
              handled = true;
            }
          }
        }

        // At most one target leaves per move event; the break also avoids modifying the list while
        // iterating it.
        for (DragTarget target : activeTargets) {
          target.getBounds(targetBounds);
          // if drag leaves the target
          if (!targetBounds.intersect(dragBounds)) {
            target.onDragLeave(draggedView);
            activeTargets.remove(target);
            handled = true;
            break;
          }
        }
    }

    return handled;
  }

  public void disableDrop() {
    dropEnabled = false;
  }

  public void enableDrop() {
    dropEnabled = true;
  }
}
