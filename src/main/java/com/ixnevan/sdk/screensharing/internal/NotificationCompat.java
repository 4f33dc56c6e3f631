/*
 * Builds an android.app.Notification from settings collected on a Builder, picking one build
 * strategy by device API level when the class initializes. Builder.build hands itself to that
 * strategy. The oldest path only puts title, text and content intent into the builder's
 * Notification. The API 11 and 14 paths pass more fields to helper classes, and the API 16 path
 * also adds actions and one expanded style. Style and Builder hold references to each other, kept
 * in step by setStyle and setBuilder.
 */
package com.ixnevan.sdk.screensharing.internal;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Iterator;

public class NotificationCompat {


    static class BaseImpl implements NotificationImpl {
        BaseImpl() {
        }

        @Override
        public Notification build(Builder b) {
            Notification result = b.notification;
            // Only title, text and content intent are applied here; other builder fields such as
            // the large icon or progress are not used on this path.
            result.setLatestEventInfo(b.context, b.contentTitle, b.contentText, b.contentIntent);
            // Any positive priority sets bit 128 in the flags; zero or negative priority leaves
            // them as they were.
            if (b.priority > 0) {
                result.flags |= 128;
            }
            return result;
        }
    }

    static class Api11Impl implements NotificationImpl {
        Api11Impl() {
        }

        @Override
        public Notification build(Builder b) {
            return NotificationHelperApi11.build(b.context, b.notification, b.contentTitle, b.contentText, b.contentInfo, b.contentView, b.number, b.contentIntent, b.deleteIntent, b.largeIcon);
        }
    }

    static class Api14Impl implements NotificationImpl {
        Api14Impl() {
        }

        @Override
        public Notification build(Builder b) {
            // Unlike the API 11 path, this one also passes the progress maximum, the progress
            // value and the indeterminate flag.
            return NotificationHelperApi14.build(b.context, b.notification, b.contentTitle, b.contentText, b.contentInfo, b.contentView, b.number, b.contentIntent, b.deleteIntent, b.largeIcon, b.progressMax, b.progress, b.progressIndeterminate);
        }
    }

    static class Api16Impl implements NotificationImpl {
        Api16Impl() {
        }

        @Override
        public Notification build(Builder b) {
            NotificationBuilderApi16 bn = new NotificationBuilderApi16(b.context, b.notification, b.contentTitle, b.contentText, b.contentInfo, b.contentView, b.number, b.contentIntent, b.deleteIntent, b.largeIcon, b.progressMax, b.progress, b.progressIndeterminate, b.useChronometer, b.priority, b.subText);
            // Actions are added in list order.
            Iterator<Action> actionIterator = b.actions.iterator();
            while (actionIterator.hasNext()) {
                Action action = actionIterator.next();
                bn.addAction(action.icon, action.title, action.actionIntent);
            }
            // Only one style is applied; a Style subclass other than the three checked is ignored,
            // and with no style the plain notification is built.
            if (b.style != null) {
                if (b.style instanceof BigTextStyle) {
                    BigTextStyle bigTextStyle = (BigTextStyle) b.style;
                    bn.addBigTextStyle(bigTextStyle.contentTitle, bigTextStyle.showSummary, bigTextStyle.contentText, bigTextStyle.summaryText);
                } else if (b.style instanceof InboxStyle) {
                    InboxStyle inboxStyle = (InboxStyle) b.style;
                    bn.addInboxStyle(inboxStyle.contentTitle, inboxStyle.showSummary, inboxStyle.contentText, inboxStyle.lines);
                } else if (b.style instanceof BigPictureStyle) {
                    BigPictureStyle bigPictureStyle = (BigPictureStyle) b.style;
                    bn.addBigPictureStyle(bigPictureStyle.contentTitle, bigPictureStyle.showSummary, bigPictureStyle.contentText, bigPictureStyle.bigPicture, bigPictureStyle.bigLargeIcon, bigPictureStyle.showBigLargeIcon);
                }
            }
            return bn.build();
        }
    }

    public static class BigPictureStyle extends Style {
        Bitmap bigLargeIcon;
        Bitmap bigPicture;
        boolean showBigLargeIcon;
    }

    public static class BigTextStyle extends Style {
        CharSequence summaryText;

        public BigTextStyle setBigContentTitle(CharSequence title) {
            this.contentTitle = title;
            return this;
        }

        public BigTextStyle bigText(CharSequence cs) {
            this.contentText = cs;
            return this;
        }

        public BigTextStyle setSummaryText(CharSequence cs) {
            this.summaryText = cs;
            // Setting summary text also turns on showSummary, which the API 16 path passes along
            // with the text.
            this.showSummary = true;
            return this;
        }
    }

    /**
     * Most fields are package-private and read directly by the strategy classes; setters return
     * this for chaining.
     */
    public static class Builder {
        Context context;
        CharSequence contentInfo;
        CharSequence contentText;
        CharSequence contentTitle;
        RemoteViews contentView;
        PendingIntent deleteIntent;
        Bitmap largeIcon;
        int number;
        int priority;
        int progress;
        boolean progressIndeterminate;
        int progressMax;
        Style style;
        CharSequence subText;
        boolean useChronometer;
        ArrayList<Action> actions = new ArrayList<>();
        /**
         * Values from setWhen, setSmallIcon and setTicker go straight into this Notification,
         * which the strategies then fill or pass on.
         */
        Notification notification = new Notification();
        PendingIntent contentIntent;

        public Builder(Context context) {
            this.context = context;
            // The event time defaults to construction time and setWhen overrides it; the -1 stream
            // type and zero priority are the starting values every build sees unless they are
            // changed.
            this.notification.when = System.currentTimeMillis();
            this.notification.audioStreamType = -1;
            this.priority = 0;
        }

        public Builder setWhen(long when) {
            this.notification.when = when;
            return this;
        }

        public Builder setSmallIcon(int smallIcon) {
            this.notification.icon = smallIcon;
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            this.contentTitle = title;
            return this;
        }

        public Builder setContentText(CharSequence content) {
            this.contentText = content;
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            this.contentIntent = intent;
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            this.notification.tickerText = tickerText;
            return this;
        }

        public Builder setStyle(Style style) {
            // The identity check ends the mutual call with Style.setBuilder: setStyle(s) stores s
            // and calls s.setBuilder(this), which stores this and calls setStyle(s) again, now a
            // no-op. Passing null clears only this side, and the old style keeps its builder.
            if (this.style != style) {
                this.style = style;
                if (this.style != null) {
                    this.style.setBuilder(this);
                }
            }
            return this;
        }

        public Notification build() {
            return impl.build(this);
        }
    }

    public static class InboxStyle extends Style {
        ArrayList<CharSequence> lines = new ArrayList<>();
    }

    interface NotificationImpl {
        Notification build(Builder builder);
    }

    public static class Action {
        public PendingIntent actionIntent;
        public int icon;
        public CharSequence title;
    }

    public static abstract class Style {
        CharSequence contentText;
        CharSequence contentTitle;
        Builder builder;
        boolean showSummary = false;

        /**
         * Mirrors Builder.setStyle; the identity check stops the two methods from calling each
         * other more than one round.
         */
        public void setBuilder(Builder builder2) {
            if (this.builder != builder2) {
                this.builder = builder2;
                if (this.builder != null) {
                    this.builder.setStyle(this);
                }
            }
        }
    }

    private static NotificationImpl impl;
    static {
        // Levels are checked from newest down, so e.g. API 15 gets Api14Impl and API 10 gets
        // BaseImpl.
        if (Build.VERSION.SDK_INT >= 16) {
            impl = new Api16Impl();
        } else if (Build.VERSION.SDK_INT >= 14) {
            impl = new Api14Impl();
        } else if (Build.VERSION.SDK_INT >= 11) {
            impl = new Api11Impl();
        } else {
            impl = new BaseImpl();
        }
    }


}
