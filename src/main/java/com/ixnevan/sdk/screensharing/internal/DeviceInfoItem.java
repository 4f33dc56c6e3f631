package com.ixnevan.sdk.screensharing.internal;

/**
 * One device fact: the key string it is sent under and its value.
 */
public class DeviceInfoItem {
    private final DeviceInfoKey key;
    private final Object value;

    public DeviceInfoItem(DeviceInfoKey key, Object value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Returns the key's string form, not the DeviceInfoKey itself.
     */
    public String getKey() {
        return key.getKey();
    }

    public Object getValue() {
        return value;
    }
}
