package com.ixnevan.sdk.screensharing.internal;

import java.util.List;

/**
 * Device info collector for Samsung devices, which keep the serial number printed on the device in
 * the property ril.serialnumber rather than in Build.SERIAL.
 */
class SamsungDeviceInfoCollector extends DeviceInfoCollector {

    @Override
    protected DeviceInfoItem getSerialNumber() {
        // Only the first output line is used. A null result, no output or an empty first line fall
        // back to the base collector.
        List<String> lines = HelperFuncs.runCommandLines("getprop ril.serialnumber");
        return lines != null && lines.size() > 0 && lines.get(0).length() > 0
                ? new DeviceInfoItem(DeviceInfoKey.SerialNumber, lines.get(0)) : super.getSerialNumber();
    }
}
