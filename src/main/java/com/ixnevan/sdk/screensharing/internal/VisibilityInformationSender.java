/*
 * Reports visibility changes to a ScreenSharingListener2 as session-changed stream commands,
 * driven by activity callbacks registered on construction until unregister. A destroyed activity
 * schedules the value 512 after one second. A created activity cancels that pending send or, when
 * none is pending, sends 1024 at once, so a destroy followed by a create within a second sends
 * nothing.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.Activity;

import com.ixnevan.corelib.logging.Logging;

public class VisibilityInformationSender {
    private ScheduledRunnable timer = null;
    private final ActivityProvider.ActivityListener activityListener = new ActivityProvider.ActivityListener() {
        @Override
        public void onActivityCreated(Activity activity) {
            Logging.info("VisibilityInformationSender", "Activity resumed");
            if(VisibilityInformationSender.this.timer != null) {
                VisibilityInformationSender.this.timer.cancelTask();
                VisibilityInformationSender.this.timer = null;
            } else {
                VisibilityInformationSender.this.sendVisibility(1024);
            }

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Logging.info("VisibilityInformationSender", "Activity paused.");
            // Any pending send is cancelled and replaced, so repeated destroys restart the
            // one-second wait.
            if(VisibilityInformationSender.this.timer != null) {
                VisibilityInformationSender.this.timer.cancelTask();
            }
            VisibilityInformationSender.this.timer = new ScheduledRunnable(VisibilityInformationSender.this.delayedRunnable);
            VisibilityInformationSender.this.timer.scheduleOnce(1000L);
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }
    };
    private final Runnable delayedRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the field before sending lets the next created activity send 1024 again
            // instead of cancelling a finished timer.
            VisibilityInformationSender.this.timer = null;
            VisibilityInformationSender.this.sendVisibility(512);
        }
    };
    private final ScreenSharingListener2 listener;
    private final ActivityProvider activityProvider;

    public VisibilityInformationSender(ActivityProvider activityProvider, ScreenSharingListener2 listener) {
        this.listener = listener;
        this.activityProvider = activityProvider;
        this.activityProvider.addListener(this.activityListener);
    }

    public void unregister() {
        this.activityProvider.removeListener(this.activityListener);
    }

    private void sendVisibility(int visibility) {
        StreamCommand command = new StreamCommand(CommandContext.TVCmdSessionChanged);
        command.put(CommandContext.EventField.EventValue, visibility);
        // The value travels as the EventValue field of a TVCmdSessionChanged command passed to
        // onReset.
        this.listener.onReset(command);
    }
}
