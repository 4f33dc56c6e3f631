/*
 * Enumerates module kinds, each with an integer value and a bit mask. The mask is -1 when none is
 * given. A SparseArray built once during static initialization maps values back to constants.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.util.SparseArray;

import com.ixnevan.sdk.screensharing.internal.EnumValue.EnumValueType;

public enum ModuleType implements EnumValueType {
  All (-1),
  Undefined   (0),
  Screen      (1, 524544),
  Filetransfer(2, 512),
  Chat        (3),
  Clipboard   (4),
  Monitoring  (5),
  WifiConfiguration(6, 1024),
  MailConfiguration(7, 2048),
  /**
   * Masks need not be unique: MailConfiguration and ExchangeConfiguration both use 2048.
   */
  ExchangeConfiguration(8, 2048),
  Apps        (9, 8192),
  Processes   (10, 16384),
  SystemLogs  (11, 32768),
  Screenshot  (12, 4096),
  Nudge       (13),
  OpenUri     (14),
  MobileConfiguration(15, 131072);

  /**
   * There are 17 constants, with values -1 through 15.
   */
  public final static int COUNT = values().length;

  private final int value;
  private final int mask;

  ModuleType(int value) {
    this(value, -1);
  }

  ModuleType(int value, int mask) {
    this.value = value;
    this.mask = mask;
  }

  public int getValue() {
    return this.value;
  }

  public int getMask() {
    return this.mask;
  }

  private final static SparseArray<ModuleType> BY_VALUE = new SparseArray<ModuleType>();

  static {
    for (ModuleType t : values()) {
      BY_VALUE.put(t.value, t);
    }
  }

  public static final ModuleType fromValue(int value) {
    // The check is -1 <= value < 17. Values such as -2 or 17 give Undefined, while 16 passes and
    // SparseArray.get returns null, since no constant has value 16.
    if (value >= All.value && value < COUNT)
      return BY_VALUE.get(value);
    return Undefined;
  }
}
