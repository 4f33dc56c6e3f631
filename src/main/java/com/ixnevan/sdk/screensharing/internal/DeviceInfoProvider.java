/*
 * Supplies the collected device information items to callers as one list.
 */
package com.ixnevan.sdk.screensharing.internal;

import java.util.List;

interface DeviceInfoProvider {

    List<DeviceInfoItem> getDeviceInfoItems();  

}
