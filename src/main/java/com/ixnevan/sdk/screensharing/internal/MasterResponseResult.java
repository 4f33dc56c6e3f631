/*
 * A connection result that also carries a string value, empty by default.
 */
package com.ixnevan.sdk.screensharing.internal;

public class MasterResponseResult extends ConnectionResult
{
  public String value = "";
}
