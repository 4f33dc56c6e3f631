/*
 * Gathers device display traits into a singleton that is built on first use. The constructor works
 * out three fixed values from the context: the physical screen diagonal in inches, whether a
 * hardware menu key exists, and OpenGL ES 2.0 support. It logs the first two. The width, height
 * and density getters read the display metrics again on each call. getRealScreenSize picks, by SDK
 * level, between the platform call, a reflective call and those metric getters as a fallback.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.ixnevan.corelib.logging.Logging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DisplayHelper
{
  private static DisplayHelper instance = null;
  private final double screenDiagonal;
  private final boolean hasHardwareMenuButton;
  private final boolean supportsOpenGlEs2;
  private int flags = 0;

  /**
   * The first call runs the constructor, so the context reads, the computations and the logging
   * happen at that moment and only once.
   */
  public static DisplayHelper getInstance()
  {
    if (instance == null) {
      instance = new DisplayHelper();
    }

    return instance;
  }

  private DisplayHelper() {
    Context context = ContextHelper.getContext();

    screenDiagonal = computeScreenDiagonal(context);
    hasHardwareMenuButton = checkHardwareMenuButton(context);
    supportsOpenGlEs2 = supportsOpenGlEs2(context);
    Logging.info("LocalConstraints", "ScreenDiagonal is " + screenDiagonal);
    Logging.info("LocalConstraints", "HardwareMenuButton is " + hasHardwareMenuButton);
  }

  /**
   * Pixels divided by dots per inch gives inches per side; the diagonal then follows from
   * Pythagoras.
   */
  private double computeScreenDiagonal(Context context) {
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    double x = dm.widthPixels / dm.xdpi;
    double y = dm.heightPixels / dm.ydpi;

    double diagonal = 0.0D;
    // The ratio checks xdpi against the density bucket. With xdpi 160 and densityDpi 480 the ratio
    // is 0.33, so the fallback is used: 1080/480 = 2.25 and 1920/480 = 4, which gives a diagonal
    // of about 4.59.
    double diff = Math.abs(dm.xdpi / dm.densityDpi);
    // fall back to densityDpi when the reported xdpi looks implausible
    if ((diff > 1.25D) || 
      (diff < 0.75D))
      diagonal = Math.sqrt(Math.pow((double) dm.widthPixels / dm.densityDpi, 2.0D) + 
        Math.pow((double) dm.heightPixels / dm.densityDpi, 2.0D));
    else {
      // For example, 1080x1920 pixels at 400 dpi on each axis, with densityDpi 420, gives a ratio
      // of 0.95. That yields 2.7 and 4.8 inches, so sqrt(7.29 + 23.04) is about 5.51.
      diagonal = Math.sqrt(Math.pow(x, 2.0D) + Math.pow(y, 2.0D));
    }
    return diagonal;
  }

  /**
   * The limit is strict, so a 6.5-inch diagonal is not large, and neither is the 5.51-inch
   * example.
   */
  public final boolean isLargeScreen()
  {
    return screenDiagonal > 6.5D;
  }

  public final int getScreenWidth()
  {
    return ContextHelper.getResources().getDisplayMetrics().widthPixels;
  }

  public final int getScreenHeight() {
    return ContextHelper.getResources().getDisplayMetrics().heightPixels;
  }

  /**
   * Averages the physical horizontal and vertical dots per inch rather than returning the
   * densityDpi bucket.
   */
  public final float getScreenDensity() {
    DisplayMetrics metrics = ContextHelper.getResources().getDisplayMetrics();
    return (metrics.xdpi + metrics.ydpi) / 2.0F;
  }

  /**
   * Returns false only when the reflective hasPermanentMenuKey call succeeds and reports false.
   */
  private boolean checkHardwareMenuButton(Context context)
  {
    boolean hasHwButton = true;

    if (android.os.Build.VERSION.SDK_INT >= 14) {
      ViewConfiguration conf = ViewConfiguration.get(context);
      // if the reflective lookup fails, a menu button is assumed
      try
      {
        Method m = conf.getClass().getMethod("hasPermanentMenuKey");
        if ((m != null) && !((Boolean)m.invoke(conf, new Object[0])).booleanValue()) {
          return false;
        }
      }
      catch (NoSuchMethodException e) {
      }
      catch (IllegalArgumentException e) {
      }
      catch (IllegalAccessException e) {
      }
      catch (InvocationTargetException e) {
      }
    }
    else {
      // Levels 11 to 13 report no menu key, while level 10 and below report one.
      hasHwButton = android.os.Build.VERSION.SDK_INT <= 10;
    }

    return hasHwButton;
  }

  public final boolean hasHardwareMenuButton()
  {
    return hasHardwareMenuButton;
  }

  /**
   * Tries to return the full display size, including system decorations. If the platform or
   * reflective call is unavailable or fails, it falls back to the display-metrics width and
   * height.
   */
  @TargetApi(17)
  public final Point getRealScreenSize(Context context) {
    Point p = new Point();
    Display disp = ((WindowManager)context.getSystemService("window")).getDefaultDisplay();
    if (android.os.Build.VERSION.SDK_INT >= 17)
      disp.getRealSize(p);
    else if (android.os.Build.VERSION.SDK_INT >= 14) {
        // Stays true unless one of the catches runs; each catch logs which exception it met.
        boolean didSet = true;
      try {
        Display.class.getMethod("getRealSize", new Class[] { Point.class }).invoke(disp, new Object[] { p });
      }
      catch (NoSuchMethodException e) {
        Logging.error("LocalConstraints", "getRealScreenResolution: NoSuchMethod ");
        didSet = false;
      }
      catch (IllegalArgumentException e) {
        Logging.error("LocalConstraints", "getRealScreenResolution: IllegalArgumentException");
        didSet = false;
      }
      catch (IllegalAccessException e) {
        Logging.error("LocalConstraints", "getRealScreenResolution: IllegalAccessException");
        didSet = false;
      }
      catch (InvocationTargetException e) {
        Logging.error("LocalConstraints", "getRealScreenResolution: InvocationTargetException");
        didSet = false;
      }
      if (!didSet) {
        p.x = getScreenWidth();
        p.y = getScreenHeight();
      }
    }
    else {
      p.x = getScreenWidth();
      p.y = getScreenHeight();
    }
    return p;
  }

  /**
   * reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means 2.0 and 0x30000
   * (3.0) also passes. A null manager or null configuration logs an error and returns false.
   */
  private final boolean supportsOpenGlEs2(Context context) {
      boolean supports = false;

      ActivityManager activityManager =
          (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      if (activityManager != null) {
          ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
          if (configurationInfo != null) {
              if (configurationInfo.reqGlEsVersion >= 0x20000) {
                  supports = true;
              } else {
                  Logging.error("LocalConstraints", "!!! Device does not support OpenGL ES 2.0 !!!");
              }
          } else {
              Logging.error("LocalConstraints", "error obtaining configuration");
          }
      } else {
          Logging.error("LocalConstraints", "error obtaining activity manager");
      }
      return supports;
  }
}
