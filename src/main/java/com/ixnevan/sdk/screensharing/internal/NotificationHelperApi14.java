package com.ixnevan.sdk.screensharing.internal;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

/**
 * The API 11 notification plus the progress bar that Notification.Builder has from API 14.
 */
class NotificationHelperApi14
{
  static Notification build(Context context, Notification n, CharSequence contentTitle, CharSequence contentText,
      CharSequence contentInfo, RemoteViews contentView, int number, PendingIntent contentIntent,
      PendingIntent deleteIntent, Bitmap largeIcon, int progressMax, int progress, boolean progressIndeterminate)
  {
    return builder(context, n, contentTitle, contentText, contentInfo, contentView, number, contentIntent,
        deleteIntent, largeIcon, progressMax, progress, progressIndeterminate).getNotification();
  }

  static Notification.Builder builder(Context context, Notification n, CharSequence contentTitle,
      CharSequence contentText, CharSequence contentInfo, RemoteViews contentView, int number,
      PendingIntent contentIntent, PendingIntent deleteIntent, Bitmap largeIcon, int progressMax, int progress,
      boolean progressIndeterminate)
  {
    return NotificationHelperApi11.builder(context, n, contentTitle, contentText, contentInfo, contentView, number,
        contentIntent, deleteIntent, largeIcon)
        .setProgress(progressMax, progress, progressIndeterminate);
  }
}
