/*
 * Holds one process-wide, swappable factory for virtual button bars and forwards availability
 * checks and bar creation to it. Until setFactory installs one, both calls log an error and return
 * false or null.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.graphics.Bitmap;

import com.ixnevan.corelib.logging.Logging;

public class ButtonBarFactory {
  public interface Factory {
    boolean isAvailable();
    VirtualButtonBar createBar(int width, int height, Bitmap.Config config);
  }

  /**
   * Static and unsynchronized: whatever setFactory stored last serves every caller, and null means
   * none is installed.
   */
  private static Factory factory = null;

  public static void setFactory(Factory factory) {
    ButtonBarFactory.factory = factory;
  }

  public static boolean isAvailable() {
    if (factory != null)
      return factory.isAvailable();
    Logging.error("VirtualButtonBarFactory", "no factory!");
    return false;
  }

  public static VirtualButtonBar createBar(int width, int height, Bitmap.Config config) {
    if (factory != null)
      return factory.createBar(width, height, config);
    Logging.error("VirtualButtonBarFactory", "no factory!");
    return null;

  }
}
