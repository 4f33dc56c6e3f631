package com.ixnevan.sdk.screensharing.internal;

import java.util.ArrayList;

/**
 * Every operation here is a no-op default: queries report false, empty or null and listDirectory
 * never calls the listener.
 */
public abstract class DirectoryListener
{
  private ArrayList<FileEntry> entries = new ArrayList<FileEntry>();

  public void listDirectory(String folder, ResultCallback listener)
  {
  }

  public boolean isExternalStorageMounted()
  {
    return false;
  }

  public boolean renameFile(String oldName, String newName)
  {
    return false;
  }

  public boolean deleteFile(String filename)
  {
    return false;
  }

  public boolean createDirectory(String foldername)
  {
    return false;
  }

  public String getRootPath()
  {
    // Returns the empty string, not null, unlike getFileName.
    return "";
  }

  public String getFileName(String parent)
  {
    return null;
  }

  public boolean fileExists(String itemname) {
    return false;
  }

  public static abstract interface ResultCallback
  {
    public abstract void onResult(Result status, ArrayList<FileEntry> entries);

    public static enum Result {
		Ok, Error
	}
  }
}
