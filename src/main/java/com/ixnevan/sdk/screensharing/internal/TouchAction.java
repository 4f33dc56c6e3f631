/*
 * Touch action kinds that travel through a Parcel as their ordinal int.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.os.Parcel;
import android.os.Parcelable;

public enum TouchAction implements Parcelable {

  Unknown, Down, Up, Move, Hover, Cancel;

  public static final Parcelable.Creator<TouchAction> CREATOR = new Parcelable.Creator<TouchAction>() {
    @Override
    public TouchAction createFromParcel(Parcel in) {
      return readFromParcel(in);
    }

    @Override
    public TouchAction[] newArray(int size) {
      return createArray(size);
    }

    public TouchAction readFromParcel(Parcel in) {
      // Indexes values() directly, so an int outside 0 to 5 throws ArrayIndexOutOfBoundsException.
      // Writer and reader must share the same constant order, since reordering changes what a
      // stored number means.
      return TouchAction.values()[in.readInt()];
    }

    public TouchAction[] createArray(int size) {
      return new TouchAction[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The ordinal is the whole parcel form; readFromParcel maps it back by position.
    dest.writeInt(this.ordinal());
  }
}
