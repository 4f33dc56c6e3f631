package com.ixnevan.sdk.screensharing.internal;

import android.content.res.Resources;

import com.ixnevan.sdk.screensharing.R;

public class BuildFlags {

    /** Set if app is built in standalone RemoteControl mode. */
    public final static boolean IS_REMOTE_CONTROL;
    /** Set if app is built with meeting mode. */
    public final static boolean IS_MEETING;

    /* Different flavors of Quick Support. */
    /** Set if app is built as QuickSupport. */
    public final static boolean IS_QUICK_SUPPORT;
    /** Set if app is built as Marketable (Google Play store) QuickSupport. */
    public final static boolean IS_QUICK_SUPPORT_FROM_PLAY_STORE;
    /** Set if app is built as Marketable (Samsung Apps) QuickSupport. */
    public final static boolean IS_QUICK_SUPPORT_FROM_SAMSUNG_APPS;
    /** Set if app is built as part of a ScreenSharing SDK..  */
    public final static boolean IS_SCREEN_SHARING_SDK;

    /* Fixed features of this SDK build. */
    /** Set if VoIP audio with the partner is built in. */
    public final static boolean voipBuild = true;
    /** Set if the partner's remote sound is built in. */
    public final static boolean remoteAudioBuild = true;
    /** Set if the account may log in automatically with stored credentials. */
    public final static boolean autoLoginEnabled = true;
    /** Set to require the newest protocol and send statistics for every session. */
    public final static boolean forceFeatures = false;

    /**
     * Resource booleans are read once at class load, so ContextHelper must already provide resources.
     */
    static
    {
        Resources resources = ContextHelper.getResources();
        IS_REMOTE_CONTROL                       = resources.getBoolean(R.bool.tv_isRemoteControl);
        IS_MEETING                              = resources.getBoolean(R.bool.tv_isMeeting);
        IS_QUICK_SUPPORT                        = resources.getBoolean(R.bool.tv_isQuickSupport);
        IS_QUICK_SUPPORT_FROM_PLAY_STORE        = resources.getBoolean(R.bool.tv_isQuickSupportFromPlayStore);
        IS_QUICK_SUPPORT_FROM_SAMSUNG_APPS      = resources.getBoolean(R.bool.tv_isQuickSupportFromSamsungApps);
        IS_SCREEN_SHARING_SDK					= resources.getBoolean(R.bool.tv_isScreenSharingSDK);
    }

    public static String getEdition()
    {
        // Checked in order, so QuickSupport or SDK wins over meeting and remote-control flags; any
        // other build yields "CL".
        if (IS_QUICK_SUPPORT || IS_SCREEN_SHARING_SDK)
        {
            return "QS";
        }
        if (IS_MEETING)
        {
            return "QJ";
        }
        if (IS_REMOTE_CONTROL)
        {
            return "CL";
        }
        return "CL";
    }

    public static String getVersionString() {
        StringBuilder builder = new StringBuilder();
        // Builds "9.0.2372" followed by the edition, e.g. "9.0.2372 QS".
        builder.append(9);
        builder.append('.');
        builder.append(0);
        builder.append('.');
        builder.append(2372);

        String edition = getEdition();
        if (edition != null) {
            builder.append(" ").append(edition);
        }
        return builder.toString();
    }
}
