package com.ixnevan.sdk.screensharing.internal;

/**
 * Outgoing meeting request: frame payload plus dimensions and capture time, and the access code,
 * partner and group, timeout and flags the meeting is connected with.
 */
public class FrameData extends ConnectionInfo
{
  public byte[] data;
  public int height;
  public int width;
  public long timestamp;
  public String accessCode;
  public String partnerId;
  public String partnerName;
  public int groupId;
  public int timeout;
  public int flags;

  @Override
  public boolean isValid()
  {
    // Also demands a non-zero timestamp and a non-empty access code; a null access code throws
    // NullPointerException here.
    return (super.isValid()) && (0L != this.timestamp) && (this.accessCode.length() > 0);
  }

  public FrameData(String accessCode, String password) {
    super(accessCode, password);
    this.accessCode = accessCode;
  }
}
