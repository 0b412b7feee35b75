/*
 * Turns one push payload, held as a JSON object, into a typed notification object. create() reads
 * notification_type and dispatches to one builder per type. Every builder first calls
 * fillCommonFields for the group key, title, body and timestamp, then copies type-specific keys
 * into setters. Missing string keys become empty strings and a missing notification_id becomes 0.
 * Every builder except createDefault and createPicture parses app_id with Integer.parseInt, so a
 * missing or non-numeric app_id throws NumberFormatException out of create(). An absent or unknown
 * type falls to createDefault, and silent_notification yields null.
 */
package app.notification;

import android.content.Context;

import app.notifications.AdminPanelNotification;
import app.notifications.AppDataClearNotification;
import app.notifications.AppDeleteNotification;
import app.notifications.AppPublishNotification;
import app.notifications.AppUpdateNotification;
import app.notifications.AssignedTaskNotification;
import app.notifications.BaseNotification;
import app.notifications.CancelTaskNotification;
import app.notifications.ClearNotificationsNotification;
import app.notifications.DefaultNotification;
import app.notifications.NewTaskNotification;
import app.notifications.RejectedNotification;
import app.notifications.TaskAssignedNotification;
import app.notifications.TrackingFoNotification;
import app.notifications.TrackingFoUpdateNotification;
import app.notifications.UserAddedNotification;
import app.notifications.UserRemovedNotification;
import app.notifications.WorkflowPermissionsNotification;

import app.util.AppUtils;

import org.json.JSONObject;

public class JsonNotificationFactory implements NotificationFactory {

    /**
     * The parsed message every builder reads from; it is set once in the constructor and never
     * replaced, so one factory serves one payload.
     */
    private JSONObject payload;
    /**
     * Passed unchanged into each notification constructor.
     */
    private Context context;

    public JsonNotificationFactory(Context context, JSONObject object) {
        payload = object;
        this.context = context;
    }

    /**
     * Sets the fields that all notification types share; each builder calls it right after
     * construction and before its own setters. The group key is the notification type, and
     * NotificationReceiver later switches on it. Title and body fall back to empty strings. The
     * timestamp comes from google.sent_time, or from the current clock when that key is absent or
     * not a number, so such a payload is stamped with the moment it was parsed.
     */
    private void fillCommonFields(BaseNotification notification) {
        String type = getNotificationType();
        // test publications are grouped with regular publications
        if (type.equals("app_published_for_test")) {
            type = "app_published";
        }
        String title = payload.optString("title", "");
        String description = payload.optString("body", "");
        long timestamp = payload.optLong("google.sent_time", System.currentTimeMillis());

        notification.setGroupKey(type);
        notification.setTimestamp(timestamp);
        notification.setTitle(title);
        notification.setDescription(description);
    }

    @Override
    public BaseNotification create() {
        // An absent notification_type reads as the empty string, which matches no case and so
        // reaches createDefault.
        String type = getNotificationType();
        switch (type) {
            case "cancel_task": return createCancelTask();
            case "rejected_task": return createRejectedTask();
            case "assign_task": return createAssignTask();
            case "pick_task": return createPickTask();
            case "addedToApp": return createAddedToApp();
            case "removedFromApp": return createRemovedFromApp();
            case "app_deleted": return createAppDeleted();
            case "app_published_for_test":
            case "app_published": return createAppPublished();
            case "app_updated": return createAppUpdated();
            // Both form types share one builder.
            case "assign_task_fill_form": return createFillForm();
            case "fill_form": return createFillForm();
            case "assign_task_fill_form_completed": return createAssignTaskFillFormCompleted();
            case "release_task": return createReleaseTask();
            case "app_data_clear": return createAppDataClear();
            case "ALERT_FROM_ADMIN_PANEL":
                return createPicture();
            case "workflow_permissions_changed": return createWorkflowPermissions();
            // This branch returns null, so callers of create() must check the result before using
            // it.
            case "silent_notification": return createSilentNotification();
            default: return createDefault();
        }
    }

    /**
     * The icon URL appends the payload's app_icon path to the API base. For example, app_icon
     * "icons/7.png" gives apiV2Url + "/icons/7.png", and a missing app_icon leaves only a trailing
     * slash.
     */
    public AppPublishNotification createAppPublished() {
        AppPublishNotification notification = new AppPublishNotification(context);
        fillCommonFields(notification);
        notification.setSubtitle(AppUtils.apiV2Url + "/" + payload.optString("app_icon"));
        notification.setAppId(Integer.parseInt(payload.optString("app_id")));
        notification.setNumericId(payload.optString("app_version"));
        // Reads the app id set just above, so it must stay after setAppId; app_id "42" gives
        // notification id 42.
        notification.setNotificationId(notification.getAppId());
        return notification;
    }

    /**
     * Unlike the app-level builders, this one takes its notification id from the payload's
     * notification_id, which becomes 0 when that key is absent.
     */
    public NewTaskNotification createAssignTask() {
        NewTaskNotification notification = new NewTaskNotification(context);
        fillCommonFields(notification);
        notification.setSubtitle(AppUtils.apiV2Url + "/" + payload.optString("picture"));
        notification.setDetail(payload.optString("app_name"));
        notification.setTaskId(payload.optString("task_id"));
        notification.setAppId(Integer.parseInt(payload.optString("app_id")));
        notification.setNumericId(payload.optString("app_version"));
        notification.setCreator(payload.optString("wfiid"));
        notification.setAssignedBy(payload.optString("assigned_by"));
        notification.setSource(payload.optString("task_details"));
        // NotificationReceiver parses this afid value with Integer.parseInt to add to the task
        // count, so assign_task payloads need a numeric afid.
        notification.setTrackingFoid(payload.optString("afid"));
        notification.setNotificationId(payload.optInt("notification_id"));
        return notification;
    }

    /**
     * Cancel notifications store afid through setAfoId, and NotificationReceiver reads it back
     * through getAfoId to lower the task count.
     */
    public CancelTaskNotification createCancelTask() {
        CancelTaskNotification notification = new CancelTaskNotification(context);
        fillCommonFields(notification);
        notification.setSubtitle(AppUtils.apiV2Url + "/" + payload.optString("picture"));
        notification.setAppName(payload.optString("app_name"));
        notification.setTaskId(payload.optString("task_id"));
        notification.setAppId(Integer.parseInt(payload.optString("app_id")));
        notification.setNumericId(payload.optString("app_version"));
        notification.setExtraText(payload.optString("wfiid"));
        notification.setAfoId(payload.optString("afid"));
        notification.setNotificationId(payload.optInt("notification_id"));
        return notification;
    }

    /**
     * Fallback for unknown types. It sets only the common fields and the picture URL, so it reads
     * no app_id and has no parse that can fail.
     */
    public DefaultNotification createDefault() {
        DefaultNotification notification = new DefaultNotification(context);
        fillCommonFields(notification);
        notification.setSubtitle(AppUtils.apiV2Url + "/" + payload.optString("picture"));
        return notification;
    }

    /**
     * Completion notifications put wfiid into AfoId and afid into TrackingFoid;
     * NotificationReceiver lowers the task count using the trackingFoid value.
     */
    public TaskAssignedNotification createAssignTaskFillFormCompleted() {
        TaskAssignedNotification notification = new TaskAssignedNotification(context);
        fillCommonFields(notification);
        notification.setSubtitle(AppUtils.apiV2Url + "/" + payload.optString("picture"));
        notification.setDetail(payload.optString("app_name"));
        notification.setTaskId(payload.optString("task_id"));
        notification.setAppId(Integer.parseInt(payload.optString("app_id")));
        notification.setNumericId(payload.optString("app_version"));
        notification.setAfoId(payload.optString("wfiid"));
        notification.setTrackingFoid(payload.optString("afid"));
        notification.setAssignedBy(payload.optString("assigned_by"));
        notification.setNotificationId(payload.optInt("notification_id"));
        return notification;
    }

    /**
     * Shared by assign_task_fill_form and fill_form. Here the picture URL goes to the icon and
     * app_name to the subtitle, a different field layout from the task builders above.
     */
    public AssignedTaskNotification createFillForm() {
        AssignedTaskNotification notification = new AssignedTaskNotification(context);
        fillCommonFields(notification);
        notification.setIconUrl(AppUtils.apiV2Url + "/" + payload.optString("picture"));
        notification.setSubtitle(payload.optString("app_name"));
        notification.setSender(payload.optString("task_id"));
        notification.setAppId(Integer.parseInt(payload.optString("app_id")));
        notification.setNumericId(payload.optString("app_version"));
        notification.setOwnerName(payload.optString("wfiid"));
        notification.setTrackingFoid(payload.optString("afid"));
        notification.setAssignedBy(payload.optString("assigned_by"));
        notification.setNotificationId(payload.optInt("notification_id"));
        return notification;
    }

    /**
     * pick_task and release_task, in the next builder, read the same keys into the same setters
     * and differ only in the class they create.
     */
    public TrackingFoNotification createPickTask() {
        TrackingFoNotification notification = new TrackingFoNotification(context);
        fillCommonFields(notification);
        notification.setIconUrl(AppUtils.apiV2Url + "/" + payload.optString("picture"));
        notification.setOwnerName(payload.optString("app_name"));
        notification.setSender(payload.optString("task_id"));
        notification.setAppId(Integer.parseInt(payload.optString("app_id")));
        notification.setNumericId(payload.optString("app_version"));
        notification.setTag(payload.optString("wfiid"));
        notification.setAssignedBy(payload.optString("assigned_by"));
        notification.setSubtitle(payload.optString("task_details"));
        notification.setTrackingFoid(payload.optString("afid"));
        notification.setNotificationId(payload.optInt("notification_id"));
        return notification;
    }

    public TrackingFoUpdateNotification createReleaseTask() {
        TrackingFoUpdateNotification notification = new TrackingFoUpdateNotification(context);
        fillCommonFields(notification);
        notification.setIconUrl(AppUtils.apiV2Url + "/" + payload.optString("picture"));
        notification.setOwnerName(payload.optString("app_name"));
        notification.setSender(payload.optString("task_id"));
        notification.setAppId(Integer.parseInt(payload.optString("app_id")));
        notification.setNumericId(payload.optString("app_version"));
        notification.setTag(payload.optString("wfiid"));
        notification.setAssignedBy(payload.optString("assigned_by"));
        notification.setSubtitle(payload.optString("task_details"));
        notification.setTrackingFoid(payload.optString("afid"));
        notification.setNotificationId(payload.optInt("notification_id"));
        return notification;
    }

    /**
     * The object built here is never returned, so nothing taken from the payload reaches the
     * caller.
     */
    public ClearNotificationsNotification createSilentNotification() {
        ClearNotificationsNotification notification = new ClearNotificationsNotification(context);
        fillCommonFields(notification);
        notification.setNotificationIds(payload.optString("notification_ids"));
        // silent notifications yield no notification object
        return null;
    }

    /**
     * Rejected payloads map keys differently: assigned_by feeds the subtitle, task_details the
     * tag, and rejected_by the assigned-by field.
     */
    public RejectedNotification createRejectedTask() {
        RejectedNotification notification = new RejectedNotification(context);
        fillCommonFields(notification);
        notification.setIconUrl(AppUtils.apiV2Url + "/" + payload.optString("picture"));
        notification.setOwnerName(payload.optString("app_name"));
        notification.setSender(payload.optString("task_id"));
        notification.setAppId(Integer.parseInt(payload.optString("app_id")));
        notification.setNumericId(payload.optString("app_version"));
        notification.setActionType(payload.optString("wfiid"));
        notification.setSubtitle(payload.optString("assigned_by"));
        notification.setTag(payload.optString("task_details"));
        notification.setAssignedBy(payload.optString("rejected_by"));
        // Uses afid when present and falls back to afoid only when afid is absent. With neither
        // key the value is the empty string, which NotificationReceiver's Integer.parseInt
        // rejects.
        notification.setTrackingFoid(payload.optString("afid", payload.optString("afoid")));
        notification.setNotificationId(payload.optInt("notification_id"));
        return notification;
    }

    /**
     * The added, removed, updated, deleted, data-clear and workflow-permission builders all follow
     * one pattern: an image URL, the app id, the version, and a notification id equal to the app
     * id.
     */
    public UserAddedNotification createAddedToApp() {
        UserAddedNotification notification = new UserAddedNotification(context);
        fillCommonFields(notification);
        notification.setIconUrl(AppUtils.apiV2Url + "/" + payload.optString("app_icon"));
        notification.setAppId(Integer.parseInt(payload.optString("app_id")));
        notification.setNumericId(payload.optString("app_version"));
        notification.setNotificationId(notification.getAppId());
        return notification;
    }

    public UserRemovedNotification createRemovedFromApp() {
        UserRemovedNotification notification = new UserRemovedNotification(context);
        fillCommonFields(notification);
        notification.setIconUrl(AppUtils.apiV2Url + "/" + payload.optString("app_icon"));
        notification.setAppId(Integer.parseInt(payload.optString("app_id")));
        notification.setNumericId(payload.optString("app_version"));
        notification.setNotificationId(notification.getAppId());
        return notification;
    }

    public AppUpdateNotification createAppUpdated() {
        AppUpdateNotification notification = new AppUpdateNotification(context);
        fillCommonFields(notification);
        notification.setSubtitle(AppUtils.apiV2Url + "/" + payload.optString("app_icon"));
        notification.setAppId(Integer.parseInt(payload.optString("app_id")));
        notification.setNumericId(payload.optString("app_version"));
        notification.setNotificationId(notification.getAppId());
        return notification;
    }

    public AppDeleteNotification createAppDeleted() {
        AppDeleteNotification notification = new AppDeleteNotification(context);
        fillCommonFields(notification);
        notification.setSubtitle(AppUtils.apiV2Url + "/" + payload.optString("app_icon"));
        notification.setAppId(Integer.parseInt(payload.optString("app_id")));
        notification.setNumericId(payload.optString("app_version"));
        notification.setNotificationId(notification.getAppId());
        return notification;
    }

    public AppDataClearNotification createAppDataClear() {
        AppDataClearNotification notification = new AppDataClearNotification(context);
        fillCommonFields(notification);
        notification.setSubtitle(AppUtils.apiV2Url + "/" + payload.optString("app_icon"));
        notification.setAppId(Integer.parseInt(payload.optString("app_id")));
        notification.setNumericId(payload.optString("app_version"));
        notification.setNotificationId(notification.getAppId());
        return notification;
    }

    /**
     * Unlike the other app-level builders, this one takes its icon URL from the picture key rather
     * than from app_icon.
     */
    public WorkflowPermissionsNotification createWorkflowPermissions() {
        WorkflowPermissionsNotification notification = new WorkflowPermissionsNotification(context);
        fillCommonFields(notification);
        notification.setIconUrl(AppUtils.apiV2Url + "/" + payload.optString("picture"));
        notification.setAppId(Integer.parseInt(payload.optString("app_id")));
        notification.setNumericId(payload.optString("app_version"));
        notification.setNotificationId(notification.getAppId());
        return notification;
    }

    /**
     * Handles ALERT_FROM_ADMIN_PANEL. Like createDefault, it sets only the common fields and the
     * picture URL, so no numeric parse can fail.
     */
    public AdminPanelNotification createPicture() {
        AdminPanelNotification notification = new AdminPanelNotification(context);
        fillCommonFields(notification);
        notification.setSubtitle(AppUtils.apiV2Url + "/" + payload.optString("picture"));
        return notification;
    }

    /**
     * Returns the raw type, or an empty string when the key is absent. Both create() and
     * fillCommonFields call it, but only fillCommonFields folds the test-publish type into
     * app_published.
     */
    public String getNotificationType() {
        return payload.optString("notification_type");
    }
}
