package com.ixnevan.sdk.screensharing.internal;

import android.os.Build;

import com.ixnevan.corelib.logging.Logging;

class OrientationFixOracle
{
  private Integer forcedOffset = null;
  private int lastOrientation = -1;
  private boolean lastOrientationSynced = true;
  private final int deviceOffset;
  
  public OrientationFixOracle()
  {
    this.deviceOffset = computeDeviceOffset();
    
    Logging.info("OrientationFixOracle", "device specific orientation offset is " + this.deviceOffset);
  }
  
  // Devices whose screenshots need a fixed orientation offset.
  private int computeDeviceOffset()
  {
    boolean isTablet = (Build.MODEL.startsWith("LIFETAB_E10310")) || (Build.MODEL.startsWith("LIFETAB_E7310"));
    boolean isKindle = Build.MODEL.startsWith("Kindle Fire");
    return isTablet || isKindle ? 3 : 0;
  }
  
  /**
   * Precedence: a forced offset wins over the device offset, and both win over guessing from the
   * screenshot's aspect ratio. A square screenshot carries no aspect hint, so it is returned
   * unchanged.
   */
  public int correctOrientation(int screenshotOrientation, int width, int height, int currentWidth, int currentHeight)
  {
    if (this.forcedOffset != null) {
      return applyOffset(screenshotOrientation, this.forcedOffset.intValue());
    }
    if (this.deviceOffset != 0) {
      return applyOffset(screenshotOrientation, this.deviceOffset);
    }
    boolean isSquareScreenshot = width == height;
    if (!isSquareScreenshot)
    {
      boolean isScreenshotLandscape = width > height;
      boolean isCurrentDeviceLandscape = currentWidth > currentHeight;
      boolean isOrientationSynced = isScreenshotLandscape == isCurrentDeviceLandscape;
      return guessOrientation(screenshotOrientation, isOrientationSynced);
    }
    return screenshotOrientation;
  }
  
  /**
   * Adds offset to orientation modulo 4, e.g. orientation 2 with offset 3 gives 1. Out-of-range
   * input is logged and returned as is.
   */
  private int applyOffset(int orientation, int offset)
  {
    switch (orientation)
    {
    case 0: 
      return offset;
    case 1: 
      switch (offset)
      {
      case 0: 
        return 1;
      case 1: 
        return 2;
      case 2: 
        return 3;
      case 3: 
        return 0;
      }
      Logging.warning("OrientationFixOracle", "invalid orientation offset " + offset);
      
      return orientation;
    case 2: 
      switch (offset)
      {
      case 0: 
        return 2;
      case 1: 
        return 3;
      case 2: 
        return 0;
      case 3: 
        return 1;
      }
      Logging.warning("OrientationFixOracle", "invalid orientation offset " + offset);
      
      return orientation;
    case 3: 
      switch (offset)
      {
      case 0: 
        return 3;
      case 1: 
        return 0;
      case 2: 
        return 1;
      case 3: 
        return 2;
      }
      Logging.warning("OrientationFixOracle", "invalid orientation offset " + offset);
      
      return orientation;
    }
    Logging.warning("OrientationFixOracle", "invalid screenshot orientation " + orientation);
    
    return orientation;
  }
  
  /**
   * Corrects by one quarter turn when the screenshot's landscape/portrait shape disagrees with the
   * device's current shape: 0 -> 1 and 2 -> 3 when unsynced, 1 -> 2 and 3 -> 0 when synced.
   */
  private int guessOrientation(int screenshotOrientation, boolean isOrientationSynced)
  {
    // Previous values are kept only so the fix is logged once per change rather than on every
    // frame.
    boolean orientationHasChanged = (screenshotOrientation != this.lastOrientation) || (isOrientationSynced != this.lastOrientationSynced);
    
    this.lastOrientation = screenshotOrientation;
    this.lastOrientationSynced = isOrientationSynced;
    int revisedOrientation;
    switch (screenshotOrientation)
    {
    case 0: 
      revisedOrientation = isOrientationSynced ? screenshotOrientation : 1;
      
      break;
    case 1: 
      revisedOrientation = isOrientationSynced ? 2 : screenshotOrientation;
      
      break;
    case 2: 
      revisedOrientation = isOrientationSynced ? screenshotOrientation : 3;
      
      break;
    case 3: 
      revisedOrientation = isOrientationSynced ? 0 : screenshotOrientation;
      
      break;
    default: 
      Logging.warning("OrientationFixOracle", "invalid screenshot orientation " + screenshotOrientation);
      
      revisedOrientation = screenshotOrientation;
      
      break;
    }
    if (orientationHasChanged) {
      Logging.info("OrientationFixOracle", "guessScreenOrientation(): applied guessed orientation fix: " + screenshotOrientation + " -> " + revisedOrientation);
    }
    return revisedOrientation;
  }
  
  /**
   * Passing null clears the override and falls back to device offset or guessing.
   */
  public final void setForcedOffset(Integer offset)
  {
    this.forcedOffset = offset;
  }
}
