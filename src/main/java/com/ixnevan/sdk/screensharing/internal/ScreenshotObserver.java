/*
 * Detects new screenshots and notifies listeners with the file path on SystemInfoType.Screenshot.
 * ScreenshotMonitor picks the directories to watch: existing known screenshot folders under
 * Pictures, DCIM and the storage root, or, if none exist, every directory under Pictures walked
 * breadth first. Each directory gets a ScreenshotFileObserver that notes when a file is created
 * and, on close after writing within seven seconds, checks extension and pixel size against the
 * screen before notifying. Monitor start and stop start and stop all directory watchers together.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.FileObserver;

import com.ixnevan.corelib.logging.Logging;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

class ScreenshotObserver extends ManagedResourceHandler
{
  /**
   * Names tried under each of three base directories, giving six candidate paths.
   */
  public static final String[] SCREENSHOT_FOLDERS = { "Screenshots", "ScreenCapture" };

  public ScreenshotObserver(MessageListener listener)
  {
    super(listener, new SystemInfoType[] { SystemInfoType.Screenshot });
  }

  @Override
  protected AbstractMonitor createMonitor()
  {
    return new ScreenshotMonitor();
  }

  class ScreenshotFileObserver extends FileObserver
  {
    private final String watchedPath;
    /**
     * Captured once per file observer at construction; isScreenshot accepts both orientations of
     * these values.
     */
    private final int screenWidth = DisplayHelper.getInstance().getScreenWidth();
    private final int screenHeight = DisplayHelper.getInstance().getScreenHeight();
    /**
     * Maps full file path to the time its CREATE event was seen; entries leave on a match, on a
     * timeout or in stopWatching.
     */
    private Map<String, Long> pendingFiles = new HashMap<String, Long>();

    private ScreenshotFileObserver(String path)
    {
      // 264 = CREATE | CLOSE_WRITE
      super(path, 264);
      this.watchedPath = path;
    }

    @Override
    public void startWatching()
    {
      super.startWatching();
      Logging.info("LocalObserverScreenshot", "start observing " + this.watchedPath);
    }

    @Override
    public void stopWatching()
    {
      super.stopWatching();
      this.pendingFiles.clear();
    }

    @Override
    public void onEvent(int event, String path)
    {
      // When the event carries no file name, the watched directory path itself is used as the key.
      String filePath = path == null ? this.watchedPath : this.watchedPath + File.separatorChar + path;
      // 0x100 is FileObserver.CREATE and 0x8 is CLOSE_WRITE; creation starts the clock and the
      // later close triggers the check.
      if ((event & 0x100) != 0) {
        this.pendingFiles.put(filePath, Long.valueOf(System.currentTimeMillis()));
      }
      else if ((event & 0x8) != 0) {
        // A close with no recorded creation, such as an older file being rewritten, is ignored.
        Long lastChange = this.pendingFiles.get(filePath);
        if (lastChange != null) {
          // Example: created at t and closed at t+3000 ms is checked; closed at t+8000 ms drops
          // the entry and logs Timeout. A file failing isScreenshot stays pending, so a later
          // close inside the window can still match it.
          if (System.currentTimeMillis() - lastChange.longValue() < 7000L) {
            if (isScreenshot(new File(filePath))) {
              ScreenshotObserver.this.notifyListeners(SystemInfoType.Screenshot, new StringDataValue(filePath));
              this.pendingFiles.remove(filePath);
            }
          }
          else {
            this.pendingFiles.remove(filePath);
            Logging.warning("LocalObserverScreenshot", "Timeout");
          }
        }
      }
    }

    private boolean isScreenshot(File f)
    {
      // Accepts only existing regular files ending in .png, .PNG, .jpg or .JPG, so mixed case such
      // as .Png is rejected, then reads just the image bounds without decoding pixels; an
      // undecodable file reports -1 and is rejected.
      if ((f != null) && (f.exists()) && (!f.isDirectory())) {
        String fileName = f.getName();
        if ((!fileName.endsWith(".png")) && (!fileName.endsWith(".PNG")) && (!fileName.endsWith(".jpg")) && (!fileName.endsWith(".JPG")))
        {
          Logging.error("LocalObserverScreenshot", "file not a png or jpeg");
          return false;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        if ((options.outWidth == -1) || (options.outHeight == -1)) {
          return false;
        }
        Logging.info("LocalObserverScreenshot", "Screenshot candidate found: " + options.outWidth + "x" + options.outHeight);
        // With a hardware menu button the image must match the screen exactly in either
        // orientation, e.g. 1080x1920 or 1920x1080 on a 1080x1920 screen; without one, a single
        // matching side is enough, so 1080x1794 also passes there.
        if (DisplayHelper.getInstance().hasHardwareMenuButton()) {
          if (((options.outWidth == this.screenWidth) && (options.outHeight == this.screenHeight)) || ((options.outWidth == this.screenHeight) && (options.outHeight == this.screenWidth)))
          {
            return true;
          }
        }
        else {
          if ((options.outWidth == this.screenWidth) || (options.outWidth == this.screenHeight)) {
            return true;
          }
          if ((options.outHeight == this.screenWidth) || (options.outHeight == this.screenHeight)) {
            return true;
          }
        }
        return false;
      }
      return false;
    }
  }

  class ScreenshotMonitor extends AbstractMonitor
  {
    private List<FileObserver> observers = new LinkedList<FileObserver>();
    /**
     * Keeps only subdirectories while walking Pictures.
     */
    private final FileFilter directoryFilter = new FileFilter() {
      @Override
      public boolean accept(File pathname) {
        return pathname.isDirectory();
      }
    };

    /**
     * Directories are chosen once here, so a folder created later is not watched until a new
     * monitor is built.
     */
    private ScreenshotMonitor()
    {
      boolean folderFound = false;
      String[] candidatePaths = getScreenshotCandidatePaths();
      int j = candidatePaths.length;
      for (int i = 0; i < j; i++)
      {
        String candidateName = candidatePaths[i];

        File potentialFolder = new File(candidateName);
        if ((potentialFolder.exists()) && (potentialFolder.isDirectory())) {
          folderFound = true;
          this.observers.add(new ScreenshotObserver.ScreenshotFileObserver(potentialFolder.getAbsolutePath()));
        }
      }

      // Fallback walk over a queue seeded with Pictures: each directory taken off gets its own
      // watcher and its subdirectories are appended, covering every level below; listFiles returns
      // null for missing or unreadable directories, which addFiles skips.
      if (!folderFound) {
        Logging.info("LocalObserverScreenshot", "listening recursive for screenshots");
        List<File> files2Observe = new LinkedList<File>();
        files2Observe.add(new File(getPicturesPath()));
        while (!files2Observe.isEmpty()) {
          File fileOrDir = (File)files2Observe.remove(0);
          this.observers.add(new ScreenshotObserver.ScreenshotFileObserver(fileOrDir.getAbsolutePath()));
          addFiles(files2Observe, fileOrDir.listFiles(this.directoryFilter));
        }
      }
    }

    @Override
    protected void onStart()
    {
      for (FileObserver dirObs : this.observers) {
        dirObs.startWatching();
      }
    }

    @Override
    protected void onStop() {
      for (FileObserver dirObs : this.observers) {
        dirObs.stopWatching();
      }
    }

    @Override
    protected void onDestroy()
    {
      if (this.observers != null)
        this.observers.clear();
      this.observers = null;
    }

    private String getPicturesPath()
    {
      return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    }

    private String getExternalStoragePath()
    {
      return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    private void addFiles(List<File> list, File[] files)
    {
      if ((files != null) && (files.length != 0))
        for (int i = 0; i < files.length; i++)
          list.add(files[i]);
    }

    /**
     * Builds three candidates per folder name, in the order Pictures/name, DCIM/name and storage
     * root/name; the constructor watches every one that exists, not just the first.
     */
    private String[] getScreenshotCandidatePaths()
    {
      ArrayList results = new ArrayList();
      String extDCIMPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
      for (int i = 0; i < ScreenshotObserver.SCREENSHOT_FOLDERS.length; i++)
      {
        results.add(getPicturesPath() + File.separatorChar + ScreenshotObserver.SCREENSHOT_FOLDERS[i]);
        results.add(extDCIMPath + File.separatorChar + ScreenshotObserver.SCREENSHOT_FOLDERS[i]);
        results.add(getExternalStoragePath() + File.separatorChar + ScreenshotObserver.SCREENSHOT_FOLDERS[i]);
      }
      return (String[])results.toArray(new String[results.size()]);
    }
  }
}
