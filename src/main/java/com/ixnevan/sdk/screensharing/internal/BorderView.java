/*
 * Draws a two-pixel frame just inside the view's edges, with a slightly different near-black shade
 * for the left, top, right and bottom sides; onLayout records the bounds that onDraw uses.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

class BorderView extends View
{
  private final Paint color4Paint;
  private final Paint color8Paint;
  private final Paint color12Paint;
  private final Paint color16Paint;
  private int bottom;
  private int left;
  private int right;
  private int top;

  public BorderView(Context paramContext)
  {
    super(paramContext);
    this.color4Paint = new Paint();
    // Anti-aliasing is off so the lines stay hard-edged single pixels.
    this.color4Paint.setAntiAlias(false);
    this.color4Paint.setColor(Color.rgb(4, 4, 4));
    this.color8Paint = new Paint();
    this.color8Paint.setAntiAlias(false);
    this.color8Paint.setColor(Color.rgb(8, 8, 8));
    this.color12Paint = new Paint();
    this.color12Paint.setAntiAlias(false);
    this.color12Paint.setColor(Color.rgb(12, 12, 12));
    this.color16Paint = new Paint();
    this.color16Paint.setAntiAlias(false);
    this.color16Paint.setColor(Color.rgb(16, 16, 16));
  }

  protected void onDraw(Canvas paramCanvas)
  {
    super.onDraw(paramCanvas);
    // Two passes, i = 0 and 1, each one pixel further inward, give every edge a thickness of two
    // pixels; where edges meet, the line drawn later in the pass covers the earlier one.
    for (int i = 0; ; i++)
    {
      if (i >= 2)
        return;
      paramCanvas.drawLine(this.left + i, this.top, this.left + i, this.bottom, this.color4Paint);
      paramCanvas.drawLine(this.left, this.top + i, this.right, this.top + i, this.color8Paint);
      paramCanvas.drawLine(this.right - i, this.top, this.right - i, this.bottom, this.color12Paint);
      paramCanvas.drawLine(this.left, this.bottom - i, this.right, this.bottom - i, this.color16Paint);
    }
  }

  protected void onLayout(boolean paramBoolean, int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    this.left = 0;
    this.top = 0;
    // Bounds are in the view's own coordinates, so a 100-pixel-wide view gives right = 99, its
    // last pixel column.
    this.right = (-1 + paramInt3 - paramInt1);
    this.bottom = (-1 + paramInt4 - paramInt2);
  }
}
