package com.ixnevan.sdk.screensharing.internal;

/**
 * A settings entry; the string from getKey, not the constant name, identifies it in the store.
 */
public interface SettingKey {
    /**
     * Keep this string stable; stored entries are found by it.
     */
    String getKey();
}
