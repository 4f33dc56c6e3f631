/*
 * Shows a LinearLayout as a floating system-alert window through the WindowManager, with its
 * content either inflated from a layout resource or supplied as a ready-made view. Every add, move
 * and remove is posted to ExecutorType.MAIN, and the added and attached flags stop a window from
 * being added or removed twice. The position field is updated on the calling thread as soon as
 * addToWindow or moveTo is called, before the queued window work has run. Touch events record a
 * grab offset and go to overridable drag hooks. An optional BaseContentWidget controller receives
 * tracked views and permission to show.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ixnevan.corelib.logging.Logging;

public class OverlayWidget2 extends LinearLayout
{

  /**
   * Set by both constructors and nulled by destroy; after that, addToWindow and moveTo only store
   * the position and onStop only logs an error.
   */
  private WindowManager windowManager;
  /**
   * Chosen once by applyWindowFlags in the constructor and used as the flags of every window that
   * addToWindow creates.
   */
  protected int windowFlags;

  /**
   * Offset from the window's stored position to the raw touch point at ACTION_DOWN. For example, a
   * raw touch at 300,500 with position 100,400 gives 200,100. It is reset to 0,0 on ACTION_UP so
   * the drag hooks can keep the grab point under the finger.
   */
  protected final Point touchOffset = new Point();
  protected final Point position = new Point();

  /**
   * Insets default to zero and only shrink the rectangle that getScreenBounds reports; the view's
   * own layout is unchanged.
   */
  protected int leftInset = 0;
  protected int topInset = 0;
  protected int rightInset = 0;
  protected int bottomInset = 0;

  private BaseContentWidget controller;

  /**
   * added is read and written only inside runnables on the main executor. attached follows the
   * view's attach and detach callbacks, so addView is skipped while the view is still in a window.
   */
  private boolean added = false;
  private boolean attached = false;

  /**
   * Inflates the layout with this LinearLayout as its root, so the resource's views become this
   * widget's children.
   */
  public OverlayWidget2(Context context, int layoutResourceId, boolean onlyTouchable)
  {
    super(context);

    LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    li.inflate(layoutResourceId, this);

    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    applyWindowFlags(onlyTouchable);
  }

  /**
   * Wraps an existing view as this layout's child instead of inflating a resource.
   */
  public OverlayWidget2(Context context, View view, boolean onlyTouchable)
  {
    super(context);

    addView(view);

    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

    applyWindowFlags(onlyTouchable);
  }

  /**
   * With onlyTouchable, the window takes touches on itself, lets touches outside it pass to
   * windows behind (NOT_TOUCH_MODAL) and receives ACTION_OUTSIDE for them. Without it, the window
   * takes no touches at all. Neither setting takes key focus.
   */
  protected void applyWindowFlags(boolean onlyTouchable)
  {
    if (onlyTouchable)
    {
      this.windowFlags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                         | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                         | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
    }
    else
    {
      this.windowFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                         | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
    }
  }

  public final void getScreenBounds(Rect bounds)
  {
    int[] loc = new int[2];
    this.getLocationOnScreen(loc);

    // Example: screen location 50,80, size 200x100 and all insets 10 give left 60, top 90, right
    // 240 and bottom 170.
    bounds.left = loc[0] + leftInset;
    bounds.top = loc[1] + topInset;
    bounds.right = loc[0] + this.getWidth() - rightInset;
    bounds.bottom = loc[1] + this.getHeight() - bottomInset;
  }

  public int getLeftInset()
  {
    return leftInset;
  }

  public int getTopInset()
  {
    return topInset;
  }

  public int getRightInset()
  {
    return rightInset;
  }

  public int getBottomInset()
  {
    return bottomInset;
  }

  public final Point getPosition()
  {
    // Returns a copy, so callers cannot move the stored position without going through moveTo or
    // addToWindow.
    return new Point(position);
  }

  public void show() throws WindowManager.BadTokenException
  {
    // Re-adds the window at the last stored position, which is 0,0 if no position was ever set.
    addToWindow(position.x, position.y);
  }

  private void onStop()
  {
    // The manager is captured into a local so the queued removal still works after destroy has
    // nulled the field. added is cleared before removeView, so a second queued removal only logs a
    // warning.
    final WindowManager manager = windowManager;

    if (manager != null)
    {
      ExecutorType.MAIN.execute(new Runnable()
      {
        @Override
        public void run()
        {

          if (added)
          {
            added = false;
            manager.removeView(OverlayWidget2.this);
          }
          else
          {
            Logging.warning("TVWidget", "widget already removed");
          }

        }
      });
    }
    else
    {
      Logging.error("TVWidget", "Tried to remove, but WindowManager is null.");
    }
  }

  public void hide()
  {
    // Unlike destroy, this keeps the controller and window manager, so show can add the window
    // again later.
    onStop();
    disallowShow();
  }

  public void addToWindow(int posx, int posy) throws WindowManager.BadTokenException
  {
    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                                                                             WindowManager.LayoutParams.WRAP_CONTENT,
                                                                             WindowManager.LayoutParams.WRAP_CONTENT,
                                                                             WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                                                             windowFlags,
                                                                             PixelFormat.TRANSPARENT);

    // LEFT|TOP gravity makes x and y offsets from the screen's top-left corner.
    params.gravity = Gravity.LEFT | Gravity.TOP;
    params.x = posx;
    params.y = posy;

    final WindowManager manager = windowManager;

    if (manager != null)
    {
      ExecutorType.MAIN.execute(new Runnable()
      {
        @Override
        public void run()
        {

          // Both checks run on the main thread when the runnable executes, not when addToWindow is
          // called, so two quick calls add the window only once.
          if (!added && !attached)
          {
            manager.addView(OverlayWidget2.this, params);
            added = true;
          }
          else
          {
            Logging.warning("TVWidget", "widget already added");
          }
        }
      });
    }

    // Stored even when the manager is null and nothing gets added.
    this.position.set(posx, posy);
  }

  public void moveTo(int x, int y)
  {
    // The cast relies on the view already holding the WindowManager.LayoutParams given to addView
    // by addToWindow. That params object is changed in place before the update is queued.
    final WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
    params.x = x;
    params.y = y;
    final WindowManager manager = windowManager;
    if (manager != null)
    {
      ExecutorType.MAIN.execute(new Runnable()
      {
        @Override
        public void run()
        {
          // If the window is not added, the new coordinates stay in params and position and take
          // effect on the next show.
          if (added)
          {
            manager.updateViewLayout(OverlayWidget2.this, params);
          }
        }
      });
    }
    this.position.set(x, y);
  }

  public void destroy() throws WindowManager.BadTokenException
  {
    // Removal is queued first with the captured manager, so nulling windowManager right after does
    // not stop it.
    onStop();
    releaseController();
    windowManager = null;
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event)
  {
    // Each of the four handled actions gives its hook a chance to consume the event. Any other
    // action, and any event a hook returns false for, falls through to LinearLayout handling.
    switch (event.getActionMasked())
    {
      case (MotionEvent.ACTION_DOWN):
        touchOffset.x = (((int) event.getRawX()) - this.position.x);
        touchOffset.y = (((int) event.getRawY()) - this.position.y);

        if (onDragStart(event))
        {
          return true;
        }
        break;

      case (MotionEvent.ACTION_MOVE):
        if (onDragMove(event))
        {
          return true;
        }
        break;

      case (MotionEvent.ACTION_UP):
        touchOffset.x = 0;
        touchOffset.y = 0;

        if (onDragEnd(event))
        {
          return true;
        }
        break;

      case (MotionEvent.ACTION_CANCEL):
        if (onDragCancel(event))
        {
          return true;
        }
        break;
    }
    return super.onTouchEvent(event);
  }

  /**
   * The four drag hooks return false by default, so touches reach LinearLayout until a subclass
   * overrides them.
   */
  protected boolean onDragStart(MotionEvent event)
  {
    return false;
  }

  protected boolean onDragMove(MotionEvent event)
  {
    return false;
  }

  protected boolean onDragEnd(MotionEvent event)
  {
    return false;
  }

  protected boolean onDragCancel(MotionEvent event)
  {
    return false;
  }

  /**
   * Forwards to the controller's onElementTouched, and does nothing while no controller is set.
   */
  public void addTrackedView(View view)
  {
    if (this.controller != null)
      this.controller.onElementTouched(view);
  }

  public void removeTrackedView(View view)
  {
    if (this.controller != null)
      this.controller.removeElement(view);
  }

  public void allowShow()
  {
    if (this.controller != null)
      this.controller.setCanShow(true);
  }

  public void disallowShow()
  {
    if (this.controller != null)
      this.controller.setCanShow(false);
  }

  public void setController(BaseContentWidget controller)
  {
    // The controller must not be null because it is dereferenced at once. An earlier controller is
    // replaced, not destroyed.
    this.controller = controller;
    this.controller.setParentWidget(this);
  }

  public void releaseController()
  {
    BaseContentWidget controller = this.controller;

    // The field is cleared before controller.destroy runs, so any call back into this widget's
    // forwarding methods during destroy does nothing.
    this.controller = null;

    if (controller != null)
      controller.destroy();
  }

  public int getScreenWidth()
  {
    // Size comes from the resources' display metrics, in pixels.
    return this.getResources().getDisplayMetrics().widthPixels;
  }

  public int getScreenHeight()
  {
    return this.getResources().getDisplayMetrics().heightPixels;
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    this.attached = true;
  }

  @Override
  protected void onDetachedFromWindow()
  {
    // Cleared before the superclass handles detaching, so a queued addToWindow runnable may add
    // the view again once this has run.
    this.attached = false;
    super.onDetachedFromWindow();
  }

}
