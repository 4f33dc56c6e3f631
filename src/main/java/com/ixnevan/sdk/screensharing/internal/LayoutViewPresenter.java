/*
 * Overlay that puts the host's current element into the host's content layout and shows the host
 * on screen. The element and layout are read on the calling thread, but the view changes run on
 * the main executor. If the parent widget has no screen bounds yet, the visibility update is
 * deferred to the widget's own queue. Otherwise the position is computed into a reused Point and
 * the host is added to the window.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

public class LayoutViewPresenter implements Overlay {

  /**
   * Output buffer for calculatePosition, reused on every attach and written only inside the
   * main-thread runnable.
   */
  private final Point lastPosition = new Point();

  @Override
  public void attach(final BaseContentWidget host) {
    final View element = host.getElementManager().getCurrentElement();
    final LinearLayout layout = host.getContentLayout();

    ExecutorType.MAIN.execute(new Runnable() {
      public void run() {
        // With no current element the host is hidden and the layout is left untouched.
        if (null == element) {
          host.hide();
          return;
        }

        // Old content is removed and the host hidden first, so the new element replaces the
        // previous one in the LinearLayout instead of appearing beside it.
        if (0 != layout.getChildCount()) {
          layout.removeAllViews();
          host.hide();
        }

        layout.addView(element);
        OverlayWidget2 widget = host.getParentWidget();

        // Without a parent widget the element is added to the layout but the host is never placed
        // in a window.
        if (null != widget) {
          Rect bounds = new Rect();
          widget.getScreenBounds(bounds);

          if (bounds.left == bounds.right) {
            // widget has empty screen bounds, update later on the widget's queue
            widget.post(new Runnable() {
              public void run() {
                host.updateVisibility();
              }
            });
          } else {
            host.calculatePosition(lastPosition);
            host.addToWindow(lastPosition.x, lastPosition.y);
          }
        }
      }
    });
  }

  @Override
  public void detach(BaseContentWidget host) {
    host.hide();
  }
}
