/*
 * Reports whether external storage is writable, on SystemInfoType.ExternalDiskMounted. The
 * periodic DiskMountTask resolves the SD path when it starts, tests writability on each tick and
 * notifies listeners only when the result differs from the last one reported; the first tick
 * always notifies because no earlier state exists.
 */
package com.ixnevan.sdk.screensharing.internal;

class ExternalDiskObserver extends ManagedResourceHandler
{
  public ExternalDiskObserver(MessageListener listener)
  {
    super(listener, new SystemInfoType[] { SystemInfoType.ExternalDiskMounted });
  }

  @Override
  protected AbstractMonitor createMonitor()
  {
    return new DiskMountTask();
  }

  class DiskMountTask extends PeriodicMonitor
  {
    private BooleanProperty lastState = null;
    private String mountPath = null;

    public DiskMountTask()
    {
    }

    @Override
    protected void onStart()
    {
      this.mountPath = MonitorUtils.getExternalSdPath();
      super.onStart();
    }

    @Override
    protected void onStop()
    {
      // Clearing the path makes a restarted task resolve it again in onStart.
      this.mountPath = null;
      super.onStop();
    }

    @Override
    protected void onTick()
    {
      checkMount();
    }

    private void checkMount() {
      boolean isMounted = MonitorUtils.canWritePath(this.mountPath);
      BooleanProperty v = new BooleanProperty(isMounted);
      if (hasChanged(v))
        ExternalDiskObserver.this.notifyListeners(SystemInfoType.ExternalDiskMounted, v);
    }

    private boolean hasChanged(BooleanProperty v)
    {
      // lastState survives a stop, so after a restart a notification fires only if the mount state
      // changed in the meantime.
      if ((this.lastState == null) || (this.lastState.getBooleanValue() != v.getBooleanValue())) {
        this.lastState = v;
        return true;
      }
      return false;
    }
  }
}
