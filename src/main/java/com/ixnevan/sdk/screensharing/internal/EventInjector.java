package com.ixnevan.sdk.screensharing.internal;

/**
 * Implementations drop input after shutdown.
 */
public interface EventInjector
{
  public abstract void shutdown();
  
  public abstract void injectUnicode(int unicodeChar);
  
  public abstract void injectPointerMove(int pointerId, int x, int y);
  
  public abstract void injectKeyCode(int keyCode, KeyAction action);
  
  public abstract void injectPointerAction(int pointerId, TouchAction action, int x, int y);
  
  public abstract void injectPointerActionAt(int pointerId, TouchAction action, int x, int y, long timeDelta);
  
  public abstract void injectKey(KeyInput key, KeyAction action);
  
  public abstract void flushPointerEvents();
}
