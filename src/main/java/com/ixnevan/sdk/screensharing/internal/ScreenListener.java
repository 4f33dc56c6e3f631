/*
 * Callbacks for a screen session: a numeric code, key events by code or KeyInput with a KeyAction,
 * touch events by id and coordinates, and position, size and start notices.
 */
package com.ixnevan.sdk.screensharing.internal;

public abstract interface ScreenListener
{
  public abstract void onCode(int paramInt);

  public abstract void onKeyAction(int paramInt, KeyAction paramKeyAction);

  public abstract void onKeyInput(KeyInput paramKeyInput, KeyAction paramKeyAction);

  public abstract void onPosition(int x,int y, int sizeChanged);

  public abstract void onSize(int paramInt1, int paramInt2);

  public abstract void onStart();

  public abstract void onTouch(int id, TouchAction paramTouchAction, int x, int y);

  public abstract void onTouchAt(int id, TouchAction paramTouchAction, int x, int y, long paramLong);
}
