/*
 * Immutable type tag and long value. EMPTY has type 0, which callers read as absent.
 */
package com.ixnevan.sdk.screensharing.internal;

public class LongField {

  public static final LongField EMPTY = new LongField(0, 0);

  public final int type;
  public final long value;

  public LongField(int type, long value) {
    this.type = type;
    this.value = value;
  }
}
