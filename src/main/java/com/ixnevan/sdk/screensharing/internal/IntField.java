/*
 * Immutable optional int whose type 4 marks a present value and 0 marks EMPTY. Values 0 to 31
 * reuse cached instances.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.util.SparseArray;

public class IntField {

  private static final SparseArray<IntField> CACHE;

  static {
    CACHE = new SparseArray<IntField>(32);
    for (int i = 0; i < 32; i++) {
      CACHE.put(i, new IntField(4, i));
    }
  }

  public static final IntField EMPTY = new IntField(0, 0);

  /**
   * Values outside 0 to 31, negatives included, allocate a new instance each call, so compare by
   * value, not by reference.
   */
  public static final IntField of(int value) {
    IntField field = CACHE.get(value);
    if (field == null) {
      return new IntField(4, value);
    }
    return field;
  }

  public final int type;
  public final int value;

  private IntField(int type, int value) {
    this.type = type;
    this.value = value;
  }

  public final boolean isPresent() {
    return this.type == 4;
  }
}
