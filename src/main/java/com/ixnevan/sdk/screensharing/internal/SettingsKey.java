package com.ixnevan.sdk.screensharing.internal;

/**
 * Keys of the user scope settings.
 */
public enum SettingsKey implements SettingKey {
    /**
     * Changing a key string leaves values stored under the old string unreachable.
     */
    P_CQS_LAST_CONFIGURATION_ID("CQSLastConfigurationId"),
    P_CQS_LAST_INSTANTSUPPORT_SESSIONID("CQSLastInstantSupportSessionId"),
    P_ACCOUNT_EMAIL("AccountEmail");

    private final String key;

    private SettingsKey(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return this.key;
    }
}
