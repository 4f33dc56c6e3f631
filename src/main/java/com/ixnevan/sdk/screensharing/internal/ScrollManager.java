/*
 * Fakes a vertical scroll by feeding a ScreenListener a short touch sequence: a position call, two
 * move steps and an up. Requests are queued on one background thread, so gestures never overlap,
 * and each is followed by a 100 ms pause. The step size is fixed in the constructor from the
 * display's vertical DPI.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.ixnevan.corelib.logging.Logging;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ScrollManager
{

  public enum ScrollDirection
  {
    ScrollUp, ScrollDown
  }

  /**
   * Pixels per move step, computed as ydpi * 30 / DENSITY_DEFAULT (160). For example, ydpi 320
   * gives 60, so a gesture travels 120 pixels; with no display it stays 30.
   */
  private final int scrollDistance;

  /**
   * A single worker thread runs the scroll jobs one at a time, in the order they were submitted.
   */
  private final Executor executor = Executors.newSingleThreadExecutor(new ThreadFactory()
  {
    @Override
    public Thread newThread(Runnable r)
    {
      return new Thread(r, "ScrollManager");
    }
  });

  static class ScrollWorker implements Runnable
  {
    private final ScreenListener callback;
    private final ScreenParams scrollRequest;
    private final int distance;

    private ScrollWorker(ScreenListener callback, ScreenParams scrollRequest, int distance)
    {
      this.callback = callback;
      this.scrollRequest = scrollRequest;
      this.distance = distance;
    }

    @Override
    public void run()
    {
      // A null callback or request does nothing, and no pause follows.
      if (callback != null && scrollRequest != null)
      {
        switch (scrollRequest.getDirection())
        {
          case ScrollUp:
            // The request's getDpi value is passed as the pointer id, and its width and height are
            // passed as the start x and y.
            performScrollUp(scrollRequest.getDpi(), scrollRequest.getWidth(), scrollRequest.getHeight(), callback);
            break;
          case ScrollDown:
            performScrollDown(scrollRequest.getDpi(), scrollRequest.getWidth(), scrollRequest.getHeight(), callback);
            break;
        }

        try
        {
          // The pause holds the only worker thread, so the next queued scroll starts at least 100
          // ms after this one ends.
          Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
          Logging.error("ScrollManager", "Sleeping in scroll worker thread failed");
        }
      }

    }

    /**
     * Scrolling down moves the pointer up the screen. For example, y 800 with distance 60 gives
     * moves to 740 (30) and 680 (60), then an up at 680 (70).
     */
    private void performScrollDown(int pointerId, int x, int y, ScreenListener callback)
    {
      callback.onPosition(pointerId, x, y);
      for (int i = 1; i <= 2; i++)
      {
        callback.onTouchAt(pointerId, TouchAction.Move, x, y - i * distance, i * 30);
      }
      callback.onTouchAt(pointerId, TouchAction.Up, x, y - 2 * distance, 70);
    }

    /**
     * The mirror of performScrollDown: y grows by one distance per step, with the same 30, 60, 70
     * timing values.
     */
    private void performScrollUp(int pointerId, int x, int y, ScreenListener callback)
    {
      callback.onPosition(pointerId, x, y);
      for (int i = 1; i <= 2; i++)
      {
        callback.onTouchAt(pointerId, TouchAction.Move, x, y + i * distance, i * 30);
      }
      callback.onTouchAt(pointerId, TouchAction.Up, x, y + 2 * distance, 70);
    }

  }

  public ScrollManager(Context context)
  {
    // determine the DPI of the screen
    float dpiy = DisplayMetrics.DENSITY_DEFAULT;
    // Starts from DENSITY_DEFAULT, so a missing window manager or display gives a 30-pixel step.
    DisplayMetrics dm = new DisplayMetrics();

    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    if (windowManager != null)
    {
      Display display = windowManager.getDefaultDisplay();
      if (display != null)
      {
        display.getMetrics(dm);
        dpiy = dm.ydpi;
      }
    }
    dpiy *= 30.0f;
    dpiy /= DisplayMetrics.DENSITY_DEFAULT;
    scrollDistance = (int) dpiy;
  }

  public void scroll(ScreenParams scrollRequest, ScreenListener callback)
  {
    // Returns at once; the gesture runs later on the executor thread, using the step size fixed at
    // construction.
    executor.execute(new ScrollWorker(callback, scrollRequest, scrollDistance));
  }

}
