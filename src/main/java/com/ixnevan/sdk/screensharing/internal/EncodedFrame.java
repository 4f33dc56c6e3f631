package com.ixnevan.sdk.screensharing.internal;

/**
 * Plain holder; data is stored by reference, not copied. offset and length are set here but read
 * only through getLength.
 */
public class EncodedFrame
{
  private byte[] data;
  private long startTime;
  private long endTime;
  private long lastUpdateTime;
  private int width;
  private int height;
  private String name;
  private boolean keyFrame;
  private long offset;
  private long length;
  
  public String getName()
  {
    return this.name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public void setWidth(int width)
  {
    this.width = width;
  }
  
  public void setOffset(long offset)
  {
    this.offset = offset;
  }
  
  public long getLength()
  {
    return this.length;
  }
  
  public void setLength(long length)
  {
    this.length = length;
  }
  
  public void setHeight(int height)
  {
    this.height = height;
  }
  
  public long getStartTime()
  {
    return this.startTime;
  }
  
  public void setStartTime(long startTime)
  {
    this.startTime = startTime;
  }
  
  public long getEndTime()
  {
    return this.endTime;
  }
  
  public void setEndTime(long endTime)
  {
    this.endTime = endTime;
  }
  
  public void setData(byte[] data)
  {
    this.data = data;
  }
  
  public void setKeyFrame(boolean isKeyFrame)
  {
    this.keyFrame = isKeyFrame;
  }
  
  public long getLastUpdateTime()
  {
    return this.lastUpdateTime;
  }
  
  public void setLastUpdateTime(long lastUpdateTime)
  {
    this.lastUpdateTime = lastUpdateTime;
  }
}
