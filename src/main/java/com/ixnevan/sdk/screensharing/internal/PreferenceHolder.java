/*
 * Keeps the app's default SharedPreferences in a static field; getPreferences returns null until
 * init has run with a Context.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHolder {
    private static SharedPreferences preferences = null;

    public static void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Warning: Could be null
     */
    public static SharedPreferences getPreferences() {
        return preferences;
    }
}
