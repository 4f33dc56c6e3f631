/*
 * Starts and stops ScreenSharingService, and hands it the notification it shows in the foreground.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ixnevan.corelib.logging.Logging;

public class ServiceLauncher {

	public static void startService(Context context, Notification notification) {
		Logging.debug("DummyService", "starting service");
		// Stored before starting because the service reads it in onCreate.
		TvNotificationManager.setNotification(notification);

		// be careful! startService can return a null value
		ComponentName cn = context.startService(new Intent(context, ScreenSharingService.class));
		// A null result means the service component could not be found; the failure is only logged
		// and not reported to the caller.
		if (cn == null) {
			Logging.error("DummyService", "Failed to start main service");
		}
	}

	public static void stopService(Context context) {
		Logging.debug("DummyService", "stopping service");
		context.stopService(new Intent(context, ScreenSharingService.class));
	}

}
