/*
 * Holds one notification and maps its type to and from integer codes 0 to 9. The load and count
 * methods are instance methods, but they use only their arguments: each opens a new DataStore,
 * calls useHelper, runs one query and calls reset. insert passes this object to the store and
 * returns the id the store reports.
 */
package app.model;

import android.content.Context;

import java.util.ArrayList;

import app.db2.DataStore;

public class Notification {


    /**
     * Has no getter or setter; only toString reads it.
     */
    private int notificationId;


    private String title;


    private String description;


    private NotificationType type;


    private double identifier;


    private int appId;


    private String status;


    private String date;

    /**
     * Does not read this object's fields, so any instance, even an empty one, can serve as the
     * receiver.
     */
    public ArrayList<Notification> loadForApp(Context ctx, int appId) {
        DataStore ds = new DataStore(ctx);
        ds.useHelper();
        ArrayList<Notification> notifications = ds.getPages(appId);
        ds.reset();
        return  notifications;
    }



    /**
     * The count comes from DataStore.getIndex for the given app id. As in the methods above and
     * below, reset is skipped if the call throws.
     */
    public int countForApp(Context ctx, int appId) {
        DataStore ds = new DataStore(ctx);
        ds.useHelper();
        int count = ds.getIndex(appId);
        ds.reset();

        return count;
    }



    public ArrayList<Notification> loadAll(Context ctx) {
        DataStore ds = new DataStore(ctx);
        ds.useHelper();
        ArrayList<Notification> notifications = ds.getLevels();
        ds.reset();
        return  notifications;
    }

    public int countAll(Context ctx) {
        DataStore ds = new DataStore(ctx);
        ds.useHelper();
        int count = ds.getTaskCountCached();
        ds.reset();
        return count;
    }


    /**
     * Stores this object's current fields and returns the id produced by
     * DataStore.insertNotification.
     */
    public long insert(Context ctx){
        DataStore ds = new DataStore(ctx);
        ds.useHelper();
        long id = ds.insertNotification(this);
        ds.reset();
        return id;
    }


    /**
     * Codes 0 to 9 map one to one to the types in declaration order; any other value, negatives
     * included, gives NONE. For example, 6 gives NOTIFICATION_APP_CLEAR_DATA and 10 gives NONE.
     */
    public static NotificationType fromCode(int code){

        switch (code){
            case 0:
                return  NotificationType.NOTIFICATION_APP_DELETED;
            case 1:
                return  NotificationType.NOTIFICATION_APP_UPDATED;
            case 2:
                return  NotificationType.NOTIFICATION__TASK_ASSIGNMENT;
            case 3:
                return  NotificationType.NOTIFICATION_AFO_DRAFT;
            case 4:
                return  NotificationType.NOTIFICATION_APP_PUBLISHED;
            case 5:
                return  NotificationType.NOTIFICATION_PUBLISHED_FOR_TEST;
            case 6:
                return NotificationType.NOTIFICATION_APP_CLEAR_DATA;
            case 7:
                return NotificationType.NOTIFICATION_USER_ADDED;
            case 8:
                return NotificationType.NOTIFICATION_USER_REMOVED;
            case 9:
                return NotificationType.NOTIFICATION_WORKFLOW_PERMISSIONS_CHANGED;
        }

        return NotificationType.NONE;
    }


    /**
     * This is the inverse of fromCode for the ten real types. NONE falls to default and gives -1,
     * so fromCode(12) followed by toCode gives -1, not 12. A null argument throws
     * NullPointerException, because a switch on an enum dereferences it.
     */
    public static int toCode(NotificationType notificationType){
        switch (notificationType){
            case NOTIFICATION_APP_DELETED: return 0;
            case NOTIFICATION_APP_UPDATED: return 1;
            case NOTIFICATION__TASK_ASSIGNMENT: return 2;
            case NOTIFICATION_AFO_DRAFT: return 3;
            case NOTIFICATION_APP_PUBLISHED: return 4;
            case NOTIFICATION_PUBLISHED_FOR_TEST: return 5;
            case NOTIFICATION_APP_CLEAR_DATA: return 6;
            case NOTIFICATION_USER_ADDED: return 7;
            case NOTIFICATION_USER_REMOVED: return 8;
            case NOTIFICATION_WORKFLOW_PERMISSIONS_CHANGED: return 9;
            default: return -1;

        }

    }


    public int getAppId() {
        return appId;
    }

    public String getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    public double getIdentifier() {
        return identifier;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public NotificationType getType() {
        return type;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIdentifier(double identifier) {
        this.identifier = identifier;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(NotificationType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "Notification{" +
                "NOTIFICATION_ID=" + notificationId +
                ", NOTIFICATION_TITLE='" + title + '\'' +
                ", NOTIFICATION_DESCRIPTION='" + description + '\'' +
                ", NOTIFICATION_TYPE=" + type +
                ", NOTIFICATION_IDENTIFIER=" + identifier +
                ", NOTIFICATION_APP_ID=" + appId +
                ", NOTIFICATION_STATUS='" + status + '\'' +
                ", NOTIFICATION_DATE='" + date + '\'' +
                '}';
    }

    public enum NotificationScope {
        NOTIFICATION_SCOPE_HOSTAPP,
        NOTIFICATION_SCOPE_APP
    }


    /**
     * The codes are spelled out in both switches, not taken from ordinal(), so reordering these
     * constants changes no code. A new constant must be added to both switches, or toCode returns
     * -1 for it.
     */
    public enum NotificationType {
        NOTIFICATION_APP_DELETED,
        NOTIFICATION_APP_UPDATED,
        NOTIFICATION__TASK_ASSIGNMENT,
        NOTIFICATION_AFO_DRAFT,
        NOTIFICATION_APP_PUBLISHED,
        NOTIFICATION_PUBLISHED_FOR_TEST,
        NOTIFICATION_APP_CLEAR_DATA,
        NOTIFICATION_USER_ADDED,
        NOTIFICATION_USER_REMOVED,
        NOTIFICATION_WORKFLOW_PERMISSIONS_CHANGED,
        NONE
    }
}
