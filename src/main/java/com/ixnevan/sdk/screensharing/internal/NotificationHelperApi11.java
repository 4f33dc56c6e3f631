package com.ixnevan.sdk.screensharing.internal;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

/**
 * Builds a notification with android.app.Notification.Builder from API 11, taking icon, ticker,
 * sound, lights and flags from the prepared notification.
 */
class NotificationHelperApi11
{
  static Notification build(Context context, Notification n, CharSequence contentTitle, CharSequence contentText,
      CharSequence contentInfo, RemoteViews contentView, int number, PendingIntent contentIntent,
      PendingIntent deleteIntent, Bitmap largeIcon)
  {
    return builder(context, n, contentTitle, contentText, contentInfo, contentView, number, contentIntent,
        deleteIntent, largeIcon).getNotification();
  }

  static Notification.Builder builder(Context context, Notification n, CharSequence contentTitle,
      CharSequence contentText, CharSequence contentInfo, RemoteViews contentView, int number,
      PendingIntent contentIntent, PendingIntent deleteIntent, Bitmap largeIcon)
  {
    return new Notification.Builder(context)
        .setWhen(n.when)
        .setSmallIcon(n.icon, n.iconLevel)
        .setContent(contentView)
        .setTicker(n.tickerText)
        .setSound(n.sound, n.audioStreamType)
        .setVibrate(n.vibrate)
        .setLights(n.ledARGB, n.ledOnMS, n.ledOffMS)
        .setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
        .setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
        .setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
        .setDefaults(n.defaults)
        .setContentTitle(contentTitle)
        .setContentText(contentText)
        .setContentInfo(contentInfo)
        .setContentIntent(contentIntent)
        .setDeleteIntent(deleteIntent)
        .setLargeIcon(largeIcon)
        .setNumber(number);
  }
}
