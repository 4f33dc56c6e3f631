/*
 * An abstract draggable overlay widget that hands drag events to the shared DragManager and to
 * WidgetManager. On drag start it stops its timer and tells WidgetManager to resume moving
 * widgets. Moves go to DragManager. On drag end or cancel, DragManager gets the final event,
 * moving stops, and a timer runs the task from onStop every 16 ms.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.Timer;

public abstract class OverlayWidget extends OverlayWidget2
  implements ScreenOverlayListener
{
  private CancelableTimerTask task;
  private Timer timer;
  private DragManager touchHandler = DragManager.getInstance();

  public OverlayWidget(Context paramContext, int paramInt)
  {
    super(paramContext, paramInt, true);
  }

  protected boolean consumeTouchDown(MotionEvent paramMotionEvent)
  {
    // This always returns true, so super.onDragStart runs only when a subclass overrides this
    // method to return false.
    WidgetManager.getInstance().resumeMovingWidgets(this);
    disallowShow();
    return true;
  }

  protected boolean consumeTouchMove(MotionEvent paramMotionEvent)
  {
    return this.touchHandler.handleTouchEvent(this, paramMotionEvent);
  }

  protected boolean consumeTouchUp(MotionEvent paramMotionEvent)
  {
    boolean bool = this.touchHandler.handleTouchEvent(this, paramMotionEvent);
    WidgetManager.getInstance().stopMovingWidgets(this);
    return bool;
  }

  @Override
  public void destroy()
    throws WindowManager.BadTokenException
  {
    super.destroy();
    // The timer is stopped after the base teardown, and its references are then dropped.
    stopTimer();
    this.task = null;
    this.timer = null;
  }

  protected CancelableTimerTask onStop()
  {
    return new ViewDismissTask(this);
  }

  @Override
  protected boolean onDragCancel(MotionEvent paramMotionEvent)
  {
    // The base handler runs only when DragManager does not consume the up event; the timer
    // restarts in either case.
    boolean bool = !consumeTouchUp(paramMotionEvent) ? super.onDragCancel(paramMotionEvent) : true;
    startTimer();
    return bool;
  }

  @Override
  protected boolean onDragEnd(MotionEvent paramMotionEvent)
  {
    boolean bool = !consumeTouchUp(paramMotionEvent) ? super.onDragEnd(paramMotionEvent) : true;
    startTimer();
    return bool;
  }

  @Override
  protected boolean onDragMove(MotionEvent paramMotionEvent)
  {
    return !consumeTouchMove(paramMotionEvent) ? super.onDragMove(paramMotionEvent) : true;
  }

  @Override
  protected boolean onDragStart(MotionEvent paramMotionEvent)
  {
    // The timer is stopped before a new drag is handled, so its task does not run while the widget
    // is being dragged.
    stopTimer();
    return !consumeTouchDown(paramMotionEvent) ? super.onDragStart(paramMotionEvent) : true;
  }

  protected void startTimer()
  {
    // Subclasses can override onStop to supply a different repeating task.
    this.task = onStop();
    this.timer = new Timer();
    // runs the task roughly once per frame
    this.timer.schedule(this.task, 0L, 16L);
  }

  protected void stopTimer()
  {
    if (this.task != null)
      this.task.execute();
    if (this.timer != null)
      this.timer.cancel();
  }

  @Override
  public void getBounds(Rect paramRect)
  {
    getScreenBounds(paramRect);
  }
}
