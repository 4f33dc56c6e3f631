/*
 * Contract for exposing the current Activity and telling registered listeners about its resume,
 * pause, creation and destruction; Callback signals that a job finished.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.Activity;

public interface ActivityProvider {
    void addListener(ActivityListener listener);
    void removeListener(ActivityListener listener);
    void clearListeners();

    Activity getActivity();

    interface ActivityListener {
        void onResume();
        void onPause();

        void onActivityCreated(Activity activity);
        void onActivityDestroyed(Activity activity);
    }

    interface Callback {
        void onFinished();
    }
}
