package com.ixnevan.sdk.screensharing.internal;

import android.os.Parcelable;

/**
 * Edge accessors of a rectangle that can travel in a Parcel.
 */
public interface ParcelableBounds
  extends Parcelable
{
  public abstract int getLeft();
  
  public abstract int getTop();
  
  public abstract int getRight();
  
  public abstract int getBottom();
  
  public abstract int getWidth();
  
  public abstract int getHeight();
}
