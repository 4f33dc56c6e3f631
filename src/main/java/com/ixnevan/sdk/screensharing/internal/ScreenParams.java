/*
 * Holder for screen width, height, dpi and a scroll direction, all set at construction and never
 * changed, exposed only through getters.
 */
package com.ixnevan.sdk.screensharing.internal;

public class ScreenParams
{
  private int width;
  private int height;
  private int dpi;
  private ScrollManager.ScrollDirection direction;

  public ScreenParams(int width, int height, int dpi, ScrollManager.ScrollDirection direction)
  {
    this.width = width;
    this.height = height;
    this.dpi = dpi;
    this.direction = direction;
  }

  public int getWidth() {
    return this.width;
  }

  public int getHeight() {
    return this.height;
  }

  public int getDpi() {
    return this.dpi;
  }

  public ScrollManager.ScrollDirection getDirection() {
    return this.direction;
  }
}
