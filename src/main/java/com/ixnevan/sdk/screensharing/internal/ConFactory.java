/*
 * Picks a device info provider by Build.MANUFACTURER: one exact manufacturer string gets a
 * specialized collector, all others the default.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.os.Build;

class ConFactory
{
    public static DeviceInfoProvider create()
    {
        if ("samsung".equals(Build.MANUFACTURER)) {
            return new SamsungDeviceInfoCollector();
        }
        return new DeviceInfoCollector();
    }
}
