/*
 * Immutable carrier of an optional byte. Kind 1 means a value is present and EMPTY has kind 0.
 * Values 0 to 15 share cached instances.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.util.SparseArray;

public class ByteValue {

  private static final SparseArray<ByteValue> CACHE;

  static {
    CACHE = new SparseArray<ByteValue>(16);
    for (int i = 0; i < 16; i++) {
      // Cache keys are int, so only bytes 0 to 15 hit the cache. Negative bytes and larger values
      // always get a fresh instance, which means reference equality holds only inside the cached
      // range.
      CACHE.put(i, new ByteValue(1, (byte) i));
    }
  }

  public static final ByteValue EMPTY = new ByteValue(0, (byte) 0);

  public static final ByteValue of(byte value) {
    ByteValue field = CACHE.get(value);
    if (field == null) {
      return new ByteValue(1, value);
    }
    return field;
  }

  public final int kind;
  public final byte value;

  private ByteValue(int type, byte value) {
    this.kind = type;
    this.value = value;
  }
}
