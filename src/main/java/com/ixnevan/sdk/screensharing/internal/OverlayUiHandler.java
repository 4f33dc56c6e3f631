package com.ixnevan.sdk.screensharing.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import com.ixnevan.corelib.logging.Logging;

/**
 * Bound to the main looper, because views can only be added to and removed from the window manager
 * on the UI thread. Message 0 shows the overlay, 1 hides it.
 */
class OverlayUiHandler
  extends Handler
{
  private BorderView overlayView;
  
  public OverlayUiHandler()
  {
    super(Looper.getMainLooper());
  }
  
  @Override
  public void handleMessage(Message msg)
  {
    Context context = ContextHelper.getContext();
    switch (msg.what)
    {
    case 0: 
      enableOverlay(context);
      
      break;
    case 1: 
      disableOverlay(context);
    }
  }
  
  private void enableOverlay(Context context)
  {
    // Any existing overlay is removed first, so repeated enable messages never stack two views.
    disableOverlay(context);
    
    WindowManager wm = (WindowManager)context.getSystemService("window");
    if (wm == null) {
      Logging.error("OverlayUiHandler", "cannot enable overlay: wm is null");
    } else {
      // 2006 is TYPE_SYSTEM_OVERLAY and -3 is PixelFormat.TRANSLUCENT; the flags value is passed
      // as is.
      WindowManager.LayoutParams params = new WindowManager.LayoutParams(2006, 263200, -3);
      
      BorderView ov = new BorderView(context);
      ov.setPadding(0, 0, 0, 0);
      wm.addView(ov, params);
      this.overlayView = ov;
      Logging.info("OverlayUiHandler", "enabled overlay");
    }
  }
  
  private void disableOverlay(Context context)
  {
    WindowManager wm = (WindowManager)context.getSystemService("window");
    if (wm == null) {
      Logging.error("OverlayUiHandler", "cannot disable overlay: wm is null");
    } else {
      BorderView ov = this.overlayView;
      // The field is cleared before removal, so a second disable does nothing.
      this.overlayView = null;
      if (ov != null)
      {
        wm.removeView(ov);
        Logging.info("OverlayUiHandler", "disabled overlay");
      }
    }
  }
}
