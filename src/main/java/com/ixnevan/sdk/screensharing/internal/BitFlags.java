/*
 * Plain holder of an id, value, index and flags mask; hasFlag needs every given bit set.
 */
package com.ixnevan.sdk.screensharing.internal;

public class BitFlags {

	public int id     = 0;
	public long value = 0;
	public int index  = 0;
	/** the bits as long flags */
	public long flags = 0;

	public final boolean hasFlag(long bit) {
		return (flags & bit) == bit;
	}

}
