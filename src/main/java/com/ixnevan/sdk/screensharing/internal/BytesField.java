/*
 * Wraps a status code with a byte-array payload; EMPTY holds status 0 and null bytes.
 */
package com.ixnevan.sdk.screensharing.internal;

public class BytesField extends Result<byte[]>
{
  public static final BytesField EMPTY = new BytesField(0, null);

  public BytesField(int status, byte[] bytes)
  {
    super(status, bytes);
  }
}
