package com.ixnevan.sdk.screensharing.internal;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

/**
 * Holds one process-wide application context that the static helpers use.
 */
public class ContextHelper {

    private static Context appContext;

    /**
     * method to set context for library
     * Passed context will be converted to application context
     *
     * @param context current context
     */
    public static void setContext(Context context) {
        // Storing the application context rather than the passed one avoids keeping an Activity
        // alive; a null argument throws here.
        appContext = context.getApplicationContext();
    }

    /**
     * get saved application context
     *
     * @return current application Context
     */
    public static Context getContext() {
        // Returns null until setContext has been called, so every helper below throws
        // NullPointerException before that.
        return appContext;
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    public static String getString(int resId) {
        return getContext().getString(resId);
    }

    public static String getFormattedString(int formatResId, Object... args) {
        return getContext().getString(formatResId, args);
    }

    public static Object getSystemService(String service) {
        return getContext().getSystemService(service);
    }

    /**
     * Starts the activity from the application context, not from an Activity.
     */
    public static void startActivity(Intent intent) {
        getContext().startActivity(intent);
    }


}
