/*
 * Reports the running app processes on SystemInfoType.ProcessList. ProcessListTask is a periodic
 * monitor that, on every tick, sends the current list to listeners whether or not it changed.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.ActivityManager;

import java.util.List;

public class ProcessListObserver extends ManagedResourceHandler
{
  public ProcessListObserver(MessageListener listener)
  {
    super(listener, new SystemInfoType[] { SystemInfoType.ProcessList });
  }

  @Override
  protected AbstractMonitor createMonitor()
  {
    return new ProcessListTask();
  }

  /**
   * Queries the activity service at call time and wraps its result in a DataObjectValue; it is
   * static, so it works without an observer instance.
   */
  public static TypedValue getProcessList() {
    ActivityManager manager = (ActivityManager)ContextHelper.getSystemService("activity");
    List<ActivityManager.RunningAppProcessInfo> processList = manager.getRunningAppProcesses();
    return new DataObjectValue(processList);
  }

  class ProcessListTask extends PeriodicMonitor
  {
    public ProcessListTask()
    {
      // 10000L is the interval handed to PeriodicMonitor for this task.
      super(10000L);
    }

    @Override
    protected void onTick() {
      ProcessListObserver.this.notifyListeners(SystemInfoType.ProcessList, ProcessListObserver.getProcessList());
    }
  }
}
