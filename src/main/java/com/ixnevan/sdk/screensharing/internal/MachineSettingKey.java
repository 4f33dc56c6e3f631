package com.ixnevan.sdk.screensharing.internal;

/**
 * Keys of the machine scope settings.
 */
public enum MachineSettingKey implements SettingKey {
    P_REGISTERED_CLIENT_ID("RegisteredClientID");

    private final String key;

    private MachineSettingKey(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return this.key;
    }
}
