/*
 * A started, unbound service that runs in the foreground with the notification stored in
 * TvNotificationManager.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixnevan.corelib.logging.Logging;

public class ScreenSharingService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logging.debug("MainService", "onCreate");

		final Notification notification = TvNotificationManager.getNotification();
		// Without a notification the service cannot enter the foreground, so it stops itself.
		if (notification != null) {
			startForeground(1, notification);
		} else {
			Logging.error("MainService", "Notification is null - stopping service");
			stopSelf();
		}
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
        Logging.debug("MainService", "onDestroy");
        // Passing false leaves the notification posted after the service leaves the foreground
        // state.
        stopForeground(false);
    }

	@Override
	@TargetApi(14)
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// Removing the app's task aborts the connection of the current session.
		SessionManager instance = SessionManager.getInstance();
		instance.onConnectionEvent(instance.getCurrentSessionId(),
				ConnectionEvent.ConnectionEventType.ACTION_CONNECT_ABORT);
	}
}
