package com.ixnevan.sdk.screensharing.internal;

import android.os.MemoryFile;

import com.ixnevan.corelib.logging.Logging;

import java.io.FileDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MemoryFileHelper
{
  /**
   * Resolved once at class load; null if the method is absent, and every later call then returns
   * null.
   */
  private static final Method getFileDescriptorMethod = findMethod("getFileDescriptor");
  
  MemoryFileHelper() {}
  
  /**
   * Returns null when the method could not be found or the reflective call failed; callers must
   * check for null.
   */
  public static FileDescriptor getFileDescriptor(MemoryFile mf)
  {
    FileDescriptor fd = null;
    try
    {
      if (getFileDescriptorMethod != null) {
        fd = (FileDescriptor)getFileDescriptorMethod.invoke(mf, new Object[0]);
      } else {
        Logging.error("MemoryFileHelper", "getFileDescriptor: Error - Nullpointer");
      }
    }
    catch (IllegalAccessException e)
    {
      Logging.error("MemoryFileHelper", "getFileDescriptor: Error - IllegalAccess");
    }
    catch (InvocationTargetException e)
    {
      Logging.error("MemoryFileHelper", "getFileDescriptor: Error - InvocationTarget");
    }
    return fd;
  }
  
  private static Method findMethod(String methodName)
  {
    Method method = null;
    try
    {
      // getDeclaredMethod finds non-public methods too, but invoking one may still raise
      // IllegalAccessException, which is caught below.
      method = MemoryFile.class.getDeclaredMethod(methodName, new Class[0]);
    }
    catch (NoSuchMethodException e)
    {
      Logging.error("MemoryFileHelper", "getMethod(): Error - NoSuchMethod");
    }
    return method;
  }
}
