/*
 * Holds an immutable pair: a package name and the kind of change reported for it.
 */
package com.ixnevan.sdk.screensharing.internal;

public class PackageChangeEvent
{
  /**
   * Each constant carries a fixed integer code, from 0 for unknown to 3 for removed.
   */
  public static enum ChangeType
  {
    unknown(0), 
    installed(1), 
    replaced(2), 
    removed(3);

    private final int value;

    private ChangeType(int v) { this.value = v; }
  }

  private final String packageName;
  private final ChangeType changeType;

  public PackageChangeEvent(String packageName, ChangeType changeType)
  {
    this.packageName = packageName;
    this.changeType = changeType;
  }

  public String getPackageName()
  {
    return packageName;
  }

  public ChangeType getChangeType()
  {
    return changeType;
  }
}
