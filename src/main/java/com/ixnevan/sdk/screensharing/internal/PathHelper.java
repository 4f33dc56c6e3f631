package com.ixnevan.sdk.screensharing.internal;

public class PathHelper
{
  public static enum OsType
  {
    Windows,  Mac;
    
    private OsType() {}
  }
  
  private OsType osType = null;
  private String separator;
  private String escapedSeparator;
  private String driveRootPattern;
  private String driveRoot;
  private String driveSeparator;
  private String escapedBackslash;
  private static PathHelper instance = null;
  
  /**
   * Lazy singleton without synchronization; defaults to Windows until setOsType is called.
   */
  public static PathHelper getInstance()
  {
    if (instance == null) {
      instance = new PathHelper(OsType.Windows);
    }
    return instance;
  }
  
  private PathHelper(OsType ostype)
  {
    this.osType = ostype;
    updatePaths();
  }
  
  /**
   * Mac leaves escapedBackslash at its previous value, so after switching from Windows it still
   * holds the Windows one.
   */
  private void updatePaths()
  {
    if (this.osType == OsType.Windows)
    {
      this.separator = "\\";
      this.escapedSeparator = "\\\\";
      this.driveRootPattern = "\\:\\\\";
      this.driveRoot = ":\\";
      this.driveSeparator = ":";
      this.escapedBackslash = "\\\\";
    }
    else if (this.osType == OsType.Mac)
    {
      this.separator = "/";
      this.escapedSeparator = "/";
      this.driveRootPattern = "";
      this.driveRoot = "/";
      this.driveSeparator = "";
    }
  }
  
  public String getSeparator()
  {
    return this.separator;
  }
  
  /**
   * Only Mac converts backslashes to slashes; Windows returns the input unchanged. A null path
   * throws on Mac.
   */
  public String toPlatformPath(String androidPath)
  {
    if (this.osType == OsType.Mac) {
      androidPath = androidPath.replace("\\", "/");
    }
    return androidPath;
  }
  
  public void setOsType(OsType ostype)
  {
    this.osType = ostype;
    updatePaths();
  }
}
