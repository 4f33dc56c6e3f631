/*
 * Draws a bar image to be shown below the shared screen (background, logo, separator, then buttons
 * left to right) and maps clicks on it to hardware keys. Bar dimensions are read from resources
 * once, in the static block. Each addButton draws its icon at the running x position and records
 * its rectangle shifted down by barTop, so hitTest uses the same coordinates as the screen plus
 * the bar.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.ixnevan.sdk.screensharing.R;

import java.util.ArrayList;
import java.util.List;

public class VirtualButtonBar {

  static class ButtonArea {
    private final Rect bounds;
    private final HardwareKey destination;

    public ButtonArea(Rect bounds, HardwareKey destination) {
      this.bounds = bounds;
      this.destination = destination;
    }

    public Rect getBounds() {
      return bounds;
    }

    public HardwareKey getDestination() {
      return destination;
    }
  };

  
  /**
   * Buttons are kept in the order they were added; hitTest returns the first one that contains the
   * point.
   */
  private final List<ButtonArea> buttons = new ArrayList<ButtonArea>(3);
  private final Bitmap barBitmap;
  private final int barTop;
  /**
   * The x position where the next icon starts; each button moves it by the icon width plus
   * ITEM_MARGIN.
   */
  private int nextX;
  private static final int LOGO_MARGIN;
  private static final int ITEM_MARGIN;
  private static final int BUTTON_BAR_HEIGHT;
  
  static {
    Resources res = ContextHelper.getResources();
    BUTTON_BAR_HEIGHT = res.getDimensionPixelSize(R.dimen.tv_qs_virtualbuttonbar_height);
    LOGO_MARGIN = res.getDimensionPixelSize(R.dimen.tv_qs_virtualbuttonbar_margin_logo);
    ITEM_MARGIN = res.getDimensionPixelSize(R.dimen.tv_qs_virtualbuttonbar_margin_items);    
  }

  public VirtualButtonBar(int screenWidth, int screenHeight, final Bitmap.Config config) {
  
    // The screen height is where the bar's rows start in the combined screen-plus-bar space.
    barTop = screenHeight;
    barBitmap = Bitmap.createBitmap(screenWidth, BUTTON_BAR_HEIGHT, config);
    // The background is stretched to the full bar size without filtering.
    Bitmap background = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(ContextHelper.getResources(),
        R.drawable.tv_buttonbar_background), screenWidth, BUTTON_BAR_HEIGHT, false);
    Bitmap logo = BitmapFactory.decodeResource(ContextHelper.getResources(), R.drawable.tv_buttonbar_logo);
    Bitmap separator = BitmapFactory.decodeResource(ContextHelper.getResources(), R.drawable.tv_buttonbar_separator);

    final int logoX = LOGO_MARGIN;
    final int separatorX = logoX + logo.getWidth() + LOGO_MARGIN;
    // Layout example: with LOGO_MARGIN 8, a logo 40 wide, a separator 2 wide and ITEM_MARGIN 12,
    // the logo is drawn at x 8, the separator at 56 and the first button at 70.
    nextX = separatorX + separator.getWidth() + ITEM_MARGIN;
    final int logoY = (BUTTON_BAR_HEIGHT - logo.getHeight()) / 2;
    final int sepY = (BUTTON_BAR_HEIGHT - separator.getHeight()) / 2;

    Canvas canvas = new Canvas(barBitmap);
    // Density 0 turns off density scaling, so bitmaps are drawn at their pixel size.
    canvas.setDensity(0);
    canvas.drawBitmap(background, 0, 0, null);
    canvas.drawBitmap(logo, logoX, logoY, null);
    canvas.drawBitmap(separator, separatorX, sepY, null);
  }

  public final HardwareKey hitTest(int x, int y) {
    for (ButtonArea a : buttons) {
      // Rect.contains includes the left and top edges but not the right and bottom edges.
      if (a.getBounds().contains(x, y)) {
        return a.getDestination();
      }
    }
    return HardwareKey.Unknown;
  }

  protected final void addButton(int resourceId, HardwareKey destination) {
    Bitmap buttonImg = BitmapFactory.decodeResource(ContextHelper.getResources(), resourceId);

    int iconX = nextX;
    int iconY = (BUTTON_BAR_HEIGHT - buttonImg.getHeight()) / 2;
    nextX += buttonImg.getWidth() + ITEM_MARGIN;

    Canvas canvas = new Canvas(barBitmap);
    canvas.setDensity(0);
    canvas.drawBitmap(buttonImg, iconX, iconY, null);
    // The hit rectangle is in bar-below-screen coordinates, e.g. an icon at y 10 on a 1280-high
    // screen covers rows from 1290.
    Rect r = new Rect(iconX, barTop + iconY, iconX + buttonImg.getWidth(), barTop + iconY
        + buttonImg.getHeight());
    buttons.add( new ButtonArea(r, destination) );
  }

  public final Bitmap getBitmap() {
    return barBitmap;
  }  

  public static final int getBarHeight() {
    return BUTTON_BAR_HEIGHT;
  }
}
