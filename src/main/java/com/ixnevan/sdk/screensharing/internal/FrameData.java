package com.ixnevan.sdk.screensharing.internal;

/**
 * Frame payload plus dimensions, capture time and caption text.
 */
public class FrameData extends ConnectionInfo
{
  public byte[] data;
  public int height;
  public int width;
  public long timestamp;
  public String text;

  @Override
  public boolean isValid()
  {
    // Also demands a non-zero timestamp and non-empty text; a null text throws
    // NullPointerException here.
    return (super.isValid()) && (0L != this.timestamp) && (this.text.length() > 0);
  }

  protected FrameData() {
    super(null, null);
  }
}
