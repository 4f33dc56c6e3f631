/*
 * Keeps TVSessionService and its notification in step with app visibility and session state. After
 * start registers the listener, a pause marks the app hidden and stops the service. A resume shows
 * one notification, chosen in this order: still connected first, then session started, then
 * waiting. Showing a notification starts the service with it if the service is not running, or
 * else replaces notification 1. Session events set their pending flags under stateLock and show
 * the notification at once only while the app is visible.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.api.TVSessionService;

import java.util.concurrent.atomic.AtomicBoolean;

public class SessionServiceController
{
  /**
   * compareAndSet sends each start or stop intent only on a real transition; a repeated request
   * just logs a warning.
   */
  private final AtomicBoolean serviceRunning = new AtomicBoolean(false);
  private final ActivityProvider activityMonitor;
  private final Context appContext;
  private boolean appVisible = false;
  private boolean sessionStartPending = false;
  private String sessionName = "";
  private boolean stillConnectedPending = false;
  private final Object stateLock = new Object();
  /**
   * Set to the class of the last destroyed activity and cleared when an activity is created;
   * createContentIntent uses it to choose the notification's target.
   */
  private Class<? extends Activity> activityClass = null;

  private final ActivityProvider.ActivityListener lifecycleListener = new ActivityProvider.ActivityListener()
  {
    @Override
    public void onActivityCreated(Activity acitivty)
    {
        activityClass = null;
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        activityClass = activity.getClass();
    }

    @Override
    public void onPause() {
      synchronized (stateLock) {
        appVisible = false;
      }
      SessionServiceController.this.stopService();
    }

    // The state lock is held while the notification is built and shown, so a session event cannot
    // change the flags partway through.
    @Override
    public void onResume()
    {
      synchronized (stateLock) {
        appVisible = true;
        if (stillConnectedPending)
          showStillConnectedNotification();
        else if (sessionStartPending)
          showSessionStartedNotification();
        else
          showWaitingNotification();
      }
    }
  };

  public SessionServiceController(Context appContext, ActivityProvider activityMonitor)
  {
    this.activityMonitor = activityMonitor;
    this.appContext = appContext.getApplicationContext();
  }

  public void start()
  {
    activityMonitor.addListener(lifecycleListener);
  }

  /**
   * The listener is removed before the service is stopped. The running check avoids the warning
   * that stopService logs when nothing is running.
   */
  public void stop()
  {
    activityMonitor.removeListener(lifecycleListener);

    if (serviceRunning.get())
      stopService();
  }

  /**
   * While the app is hidden the flag stays set, so the next resume shows the started notification.
   */
  public void onSessionStarted(String sessionName)
  {
    this.sessionName = sessionName;
    synchronized (stateLock) {
      sessionStartPending = true;
      if (appVisible)
        showSessionStartedNotification();
    }
  }

  /**
   * Only clears the flags and leaves the current notification in place; the next resume falls
   * through to the waiting notification.
   */
  public void onSessionEnded()
  {
    synchronized (stateLock) {
      sessionStartPending = false;
      stillConnectedPending = false;
    }
  }

  public void onStillConnected() {
    synchronized (stateLock) {
      stillConnectedPending = true;
      if (appVisible)
        showStillConnectedNotification();
    }
  }

  /**
   * The notification travels to the service as the "com.ixnevan.service.notification" intent
   * extra.
   */
  private void startService(String title, String message, String ticker) {
    if (!serviceRunning.compareAndSet(false, true)) {
      Logging.warning("SessionServiceController", "startService: Service already running");
      return;
    }
    Notification notification = TvNotificationManager.createNotification(title, message, ticker, 
        R.drawable.tv_notification_icon, false, 
        createContentIntent());

    Intent intent = new Intent(appContext, TVSessionService.class);
    intent.putExtra("com.ixnevan.service.notification", notification);
    appContext.startService(intent);
  }

  private void stopService() {
    if (!serviceRunning.compareAndSet(true, false)) {
      Logging.warning("SessionServiceController", "stopService: Service not running");
      return;
    }
    Intent intent = new Intent(appContext, TVSessionService.class);
    appContext.stopService(intent);
  }

  private void showWaitingNotification() {
    String title = appContext.getString(R.string.tv_teamviewer);
    String message = appContext.getString(R.string.tv_qs_notification_waiting_content);
    String ticker = appContext.getString(R.string.tv_qs_notification_waiting_content);

    // If the service is already running, only notification 1 is replaced; otherwise the service is
    // started carrying this notification.
    if (serviceRunning.get()) {
      Notification notification = TvNotificationManager.createNotification(title, message, ticker, 
          R.drawable.tv_notification_icon, false, 
          createContentIntent());
      TvNotificationManager.showNotification(notification, 1);
    }
    else {
      startService(title, message, ticker);
    }
  }

  private void showSessionStartedNotification() {
    String title = appContext.getString(R.string.tv_teamviewer);
    // The session name comes from the last onSessionStarted call.
    String message = HelperFuncs.formatString(R.string.tv_rs_event_session_started, new Object[] { sessionName });

    if (serviceRunning.get()) {
      Notification notification = TvNotificationManager.createNotification(title, message, message, 
          R.drawable.tv_notification_icon, false, 
          createContentIntent());
      TvNotificationManager.showNotification(notification, 1);
    }
    else {
      startService(title, message, message);
    }
  }

  private void showStillConnectedNotification() {
    String title = appContext.getString(R.string.tv_teamviewer);
    String message = appContext.getString(R.string.tv_tickertext_still_connected);
    String ticker = appContext.getString(R.string.tv_tickertext_still_connected);

    if (serviceRunning.get()) {
      Notification notification = TvNotificationManager.createNotification(title, message, ticker, 
          R.drawable.tv_notification_icon, false, 
          createContentIntent());
      TvNotificationManager.showNotification(notification, 1);
    }
    else {
      startService(title, message, ticker);
    }
  }

  /**
   * With no recorded activity, the app's launcher intent gets NEW_TASK and SINGLE_TOP. Otherwise
   * the intent targets the recorded activity class with CLEAR_TOP and SINGLE_TOP, so an existing
   * instance is brought forward instead of being stacked.
   */
  private Intent createContentIntent()
  {
      Intent intent;
      if (activityClass == null)
      {
          Logging.warning("SessionServiceController", "Using launcher intent for notification.");
          intent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                  Intent.FLAG_ACTIVITY_SINGLE_TOP);
      }
      else
      {
          intent = new Intent(appContext, activityClass);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                  Intent.FLAG_ACTIVITY_SINGLE_TOP);
      }

      return intent;
  }
}
