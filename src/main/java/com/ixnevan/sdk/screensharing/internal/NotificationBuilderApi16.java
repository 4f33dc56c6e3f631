package com.ixnevan.sdk.screensharing.internal;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import java.util.ArrayList;

/**
 * The API 14 notification plus chronometer, priority, subtext, actions and the expanded styles of
 * the API 16 Notification.Builder. A style attaches itself to the builder when it is created.
 */
class NotificationBuilderApi16
{
  private final Notification.Builder builder;

  NotificationBuilderApi16(Context context, Notification n, CharSequence contentTitle, CharSequence contentText,
      CharSequence contentInfo, RemoteViews contentView, int number, PendingIntent contentIntent,
      PendingIntent deleteIntent, Bitmap largeIcon, int progressMax, int progress, boolean progressIndeterminate,
      boolean useChronometer, int priority, CharSequence subText)
  {
    builder = NotificationHelperApi14.builder(context, n, contentTitle, contentText, contentInfo, contentView,
        number, contentIntent, deleteIntent, largeIcon, progressMax, progress, progressIndeterminate)
        .setUsesChronometer(useChronometer)
        .setPriority(priority)
        .setSubText(subText);
  }

  void addAction(int icon, CharSequence title, PendingIntent intent)
  {
    builder.addAction(icon, title, intent);
  }

  void addBigTextStyle(CharSequence bigContentTitle, boolean useSummary, CharSequence bigText,
      CharSequence summaryText)
  {
    Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(builder)
        .setBigContentTitle(bigContentTitle)
        .bigText(bigText);
    if (useSummary)
      bigTextStyle.setSummaryText(summaryText);
  }

  void addInboxStyle(CharSequence bigContentTitle, boolean useSummary, CharSequence summaryText,
      ArrayList<CharSequence> lines)
  {
    Notification.InboxStyle inboxStyle = new Notification.InboxStyle(builder).setBigContentTitle(bigContentTitle);
    if (useSummary)
      inboxStyle.setSummaryText(summaryText);
    for (CharSequence line : lines)
      inboxStyle.addLine(line);
  }

  void addBigPictureStyle(CharSequence bigContentTitle, boolean useSummary, CharSequence summaryText,
      Bitmap bigPicture, Bitmap bigLargeIcon, boolean showBigLargeIcon)
  {
    Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle(builder)
        .setBigContentTitle(bigContentTitle)
        .bigPicture(bigPicture);
    if (showBigLargeIcon)
      bigPictureStyle.bigLargeIcon(bigLargeIcon);
    if (useSummary)
      bigPictureStyle.setSummaryText(summaryText);
  }

  Notification build()
  {
    return builder.build();
  }
}
