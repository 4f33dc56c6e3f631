/*
 * Holds a shared-memory frame buffer (memory file, descriptor, byte size) along with the screen
 * bounds it was captured for. The buffer can be compared with a bounds object or with another
 * buffer, to tell whether it can be reused for the same region.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.os.MemoryFile;

import java.io.FileDescriptor;

public class FileBuffer {
	public MemoryFile memoryFile;
	public FileDescriptor fileDescriptor;
	public int size;
	public ParcelableBounds streamInfo;

	public FileBuffer() {
		// A new buffer starts with an empty region, so matchesInfo works before any bounds are
		// assigned.
		this.streamInfo = new ScreenRegion();
	}

	public boolean matchesInfo(ParcelableBounds other) {
		// Compares top, right, bottom, height and width one by one; it is false if either bounds
		// object is null.
		return (other != null) && (streamInfo != null) && (streamInfo.getTop() == other.getTop()) && (streamInfo.getRight() == other.getRight()) && (streamInfo.getBottom() == other.getBottom()) && (streamInfo.getHeight() == other.getHeight()) && (streamInfo.getWidth() == other.getWidth());
	}

	public boolean matchesOther(FileBuffer other) {
		return other != null && this.matchesInfo(other.streamInfo);
	}
}
