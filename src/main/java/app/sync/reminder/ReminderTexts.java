/*
 * Builds the texts for sync reminders and the hard-refresh warning from counts read out of
 * DataStore. Each getter opens a DataStore, reads its counts and resets it before formatting
 * plural resources with those counts.
 */
package app.sync.reminder;

import android.content.Context;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import app.db2.DataStore;

public class ReminderTexts {

    /**
     * Returns an empty string when no count is positive, which callers treat as nothing to remind
     * about.
     */
    public static String getSyncReminderBody() {
        Context context = Axonator.getContext();
        DataStore datastore = new DataStore(context);
        datastore.useHelper();
        int taskCount = datastore.getTaskCount("DONE");
        int recordCount = datastore.getIdFromName("DONE");
        datastore.reset();

        String bigText;
        // With both kinds present one combined plural is used, e.g. 2 tasks and 3 records give the
        // count 5.
        if(taskCount > 0 && recordCount > 0) {
            bigText = context.getResources().getQuantityString(R.plurals.data_sync_reminder_task_and_asset_count,
                    taskCount + recordCount, taskCount + recordCount);
        } else if(taskCount > 0) {
            bigText = context.getResources().getQuantityString(R.plurals.data_sync_reminder_task_count,
                    taskCount, taskCount);
        } else if(recordCount > 0) {
            bigText = context.getResources().getQuantityString(R.plurals.data_sync_reminder_asset_count,
                    recordCount, recordCount);
        } else bigText = "";

        return bigText;
    }

    /**
     * Lists pending items after the prefix in the order drafts, unsubmitted records, tasks,
     * skipping zero counts, then appends ". " and the hard-refresh message; with nothing pending
     * only that message is returned. For example 2 drafts and 1 task give prefix, space, drafts
     * text, comma, tasks text, then the message.
     */
    public static String getHardRefreshMessage() {
        Context context = Axonator.getContext();
        DataStore datastore = new DataStore(context);
        datastore.useHelper();
        int taskCount = datastore.getTaskCount("DRAFT");
        int draftCount = datastore.countByName("DRAFT");
        int doneCount = datastore.getIdFromName("DONE");
        datastore.reset();

        String beforeMessage = context.getString(R.string.hard_refresh_pending_records_prefix_message);

        StringBuilder listBuilder = new StringBuilder(beforeMessage);
        if(draftCount > 0)
            listBuilder.append(separatorFor(beforeMessage, listBuilder)).append(context.getResources().getQuantityString(R.plurals.hard_refresh_draft_records, draftCount, draftCount));
        if(doneCount > 0)
            listBuilder.append(separatorFor(beforeMessage, listBuilder)).append(context.getResources().getQuantityString(R.plurals.hard_refresh_unsubmitted_records, doneCount, doneCount));
        if(taskCount > 0)
            listBuilder.append(separatorFor(beforeMessage, listBuilder)).append(context.getResources().getQuantityString(R.plurals.hard_refresh_draft_tasks, taskCount, taskCount));
        String bigText = context.getResources().getString(R.string.hard_refresh_message);
        if(taskCount + draftCount + doneCount > 0) return listBuilder.append(". ").append(bigText).toString();

        return bigText;

    }

    public static String getSyncReminderTitle() {
        return Axonator.getContext().getString(R.string.data_sync_reminder_title);
    }

    // A space after the bare prefix, a comma between listed items
    private static String separatorFor(String prefix, StringBuilder builder) {
        // This works because only appends follow the prefix, so equality holds just before the
        // first item.
        return prefix.equals(builder.toString()) ? " " : ", ";
    }
}
