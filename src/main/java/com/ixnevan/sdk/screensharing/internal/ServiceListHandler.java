/*
 * Provides the device's running services as a ServiceList value, either on demand through
 * getServiceList or pushed to listeners by a monitor. That monitor re-reads the list every 10000
 * period units.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.ActivityManager;

import java.util.List;

public class ServiceListHandler extends ManagedResourceHandler {

  public ServiceListHandler(MessageListener target) {
    super(target, new SystemInfoType[] {SystemInfoType.ServiceList});
  }

  @Override
  protected AbstractMonitor createMonitor() {
    return new ServiceListHandler.ServiceMonitor();
  }

  public static TypedValue getServiceList() {
    // The string "activity" is the platform's activity service name. The lookup returns an
    // ActivityManager, which is cast and asked for at most 500 running services.
    ActivityManager aManager = (ActivityManager) ContextHelper.getSystemService("activity");
    List<ActivityManager.RunningServiceInfo> services = aManager.getRunningServices(500);
    return new DataObjectValue(services);
  }

  class ServiceMonitor extends PeriodicMonitor {

    public ServiceMonitor() {
      super(10000);
    }

    @Override
    protected void onTick() {
      // get running services
      ActivityManager aManager = (ActivityManager) ContextHelper.getSystemService("activity");
      // Each tick takes a fresh snapshot and sends it under ServiceList to every listener, whether
      // or not the list changed.
      List<ActivityManager.RunningServiceInfo> services = aManager.getRunningServices(500);

      // populate data
      notifyListeners(SystemInfoType.ServiceList, new DataObjectValue(services));
    }
  }
}
