package com.ixnevan.sdk.screensharing.internal;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.ixnevan.sdk.screensharing.R;

public class WebsiteUrlWidget extends OverlayWidget2 implements ScreenSharingListener
{
  private int offsetY = 0;
  
  public WebsiteUrlWidget(Context context)
  {
    super(context, R.layout.tv_widget_website_url, false);
    
    this.offsetY = getResources().getDimensionPixelSize(R.dimen.tv_widget_teamviewer_offset_y);
  }
  
  @Override
  public void show()
  {
    Point center = computeCenteredPosition();
    super.addToWindow(center.x, center.y);
  }
  
  /**
   * Centers horizontally using the measured width, so the view must have been measured or x is
   * computed from width 0. Vertical position is the fixed offset dimension.
   */
  private final Point computeCenteredPosition()
  {
    DisplayMetrics metrics = getResources().getDisplayMetrics();
    int w = metrics.widthPixels;
    int width = getMeasuredWidth();
    int x = (w - width) / 2;
    int y = this.offsetY;
    return new Point(x, y);
  }
  
  /**
   * 8 is View.GONE: hidden while sharing runs.
   */
  @Override
  public void onStart()
  {
    setVisibility(8);
  }
  
  @Override
  public void onStop()
  {
    // Recentred on stop because the screen width may have changed during the session; 0 is
    // View.VISIBLE.
    Point center = computeCenteredPosition();
    if (center != null)
    {
      moveTo(center.x, center.y);
      setVisibility(0);
    }
  }
}
