/*
 * Mutable set of connection settings; version defaults to 4 and the other fields to Java defaults.
 */
package com.ixnevan.sdk.screensharing.internal;

public class SessionParams {
  public String host;
  public int    port;
  public int    version      = 4;
  public String token;
  public int    width;
  public int    height;
}
