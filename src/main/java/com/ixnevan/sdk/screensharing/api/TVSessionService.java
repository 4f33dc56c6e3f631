package com.ixnevan.sdk.screensharing.api;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixnevan.corelib.logging.Logging;

/**
 * The foreground service the host app adds to its manifest. SessionServiceController starts it
 * with the notification to show in the extra "com.ixnevan.service.notification" and stops it.
 */
public class TVSessionService extends Service
{
	@Override
	public IBinder onBind(Intent intent)
	{
		// The service is only started, never bound, so binding is refused.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Notification notification =
				intent != null ? (Notification)intent.getParcelableExtra("com.ixnevan.service.notification") : null;
		// Without a notification the service cannot run in the foreground, so it stops itself.
		if (notification != null)
		{
			// The foreground notification id must be non-zero; this service always uses 1.
			startForeground(1, notification);
		}
		else
		{
			Logging.error("TVSessionService", "Notification is null - stopping service");
			stopSelf();
		}
		// If the system kills the service, it is not recreated on its own; only a new start
		// command brings it back.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// true also removes the notification, not just the foreground state.
		stopForeground(true);
	}
}
