/*
 * Supplies a single byte on each call to readByte.
 */
package com.ixnevan.sdk.screensharing.internal;

public interface ByteReader
{
    byte readByte();
}
