package com.ixnevan.sdk.screensharing.internal;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * One image of the given size in its own overlay window that takes no touches, e.g. the ping where
 * a remote touch lands or the supporter's marker.
 */
public class ImageFloatingWidget extends OverlayWidget2
{
  public ImageFloatingWidget(Context context, int drawableResId, int width, int height)
  {
    super(context, createImage(context, drawableResId, width, height), false);
  }

  private static ImageView createImage(Context context, int drawableResId, int width, int height)
  {
    ImageView image = new ImageView(context);
    image.setImageResource(drawableResId);
    image.setLayoutParams(new LinearLayout.LayoutParams(width, height));
    return image;
  }
}
