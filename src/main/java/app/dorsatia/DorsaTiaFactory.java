/*
 * Turns a host log entry into an AppRecord tagged with a log type. Every type first gets a random
 * UUID as appName, "user" as shareUrl, state 0, the entry's common fields and the current time.
 * The switch then casts the entry to the subclass that type expects and fills createdBy, owner and
 * category from it. The type string and the entry's class must agree, or the cast throws
 * ClassCastException.
 */
package app.dorsatia;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import app.model.AppRecord;

import app.logging.Logger;

/**
 * Maps a host log entry onto AppRecord fields. DorsaTiaRepository.toJsonArray reads those same
 * fields back out under the JSON keys.
 */
public class DorsaTiaFactory {

    public static final String LOG_TAG = "d";

    /**
     * Epoch milliseconds don't depend on the Calendar's zone, so this is the current instant, the
     * same value a default-zone Calendar would give.
     */
    private static long getGmtTimeMillis() {

        Calendar gmtCal =  Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        return gmtCal.getTimeInMillis();
    }

    /**
     * Returns null for a type not listed in the switch; APP_DELETED returns the record with only
     * the common fields set.
     */
    public static AppRecord buildLogEntry(String logType, DorsaTiaBase logEntry) {

        AppRecord record = new AppRecord();
        record.setAppName(UUID.randomUUID().toString());
        record.setShareUrl("user");
        record.setState(0);
        record.setVersion(logEntry.getAccountId());
        record.setVersionName(logEntry.getAppId());
        record.setFormCount(logEntry.getAppVersionId());
        record.setRank(logEntry.getVersionStatus());
        record.setLastSync(logEntry.getAppVersion());
        record.setDescription(logEntry.getAccountName());
        record.setTimestamp(getGmtTimeMillis());

        switch (logType) {
            case "APP_ADDED": {
                record.setCreatedBy(logType);
                // Owner reads as app name followed by the version in parentheses, e.g.
                // Inventory(2.1).
                record.setOwner(((AppLogEntry) logEntry).getAppName() + "(" + logEntry.getAppVersion() + ")");
                record.setCategory("This application is added");
                break;
            }
            case "APP_UPDATED": {
                record.setCreatedBy(logType);
                record.setOwner(((AppLogEntry) logEntry).getAppName() + "(" + logEntry.getAppVersion() + ")");
                record.setCategory("This application is updated");
                break;
            }
            case "APP_DELETED": {
                break;
            }
            case "ASSET_CREATED": {
                record.setCreatedBy(logType);
                record.setOwner(logEntry.getAppId() + " " + ((AssetLogEntry)logEntry).getAssetName());
                record.setCategory("This asset is created");
                break;
            }
            // Needs a TaskAssignedLogEntry; with an assignee the owner reads subject + " Task " +
            // task + " assigned to " + assignee, and without one it is just the subject.
            case "TASK_ASSIGNED": {
                record.setCreatedBy(logType);
                if(((TaskAssignedLogEntry) logEntry).getAssigneeName() != null)
                    record.setOwner(((TaskLogEntry) logEntry).getSubjectName() + " Task " + ((TaskAssignedLogEntry)logEntry).getTaskName() + " assigned to " + ((TaskAssignedLogEntry)logEntry).getAssigneeName());
                else
                    record.setOwner(((TaskLogEntry) logEntry).getSubjectName());
                record.setCategory("This task is assigned");
                break;
            }
            case "TASK_DONE": {
                record.setCreatedBy(logType);
                // TASK_DONE and TASK_REJECTED join subject and task name with a space, and fall
                // back to the subject alone when the task name is null.
                if(((TaskLogEntry) logEntry).getTaskName() != null)
                    record.setOwner(((TaskLogEntry) logEntry).getSubjectName() + " " + ((TaskLogEntry)logEntry).getTaskName());
                else
                    record.setOwner(((TaskLogEntry) logEntry).getSubjectName());
                record.setCategory("This task is done");
                break;
            }
            case "TASK_REJECTED": {
                record.setCreatedBy(logType);
                if(((TaskLogEntry) logEntry).getTaskName() != null)
                    record.setOwner(((TaskLogEntry) logEntry).getSubjectName() + " " + ((TaskLogEntry)logEntry).getTaskName());
                else
                    record.setOwner(((TaskLogEntry) logEntry).getSubjectName());
                record.setCategory("This task is rejected");
                break;
            }
            // A null logType throws NullPointerException at the switch; any other unlisted string
            // is logged and yields null.
            default: {
                Logger.debug(LOG_TAG, "Undefined Host Application log type");
                return null;
            }
        }

        return record;
    }
}
