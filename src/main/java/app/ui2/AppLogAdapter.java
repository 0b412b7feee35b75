/*
 * Shows app log records in a RecyclerView, one row per record. Each row's title is the record's
 * state plus a verb chosen by its created-by value, its date is a relative time from one shared
 * TimeAgoFormatter, and a test-status label is hidden when the description is "P".
 */
package app.ui2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;

import app.model.AppRecord;
import app.util.TimeAgoFormatter;

public class AppLogAdapter extends RecyclerView.Adapter<AppLogAdapter.LogViewHolder> {
    /**
     * Null is allowed here: getItemCount then reports zero rows, so onBindViewHolder is never
     * reached with a null list.
     */
    private ArrayList<AppRecord> logs = null;
    /**
     * Built once per adapter from Axonator's context when the adapter is constructed, then reused
     * for every row's date.
     */
    private TimeAgoFormatter dateFormatter = new TimeAgoFormatter(Axonator.getContext());

    public AppLogAdapter(ArrayList<AppRecord> logs) {
        this.logs = logs;
    }

    @Override
    public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_host_app_log, parent, false);
        return new LogViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if (logs != null) {
            return logs.size();
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(LogViewHolder holder, int position) {
        // Reads the caller's list directly, since the constructor stores that reference rather
        // than a copy, so whoever changes the list must also notify the adapter.
        holder.bind(logs.get(position));
    }

    public class LogViewHolder extends RecyclerView.ViewHolder {
        public LogViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_recycler_item_host_app_log_title);
            dateView = itemView.findViewById(R.id.tv_recycler_item_host_app_log_date);
            testStatusView = itemView.findViewById(R.id.tv_test_version_status);
        }

        public void bind(AppRecord appRecord) {
            AppRecord obj = appRecord;
            String createdBy = appRecord.getCreatedBy();

            // The created-by value must not be null, because a String switch on null throws; any
            // value not listed leaves titleView's text as it was. For example, state "Inventory"
            // with "APP_UPDATED" gives "Inventory updated.", while "TASK_ASSIGNED" shows the state
            // alone.
            switch (createdBy) {

                case "APP_ADDED" :
                    titleView.setText(obj.getState() + " added.");
                    break;

                case "APP_UPDATED" :
                    titleView.setText(obj.getState() + " updated.");
                    break;

                case "APP_DELETED" :
                    titleView.setText(obj.getState() + " deleted.");
                    break;

                case "ASSET_CREATED" :
                    titleView.setText(obj.getState() + " created.");
                    break;

                case "TASK_ASSIGNED" :
                    titleView.setText(obj.getState());
                    break;

                case "TASK_DONE" :
                    titleView.setText(obj.getState() +  " task completed.");
                    break;

                case "TASK_REJECTED" :
                    titleView.setText(obj.getState() +  " task rejected.");
                    break;
            }

            dateView.setText(dateFormatter.describeMillisAgo(obj.getTimestamp()));

            // The description must be non-null. INVISIBLE rather than GONE keeps the label's
            // space, so rows line up whether or not the label shows.
            if (appRecord.getDescription().equals("P")) testStatusView.setVisibility(View.INVISIBLE);
            else testStatusView.setVisibility(View.VISIBLE);
        }

        private TextView titleView, dateView, testStatusView;
    }
}
