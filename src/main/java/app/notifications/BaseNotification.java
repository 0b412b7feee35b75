/*
 * Shared base for the app's notification types. It holds the common content fields, fetches the
 * system NotificationManager at construction, and provides helpers for the custom layout, the
 * large icon, local broadcasts and cancelling. show() is the single entry point: it calls
 * beforeShow() and then postNotification(), and each subclass implements both. A subclass
 * typically records or broadcasts in the first and posts in the second. The fields are plain
 * setters read at show() time, so callers must set them all first.
 */
package app.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.zalretix.digitalclipboard.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.Random;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.image.ImageLoader;
import app.util.AppUtils;

public abstract class BaseNotification implements Serializable {
    /**
     * One RemoteViews per instance; each buildRemoteViews() call refills it, and decorate() hands
     * it to both the collapsed and the expanded view.
     */
    private RemoteViews remoteViews;
    protected Context context;
    protected int appId;
    protected String title;
    protected long timestamp;
    protected String description;
    protected String numericId;
    private String groupKey;
    protected NotificationManager notificationManager;
    /**
     * Any int, negative values included, drawn once per instance so separate notifications do not
     * replace each other by default. Call setNotificationId to update or cancel a known
     * notification.
     */
    private int notificationId = new Random().nextInt();

    public BaseNotification(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.layout_notification_small);
    }

    public int getAppId() {
        return appId;
    }

    public String getNumericId() {
        return numericId;
    }

    /**
     * Removes every notification this app has posted, tagged or not; the log line is written even
     * when no manager was returned.
     */
    public static void cancelAll(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancelAll();
        }
        AppUtils.logMessage("All Notifications have been cleared from system notification tray.");
    }

    /**
     * A notification posted with notify(tag, id) is removed only when both the tag and the id
     * match; for one posted with notify(id), pass a null tag.
     */
    public static void cancelNotification(Context context, int notificationId, String tag) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // the tag tells apart notifications that share the same id
            manager.cancel(tag, notificationId);
        }
    }

    protected abstract void postNotification();

    protected abstract void beforeShow();

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void decorate(NotificationCompat.Builder builder) {
        // The decorated style keeps the system header and actions around the custom views, and the
        // same views serve both sizes, so both show the title and description.
        NotificationCompat.DecoratedCustomViewStyle expanded = new NotificationCompat.DecoratedCustomViewStyle();
        builder.setStyle(expanded);
        RemoteViews views = buildRemoteViews();
        // The null check keeps the standard text layout if an override of buildRemoteViews returns
        // null.
        if (views != null) {
            builder.setContent(views);
            builder.setCustomBigContentView(views);
        }
    }

    /**
     * Loads synchronously with a fixed resource id and a 50 by 50 size. Any exception is printed
     * and turned into a null return, which callers pass straight to setLargeIcon.
     */
    protected Bitmap loadLargeIcon(String url) {
        ImageLoader loader = ImageLoader.getInstance();
        try {
            return loader.loadBitmap(url, 2131231058, 50, 50);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills the small notification layout with the title and the description.
     */
    public RemoteViews buildRemoteViews() {
        remoteViews.setTextViewText(R.id.textview_notification_title, getTitle());
        remoteViews.setTextViewText(R.id.textview_notification_description, getDescription());
        return remoteViews;
    }


    /**
     * The intent carries only the action, with no extras; the result is whatever LocalBroadcastManager
     * reports.
     */
    protected boolean sendBroadcast(String action) {
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        final Intent intent = new Intent(action);
        return localBroadcastManager.sendBroadcast(intent);
    }

    public void show() {
        // The order matters: subclasses that store a record in beforeShow do so before posting,
        // and an exception thrown there stops postNotification from running at all.
        beforeShow();
        postNotification();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setNumericId(String numericId) {
        this.numericId = numericId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }
}
