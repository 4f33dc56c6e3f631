package com.ixnevan.sdk.screensharing.internal;

import android.util.SparseArray;

/**
 * Codes 1 to 6 are fixed here; the rest take their monitoring feature's code. All codes must
 * differ, or fromCode returns only the type declared last.
 */
public enum SystemInfoType {
    AppEvents(1),
    ProcessList(2),
    ServiceList(3),
    SystemLogs(4),
    Screenshot(5),
    WifiConfigs(6),
    CpuUsage(FeatureCode.MM_CPUUSAGE),
    CpuFrequency(FeatureCode.MM_CPUFREQUENCY),
    BatteryLevel(FeatureCode.MM_BATTERYLEVEL),
    BatteryChargingState(FeatureCode.MM_BATTERYCHARGINGSTATE),
    BatteryTemperature(FeatureCode.MM_BATTERYTEMPERATURE),
    RamUsage(FeatureCode.MM_RAMUSAGE),
    WifiEnabled(FeatureCode.MM_WIFIENABLED),
    WifiIpAddress(FeatureCode.MM_WIFIIPADDRESS),
    WifiSSID(FeatureCode.MM_WIFISSID),
    WifiMacAddress(FeatureCode.MM_WIFIMACADDRESS),
    DiskUsageInternal(FeatureCode.MM_DISKUSAGEINTERNAL),
    DiskUsageExternal(FeatureCode.MM_DISKUSAGEEXTERNAL),
    ExternalDiskMounted(FeatureCode.MM_EXTERNALDISKMOUNTED),
    BluetoothEnabled(FeatureCode.MM_BLUETOOTHENABLED);

    private final int code;

    private final static SparseArray<SystemInfoType> valuesByCode =
            new SparseArray<SystemInfoType>(SystemInfoType.values().length);
    static {
        // values() can be used here because enum constants are created before this static block
        // runs.
        for (final SystemInfoType value : SystemInfoType.values()) {
            valuesByCode.put(value.code, value);
        }
    }

    public static SystemInfoType fromCode(int code) {
        // Null for a code that no type has.
        return valuesByCode.get(code);
    }

    private SystemInfoType(int code) {
        this.code = code;
    }

    private SystemInfoType(FeatureCode code) {
        this.code = code.getCode();
    }

    public int getCode() {
        return code;
    }
}
