package com.ixnevan.sdk.screensharing.internal;

import java.util.ArrayList;

/**
 * Every operation here is a no-op default: queries report false, empty or null and watch never
 * calls the listener.
 */
public abstract class DirectoryListener
{
  private ArrayList<FileEntry> entries = new ArrayList<FileEntry>();

  public void watch(String folder, ChangeListener listener)
  {
  }

  public boolean hasChanges()
  {
    return false;
  }

  public boolean rename(String oldName, String newName)
  {
    return false;
  }

  public boolean delete(String filename)
  {
    return false;
  }

  public boolean create(String foldername)
  {
    return false;
  }

  public String getCurrentPath()
  {
    // Returns the empty string, not null, unlike getParent.
    return "";
  }

  public String getParent(String parent)
  {
    return null;
  }

  public boolean exists(String itemname) {
    return false;
  }

  public static abstract interface ChangeListener
  {
    public abstract void onResult(Status status, ArrayList<FileEntry> entries);

    public static enum Status {
		Ok, Error
	}
  }
}
