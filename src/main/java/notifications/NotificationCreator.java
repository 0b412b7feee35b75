/*
 * Builds notification records for app deletion, update, clear-data and test-publish events, stores
 * them with Notification.insert, and runs related DataStore queries. Each method creates its own
 * DataStore, calls useHelper before any query and reset at the end, so no store is shared between
 * calls. getInstance keeps one shared instance bound to the first context it receives. The public
 * constructor still allows separate instances.
 */
package notifications;

import android.content.Context;

import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.Date;

import app.db2.DataStore;
import app.model.FormSummary;
import app.model.Notification;

public class NotificationCreator {
    private static NotificationCreator instance;
    Context context;

    public NotificationCreator(Context context) {
        this.context = context;
    }

    /**
     * The context from the first call is kept; contexts passed in later calls are ignored.
     */
    public static NotificationCreator getInstance(Context contextt) {
        if (instance == null) {
            instance = new NotificationCreator(contextt);
        }
        return instance;
    }

    /**
     * Runs a per-type DataStore query for an existing notification. Drafts and task assignments
     * count by app id and identifier. App updates and permission changes also count addresses.
     * Deletion, clear-data and user removal count by state. Any other type runs no query.
     */
    public void updateNotification(Notification notification){
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        switch (notification.getType()) {
            case NOTIFICATION_AFO_DRAFT:
                dataStore.getCountByValue(notification.getAppId(), notification.getIdentifier());
                break;
            case NOTIFICATION_APP_UPDATED:
            case NOTIFICATION_WORKFLOW_PERMISSIONS_CHANGED:
                dataStore.getCountByValue(notification.getAppId(), notification.getIdentifier());
                dataStore.getAddressCount(notification.getAppId());
                break;

            case NOTIFICATION_APP_DELETED:
            case NOTIFICATION_APP_CLEAR_DATA:
            case NOTIFICATION_USER_REMOVED:
                dataStore.countForState(notification.getAppId());
                break;

            case NOTIFICATION__TASK_ASSIGNMENT:
                dataStore.getCountByValue(notification.getAppId(), notification.getIdentifier());
                break;

        }

        dataStore.reset();
    }


    /**
     * For each form, runs countForState on its id and then inserts a deletion notification whose
     * identifier is the form id. getLastIndex runs only when insert returns a positive value. An
     * empty list just opens and resets the store.
     */
    public void notifyAppsDeleted(ArrayList<FormSummary> forms) {
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        for (FormSummary form : forms) {
            dataStore.countForState(form.getId());
            Notification notification = new Notification();
            notification.setAppId(form.getId());
            notification.setType(Notification.NotificationType.NOTIFICATION_APP_DELETED);
            // The name appears twice: a form named Survey gives "Survey Application deleted from
            // application store Survey".
            notification.setTitle(form.getName() + " Application deleted from application store " + form.getName());
            notification.setIdentifier(form.getId());
            notification.setStatus("NEW");
            notification.setDescription("Click here to uninstall application");
            // Stored as Date.toString text in the default time zone, not as an epoch number.
            notification.setDate(new Date().toString());
            if (notification.insert(context) > 0) {
                dataStore.getLastIndex(notification.getAppId());
            }
        }
        dataStore.reset();
    }

    /**
     * Builds the same record that notifyAppsDeleted builds for one form, but without the
     * countForState query.
     */
    public void notifyAppDeleted(FormSummary form) {
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        Notification notification = new Notification();
        notification.setAppId(form.getId());
        notification.setType(Notification.NotificationType.NOTIFICATION_APP_DELETED);
        notification.setTitle(form.getName() + " Application deleted from application store " + form.getName());
        notification.setIdentifier(form.getId());
        notification.setStatus("NEW");
        notification.setDescription("Click here to uninstall application");
        notification.setDate(new Date().toString());
        if (notification.insert(context) > 0) {
            dataStore.getLastIndex(notification.getAppId());
        }
        dataStore.reset();
    }

    public void notifyAppsUpdated(ArrayList<FormSummary> forms) {
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        for (FormSummary form : forms) {
            Notification notification = new Notification();
            notification.setAppId(form.getId());
            notification.setType(Notification.NotificationType.NOTIFICATION_APP_UPDATED);
            notification.setTitle(form.getName() + "'s New version available " + form.getName());
            // The identifier is the version parsed as a double, so "3" becomes 3.0; a non-numeric
            // version throws NumberFormatException out of the method.
            notification.setIdentifier(Double.parseDouble(form.getVersion()));
            notification.setStatus("NEW");
            notification.setDescription("Click here to update application");
            notification.setDate(new Date().toString());
            if (notification.insert(context) > 0) {
                dataStore.getLastIndex(notification.getAppId());
            }
        }

        dataStore.reset();
    }


    /**
     * Single-form variant of notifyAppsUpdated, with the same title, identifier and description.
     */
    public void notifyAppUpdated(FormSummary form) {
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        Notification notification = new Notification();
        notification.setAppId(form.getId());
        notification.setType(Notification.NotificationType.NOTIFICATION_APP_UPDATED);
        notification.setTitle(form.getName() + "'s New version available " + form.getName());
        notification.setIdentifier(Double.parseDouble(form.getVersion()));
        notification.setStatus("NEW");
        notification.setDescription("Click here to update application");
        notification.setDate(new Date().toString());
        if (notification.insert(context) > 0) {
            dataStore.getLastIndex(notification.getAppId());
        }


        dataStore.reset();
    }

    /**
     * Records a clear-data notification. As with the update records, its identifier is the parsed
     * version, not the form id.
     */
    public void notifyClearData(FormSummary form) {
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        Notification notification = new Notification();
        notification.setAppId(form.getId());
        notification.setType(Notification.NotificationType.NOTIFICATION_APP_CLEAR_DATA);
        notification.setTitle(form.getName() + "'s Clear Application Data " + form.getName());
        notification.setIdentifier(Double.parseDouble(form.getVersion()));
        notification.setStatus("NEW");
        notification.setDescription("Click here to clear application data");
        notification.setDate(new Date().toString());
        if (notification.insert(context) > 0) {
            dataStore.getLastIndex(notification.getAppId());
        }


        dataStore.reset();
    }


    public void notifyTestPublished(ArrayList<FormSummary> formSummary) {
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        for (FormSummary form : formSummary) {
            Notification notification = new Notification();
            notification.setAppId(form.getId());
            notification.setType(Notification.NotificationType.NOTIFICATION_PUBLISHED_FOR_TEST);
            // The title comes from a string resource formatted with the name, a fixed phrase and
            // the name again, instead of the concatenation used above.
            notification.setTitle(context.getResources().getString(R.string.notification_title_text, form.getName(), "New test version available", form.getName()));
            notification.setIdentifier(Double.parseDouble(form.getVersion()));
            notification.setStatus("NEW");
            notification.setDescription("Click here to update application");
            notification.setDate(new Date().toString());
            if (notification.insert(context) > 0) {
                dataStore.getLastIndex(notification.getAppId());
            }
        }

        dataStore.reset();
    }
}
