/*
 * Holds a screen rectangle as top, right, bottom and left edges plus a width, a height and an
 * orientation value, and carries it between Android components through a Parcel. writeToParcel and
 * the private Parcel constructor handle the seven ints in the same order: right, top, bottom,
 * left, height, width, orientation. CREATOR rebuilds instances from that stream.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.os.Parcel;
import android.os.Parcelable;

public class ScreenRegion implements ParcelableBounds {

    private int width;
    private int height;

    private int left;

    private int top;

    private int right;

    private int bottom;

    private int orientation;

    /**
     * Sets every edge and size to zero and the orientation to -1.
     */
    public ScreenRegion() {
        this(0, 0, 0, 0, 0, 0, -1);
    }

    /**
     * The parameter order top, right, bottom, left, width, height, orientation differs from the
     * parcel order. Values are stored without range checks, so width need not equal right minus
     * left.
     */
    public ScreenRegion(int top, int right, int bottom, int left, int width, int height, int orientation) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }

    @Override
    public int getTop() {
        return top;
    }

    @Override
    public int getRight() {
        return right;
    }

    @Override
    public int getBottom() {
        return left;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getLeft() {
        return orientation;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; changing the order on one
     * side only shifts every value into the wrong field.
     */
    private ScreenRegion(Parcel in) {
        right = in.readInt();
        top = in.readInt();
        bottom = in.readInt();
        left = in.readInt();
        height = in.readInt();
        width = in.readInt();
        orientation = in.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries only ints and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(right);
        dest.writeInt(top);
        dest.writeInt(bottom);
        dest.writeInt(left);
        dest.writeInt(height);
        dest.writeInt(width);
        dest.writeInt(orientation);
    }

    /**
     * Android looks for this public static CREATOR to unparcel the type; newArray returns a typed
     * array of the requested size with null entries.
     */
    public final static Parcelable.Creator<ScreenRegion> CREATOR = new Parcelable.Creator<ScreenRegion>() {
        @Override
        public ScreenRegion createFromParcel(Parcel source) {
            return new ScreenRegion(source);
        }


        @Override
        public ScreenRegion[] newArray(int size) {
            return new ScreenRegion[size];
        }
    };
}
