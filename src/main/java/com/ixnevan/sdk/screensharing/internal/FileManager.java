/*
 * Static helpers copy files into a "RemoteSupport" folder on external storage, zip files into that
 * folder, and read or write whole byte arrays through the app context's private file API.
 * copyFilesToExternalStorage turns path strings into File objects and passes them to
 * copyToExternalStorage. That method builds each target name, calls copyFile, and keeps only the
 * targets that exist afterwards. Every method except zipFiles is static synchronized, so those
 * calls hold the class lock one at a time. I/O failures are logged and turn into empty lists, null
 * or false instead of exceptions; copyFile only logs and deletes its target.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.os.Environment;

import com.ixnevan.corelib.logging.Logging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileManager
{
  private static List<File> copyToExternalStorage(List<File> paramList)
  {
    // Collects only the copies that exist after copying, so the list stays empty when storage is
    // not mounted.
    List<File> localLinkedList = new LinkedList<>();
    String str1 = Environment.getExternalStorageState();
    Logging.info("FileManager", "check storage");
    // "mounted" is the value of Environment.MEDIA_MOUNTED; in any other storage state the loop is
    // skipped and an empty list is returned.
    if ("mounted".equals(str1))
    {
      File localFile1 = Environment.getExternalStorageDirectory();
      File localFile2 = new File(localFile1, "RemoteSupport");
      // The result of mkdirs is ignored: if the folder is missing, each copyFile fails to open its
      // target, nothing is created, and the exists check below drops the file.
      localFile2.mkdirs();
      for (File localFile3 : paramList)
      {
        String str2 = localFile3.getName();
        File str3 = localFile3.getParentFile();
        // With no parent the empty string never equals the files directory path, and the parent
        // check below then leaves the prefix null.
        String str4 = "";
        if (str3 != null)
          str4 = str3.getAbsolutePath();
        File localFile4;
        File localFile5;
        String localObject1;
        // files outside the app's files directory are prefixed with their grandparent directory name
        if (!str4.equals(ContextHelper.getContext().getFilesDir().getAbsolutePath())
            && (localFile4 = localFile3.getParentFile()) != null
            && (localFile5 = localFile4.getParentFile()) != null)
          localObject1 = localFile5.getName();
        else
          localObject1 = null;
        if (localFile3.canRead())
        {
          // Example: /sdcard/logs/app/x.txt has the grandparent "logs" and is copied as
          // "logs_x.txt", while a file directly in the app's files directory keeps its plain name.
          String str6 = localObject1 != null ? localObject1 + "_" + str2 : str2;
          File localFile6 = new File(localFile2, str6);
          Logging.info("FileManager", "copyFilesToExternalStorage: copy " + str2);
          // copyFile reports nothing back, so success is judged afterwards by whether the target
          // exists.
          copyFile(localFile3, localFile6);
          if (localFile6.exists())
            localLinkedList.add(localFile6);
          else
            Logging.error("FileManager", "copyFilesToExternalStorage: copy " + str2 + " failed");
          continue;
        }
        // Unreadable or missing files are logged and left out of the result.
        Logging.error("FileManager", "copyFilesToExternalStoragef: copy " + str2 + " failed: file not found");
      }
    }
    return localLinkedList;
  }

  /**
   * Copies in 1024-byte chunks; on FileNotFoundException or IOException it deletes the target, so
   * callers that test exists() treat the copy as failed.
   */
  public static synchronized void copyFile(File paramFile1, File paramFile2)
  {
    try
    {
      FileInputStream localFileInputStream = new FileInputStream(paramFile1);
      FileOutputStream localFileOutputStream = new FileOutputStream(paramFile2);
      Logging.info("FILE", "Transfer Data");
      byte[] arrayOfByte = new byte[1024];
      while (true)
      {
        int i = localFileInputStream.read(arrayOfByte);
        // read returns -1 at end of stream; it can return 0 only for an empty buffer, which this
        // 1024-byte buffer never is.
        if (i <= 0)
          break;
        localFileOutputStream.write(arrayOfByte, 0, i);
      }
      Logging.info("FILE", "copy done!");
      localFileInputStream.close();
      localFileOutputStream.close();
      return;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      Logging.error("FileManager", "copy: File not found Exception!");
      localFileNotFoundException.printStackTrace();
      paramFile2.delete();
    }
    catch (IOException localIOException)
    {
      Logging.error("FileManager", "copy: IOException Exception!");
      localIOException.printStackTrace();
      paramFile2.delete();
    }
  }

  /**
   * A null list gives an empty result, and null entries are logged and skipped. The result holds
   * the absolute paths of the successful copies, in input order.
   */
  public static synchronized List<String> copyFilesToExternalStorage(List<String> paramList)
  {
    List<String> localObject1 = new LinkedList<>();
    if (paramList != null)
    {
      List<File> localArrayList = new ArrayList<>(paramList.size());
      for (String str1 : paramList)
      {
        if (str1 != null)
          localArrayList.add(new File(str1));
        else
          Logging.error("FileManager", "copyFilesToExternalStorage: input filename is null");
      }
      List<File> localList = copyToExternalStorage(localArrayList);
      // Nulls are already removed here, so a count mismatch means some copies failed, some inputs
      // were unreadable, or storage was not mounted.
      if (localList.size() != localArrayList.size())
        Logging.warning("FileManager", "copyFilesToExternalStorageS: input and output file count differs");
      for (File localFile : localList)
      {
        String str2 = localFile.getAbsolutePath();
        localObject1.add(str2);
      }
    }
    return localObject1;
  }

  public static synchronized byte[] readFromFile(File paramFile)
  {
    byte[] arrayOfByte1 = null;
    FileInputStream localFileInputStream = null;
    try
    {
      // toString() of the File is used as a file name inside the app's private files area, not as
      // an absolute path.
      localFileInputStream = ContextHelper.getContext().openFileInput(paramFile.toString());
      // available() is taken as the whole file size, and a single read must fill the buffer; a
      // short read returns null.
      int i = localFileInputStream.available();
      byte[] arrayOfByte2 = new byte[i];
      if (localFileInputStream.read(arrayOfByte2) == i)
        arrayOfByte1 = arrayOfByte2;
      else
        Logging.error("FileManager", "readRawData could not read complete data");
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      // a missing file yields null without logging
    }
    catch (IOException localIOException)
    {
      Logging.error("FileManager", "readRawData " + localIOException.getMessage());
    }
    finally
    {
      if (localFileInputStream != null)
      {
        try
        {
          localFileInputStream.close();
        }
        catch (IOException localIOException1)
        {
          Logging.error("FileManager", "readFromFile close " + localIOException1.getMessage());
        }
      }
    }
    return arrayOfByte1;
  }

  /**
   * Mode 0 is Context.MODE_PRIVATE, which replaces any existing content. The result is true once
   * the write call returns, even if the close that follows fails.
   */
  public static synchronized boolean writeToFile(File paramFile, byte[] paramArrayOfByte)
  {
    FileOutputStream localFileOutputStream = null;
    boolean bool = false;
    try
    {
      localFileOutputStream = ContextHelper.getContext().openFileOutput(paramFile.toString(), 0);
      localFileOutputStream.write(paramArrayOfByte);
      bool = true;
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      Logging.error("FileManager", "writeRawData " + localFileNotFoundException.getMessage());
    }
    catch (IOException localIOException)
    {
      Logging.error("FileManager", "writeRawData " + localIOException.getMessage());
    }
    finally
    {
      if (localFileOutputStream != null)
      {
        try
        {
          localFileOutputStream.close();
        }
        catch (IOException localIOException2)
        {
          Logging.error("FileManager", "writeRawData close " + localIOException2.getMessage());
        }
      }
    }
    return bool;
  }

  /**
   * Builds the zip named paramString in the "RemoteSupport" folder and returns it, or null on any
   * I/O failure. Each non-null path becomes one entry.
   */
  public static File zipFiles(List<String> paramList, String paramString)
  {
    File localFile = Environment.getExternalStorageDirectory();
    File localFile2 = new File(localFile, "RemoteSupport");
    // As in copyToExternalStorage, a failed mkdirs shows up as a FileNotFoundException when the
    // output stream is opened, and the method returns null.
    localFile2.mkdirs();
    File localObject1 = new File(localFile2, paramString);
    try
    {
      ZipOutputStream localZipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(localObject1)));
      byte[] arrayOfByte = new byte[1024];
      for (int i = 0; i < paramList.size(); i++)
      {
        String str = paramList.get(i);
        if (str != null)
        {
          // A missing input throws FileNotFoundException, which is caught below, so the whole zip
          // fails and null is returned.
          FileInputStream localFileInputStream = new FileInputStream(str);
          BufferedInputStream localBufferedInputStream = new BufferedInputStream(localFileInputStream, 1024);
          try
          {
            // The entry name is the text after the last '/': "/a/b/log.txt" becomes "log.txt", and
            // a path with no '/' keeps its full text because lastIndexOf gives -1. Two inputs with
            // the same base name make putNextEntry throw a ZipException, an IOException, so null
            // is returned.
            ZipEntry localZipEntry = new ZipEntry(str.substring(1 + str.lastIndexOf('/')));
            localZipOutputStream.putNextEntry(localZipEntry);
            while (true)
            {
              int j = localBufferedInputStream.read(arrayOfByte, 0, 1024);
              if (j == -1)
                break;
              localZipOutputStream.write(arrayOfByte, 0, j);
            }
          }
          finally
          {
            localBufferedInputStream.close();
          }
        }
        else
        {
          Logging.error("FileManager", "zip: input file is null");
        }
      }
      // Closing writes the zip's central directory; without it the archive would not be readable.
      localZipOutputStream.close();
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      Logging.error("FileManager", "zip: FileNotFoundException: " + localFileNotFoundException.getMessage());
      localObject1 = null;
    }
    catch (IOException localIOException)
    {
      Logging.error("FileManager", "zip: IOException: " + localIOException.getMessage());
      localObject1 = null;
    }
    return localObject1;
  }
}
