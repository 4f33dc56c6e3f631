/*
 * Event value holding a fixed type tag; EnumValueType is an empty marker interface, so any type
 * implementing it may serve as the tag.
 */
package com.ixnevan.sdk.screensharing.internal;

public class EnumValue extends EventValue
{
  private final EnumValueType type;

  public EnumValue(EnumValueType paramEnumValueType)
  {
    this.type = paramEnumValueType;
  }

  public final EnumValueType getType() {
    return this.type;
  }

  public static abstract interface EnumValueType
  {
  }
}
