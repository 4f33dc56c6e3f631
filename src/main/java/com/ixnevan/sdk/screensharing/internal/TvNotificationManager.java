package com.ixnevan.sdk.screensharing.internal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.ixnevan.corelib.logging.Logging;

/**
 * Static holder for the app context, the shared toast and the stored notification; setContext must
 * run before any call that reads context.
 */
public class TvNotificationManager {
	private static Context           context      = null;
	private static Notification      notification = null;
	private static Toast             toast        = null;
	private static Toast             lastToast    = null;

	public static void setContext(Context aContext) {
		context = aContext;
	}

	public static void showToast(String message) {
		if (context == null) {
			Logging.error("TVNotificationManager", "message: could not show toast. No context available");
		} else {
			showToast(context, message);
		}
	}

	public static void showToast(final Context aContext, final String message) {
		// Toasts may only be touched on the main thread, so all work is posted there.
		ExecutorType.MAIN.execute(new Runnable() {
			@Override
			public void run() {
				// One Toast is reused and only its text is replaced, so a new message replaces the
				// visible one instead of queueing behind it.
				if (toast == null) {
					toast = Toast.makeText(aContext, message, Toast.LENGTH_LONG);
				} else {
					toast.setText(message);
				}
				toast.show();
			}
		});
	}

	public static void showToast(int resId) {
		if (context == null) {
			Logging.error("TVNotificationManager", "message: could not show toast. No context available");
		} else {
			showToast(context, resId);
		}
	}

	public static void showToast(Context aContext, int resId) {
		// Throws if resId is not a string resource of this context.
		String message = aContext.getString(resId);
		if (message != null) {
			showToast(aContext, message);
		}
	}

	public static void showMessage(int resId) {
		if (context == null) {
			Logging.error("TVNotificationManager", "message: could not show message. No context available");
		} else {
			showMessage(context.getString(resId));
		}
	}

	/**
	 * Shows the message in a toast of its own, which replaces the previous message but leaves the
	 * shared toast of showToast alone.
	 */
	public static void showMessage(final String message) {
		if (context == null) {
			Logging.error("TVNotificationManager", "message: could not show message. No context available");
			return;
		}
		ExecutorType.MAIN.execute(new Runnable() {
			@Override
			public void run() {
				if (lastToast != null) {
					lastToast.cancel();
				}
				lastToast = Toast.makeText(context, message, Toast.LENGTH_LONG);
				lastToast.show();
			}
		});
	}

	public static Notification createNotification(String title, String message, String ticker, int iconId, boolean ongoing) {
		return createNotification(title, message, ticker, iconId, false, ongoing);
	}

	public static Notification createNotification(String title, String message, String ticker, int iconId, boolean ongoing, Intent contentIntent) {
		return createNotification(title, message, ticker, iconId, false, ongoing, contentIntent);
	}

	public static Notification createOngoingNotification(String title, String message, String ticker, int iconId, boolean ongoing) {
		return createNotification(title, message, ticker, iconId, true, ongoing);
	}

	private static Notification createNotification(String title, String message, String ticker, int iconId, boolean big, boolean ongoing) {
		// Tapping the notification relaunches this app's launch activity, or its TV launch activity
		// when no standard one is declared.
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (notificationIntent == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			notificationIntent = context.getPackageManager().getLeanbackLaunchIntentForPackage(context.getPackageName());
		}
		if (notificationIntent == null) {
			notificationIntent = new Intent();
		}
		// Start in a new task and bring to front if the activity is already running
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return createNotification(title, message, ticker, iconId, big, ongoing, notificationIntent);
	}

	/**
	 * Creates a notification object. You need to call showNotification with the id you want to
	 * give the notification
	 * 
	 * @param title
	 *            Title of the notification
	 * @param message
	 *            Message text of the notification
	 * @param ticker
	 *            Ticker text of the notification
	 * @param iconId
	 *            An icon resource id that is drawn in the status bar
	 * @param big
	 *            If true the message is shown in a big text style
	 * @param ongoing
	 *            If true we create an ongoing notification
	 * @param contentIntent
	 *            Intent that is started if clicked on.
	 * @return Ready created notification instance
	 */
	private static Notification createNotification(String title, String message, String ticker, int iconId, boolean big, boolean ongoing, Intent contentIntent) {

		// The flag value is PendingIntent.FLAG_UPDATE_CURRENT, so an existing pending intent with
		// request code 0 gets the new extras.
		PendingIntent pending = PendingIntent.getActivity(context, 0, contentIntent, 134217728);
		long when = System.currentTimeMillis();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(iconId);
        builder.setTicker(ticker);
        builder.setWhen(when);
        builder.setContentText(message);
        builder.setContentTitle(title);
        builder.setContentIntent(pending);

        if (big) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(title);
            bigTextStyle.bigText(message);
            builder.setStyle(bigTextStyle);
        }

        Notification result = builder.build();

		if (ongoing) {
            // Assignment replaces every flag the builder set, not only adding the ongoing bit.
            result.flags = Notification.FLAG_ONGOING_EVENT;
        }
		return result;
	}

	public static void setNotification(Notification _notification) {
		notification = _notification;
	}

	public static Notification getNotification() {
		return notification;
	}

	/**
	 * Reusing an id replaces the notification already shown under it.
	 */
	public static void showNotification(Notification notification, int id) {
		// get the notification manager
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.notify(id, notification);
		} else {
			Logging.error("TVNotificationManager", "showNotification: NotificationManager is NULL");
		}
	}

	public static void cancelNotification(int id) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null) {
			notificationManager.cancel(id);
		} else {
			Logging.error("TVNotificationManager", "removeNotification: NotificationManager is NULL");
		}
	}

	/**
	 * The delay is passed straight to ScheduledRunnable.scheduleOnce.
	 */
	public static void cancelNotificationDelayed(final int id, int delay) {
		ScheduledRunnable runnable = new ScheduledRunnable(new Runnable() {
			@Override
			public void run() {
				cancelNotification(id);
			}
		});
		runnable.scheduleOnce(delay);
	}
}
