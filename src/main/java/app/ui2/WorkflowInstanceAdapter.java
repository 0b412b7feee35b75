/*
 * Shows one workflow: position 0 is a header for the FormRecord passed as user, and each later
 * position shows the task at index position minus one, so there is one more row than tasks.
 * Binding fills a task row with an icon, a title and a subtitle of formatted time plus status. It
 * fills the header with the form's picture, type and time and the completed-task count.
 * selectedPosition marks one row through the view's selected state, and taps are forwarded with
 * the row position to the Context as OnWorkflowClickListener.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.Date;

import app.image.ImageLoader;
import app.listener.OnWorkflowClickListener;
import app.model.FormRecord;
import app.model.TaskItem;
import app.util.AppUtils;
import app.util.AppUtils2;

public class WorkflowInstanceAdapter extends RecyclerView.Adapter<WorkflowInstanceAdapter.WorkflowViewHolder> {
    Context context;
    FormRecord user;
    ArrayList<TaskItem> workflowInstances = new ArrayList<>();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Starts at 0, so the header is the selected row until setSelectedPosition is called.
     */
    private int selectedPosition;
    private int completedCount = 0;

    public WorkflowInstanceAdapter(Context context, FormRecord user, ArrayList<TaskItem> workflowInstances) {
        this.context = context;
        this.user = user;
        this.workflowInstances = workflowInstances;
        // Counted once here; later changes to the list do not change the header's completed count.
        completedCount = countCompleted();
    }

    private int countCompleted() {
        int completed = 0;
        if (workflowInstances != null) {
            for (TaskItem item : workflowInstances) {
                if (item.isDone()) {
                    completed++;
                }
            }
        }
        return completed;
    }

    @Override
    public void onBindViewHolder(WorkflowInstanceAdapter.WorkflowViewHolder holder, int position) {
        TaskItem curr_taskItem;

        // Every bind sets the selected state either way, so a recycled row loses a highlight it no
        // longer owns.
        holder.setSelectedState(selectedPosition == position);

        String picURL = app.util.AppUtils.apiV2Url + user.getPicture();

        if (holder.viewType == 1) {
            // Row p shows task p minus one, so position 1 shows the first task. The task name is
            // only a default that the type switch below may replace.
            holder.titleView.setText(workflowInstances.get(position - 1).getTaskName());

            curr_taskItem = workflowInstances.get(position - 1);//adapter position

            if (!AppUtils2.isBlank(curr_taskItem.getFileName())) {
                String filePath = AppUtils.apiV2Url + curr_taskItem.getFileName();
                imageLoader.loadUrl(filePath, R.drawable.default_asset_icon, holder.iconView);
            } else {
                imageLoader.loadUrl(null, R.drawable.default_asset_icon, holder.iconView);
            }

            // The avatar value serves as a label and defaults to "Task" when null.
            String type = curr_taskItem.getAvatar();
            if (type == null) {
                type = "Task";
            }

            String typeOfTask = curr_taskItem.getType();
            // The type must not be null. For example, a "fill_form" task with no avatar and form
            // type "Audit" gets "Task:Audit", "assign_task" gives "Assign task for Task Audit",
            // and other types keep the task name.
            switch (typeOfTask) {

                case "assign_task_fill_form":
                case "fill_form":
                case "start":
                    holder.titleView.setText(type + ":" + user.getFormType());

                    break;
                case "assign_task":
                    holder.titleView.setText("Assign task for " + type + " " + user.getFormType());
                    break;
            }

            String resultTimestamp = null;

            try {
                // The time falls back in steps: first the task's user id, parsed as a UTC date and
                // formatted with seconds; if that throws, the raw user id; if that is blank, the
                // form status converted to the same format, or the raw form status if that
                // conversion throws.
                Date date = AppUtils2.parseUtcDateTime(curr_taskItem.getUserId());
                resultTimestamp = AppUtils2.formatTimestamp(date.getTime(), AppUtils2.DATE_TIME_SECONDS_FORMAT);
            } catch (Exception e) {
                e.printStackTrace();
                resultTimestamp = curr_taskItem.getUserId();
                if (AppUtils2.isBlank(resultTimestamp)) {
                    try {
                        resultTimestamp = AppUtils2.convertDateFormat(user.getFormStatus(), AppUtils2.DATE_TIME_SECONDS_FORMAT);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        resultTimestamp = user.getFormStatus();
                    }
                }
            }
            // A null left after those steps also falls back to the raw form status.
            resultTimestamp =  resultTimestamp != null ? resultTimestamp : user.getFormStatus();

            // The status must be non-null. To-do and draft tasks show only the status, for example
            // "(Draft)"; other tasks show the time first, so a CANCEL task shows the time followed
            // by "(Cancelled)".
            if (curr_taskItem.getStatus().equals("TODO") || curr_taskItem.getStatus().equals("DRAFT"))
                holder.subtitleView.setText("(" + getStatus(curr_taskItem) + ")");
            else
                holder.subtitleView.setText(resultTimestamp + " (" + getStatus(curr_taskItem) + ")");

            // The completed count shows only on the header; task rows hide it because both use the
            // same layout.
            holder.completedView.setVisibility(View.GONE);
        } else {
            String resultTimestamp = null;
            // The header loads the form's picture from apiV2Url plus the picture path, and its
            // subtitle always marks the form as Done.
            imageLoader.loadUrl(picURL, R.drawable.default_asset_icon, holder.iconView);
            try {
                resultTimestamp = AppUtils2.convertDateFormat(user.getFormStatus(), AppUtils2.DATE_TIME_SECONDS_FORMAT);
            } catch (Exception e) {
                e.printStackTrace();
                resultTimestamp = user.getFormStatus();
            }
            resultTimestamp = resultTimestamp != null ? resultTimestamp : user.getFormStatus();
            holder.titleView.setText(user.getFormType());
            holder.subtitleView.setText(resultTimestamp + " (Done)");
            holder.completedView.setVisibility(View.VISIBLE);
            if (context != null) {
                // The count is the format argument of the task_completed string; with a null
                // context the view stays visible with its old text.
                holder.completedView.setText(context.getString(R.string.task_completed, completedCount));
            }
        }
    }

    @Override
    public WorkflowInstanceAdapter.WorkflowViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.drawer_item_act_workflow_instance, parent, false);
        return new WorkflowViewHolder(v, viewType, context);
    }

    /**
     * Redraws every row, since both the old and the new selected rows change.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    private String getStatus(TaskItem curr_taskItem) {
        String statusMessage = "";

        // An unknown status code gives an empty message, so the subtitle ends in "()".
        switch (curr_taskItem.getStatus()) {
            case "TODO":
                statusMessage = "To-Do";
                break;
            case "CANCEL":
                statusMessage = "Cancelled";
                break;
            case "REJECT":
                statusMessage = "Reject";
                break;
            case "DONE":
                statusMessage = "Done";
                break;
            case "DRAFT":
                statusMessage = "Draft";
                break;
            case "MISSED":
                statusMessage = "Missed";
                break;
        }
        return statusMessage;
    }

    private boolean isHeaderPosition(int position) {
        return position == 0;
    }

    public class WorkflowViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;
        public ImageView iconView;
        public TextView subtitleView;
        public TextView completedView;
        Context context;
        int viewType;
        LinearLayout container;
        OnWorkflowClickListener listener;

        public WorkflowViewHolder(View v, int viewType, Context context) {
            super(v);
            this.context = context;
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
            container = v.findViewById(R.id.drawerItemActWorkflowInstance);
            iconView = v.findViewById(R.id.ivDrawerItemActWorkflowInstance);
            titleView = v.findViewById(R.id.tvTitleDrawerItemActWorkflowInstance);
            completedView = v.findViewById(R.id.textView_task_completed_count);

            subtitleView = v.findViewById(R.id.subTitle);

            if (viewType == 1) { //normal drawer item
                this.viewType = 1;
            } else {
                this.viewType = 0;
            }
        }

        @Override
        public void onClick(View view) {
            // The cast runs on each tap, and a Context lacking OnWorkflowClickListener becomes a
            // ClassCastException naming it. The position passed on counts the header at 0, so the
            // first task arrives as 1.
            try {
                listener = (OnWorkflowClickListener) context;
            } catch (ClassCastException ex) { //implementation of OnWorkflowClickListener not found in the context
                throw new ClassCastException(context.toString() + " must implement OnClickOfRecyclerViewActAFOs");
            }

            //call the method onWorkflowClick defined in activity
            listener.onWorkflowClick(getPosition());
        }

        public void setSelectedState(boolean isSelected){
            // Uses the view's selected state, so any selected-state styling defined for the row's
            // layout shows the highlight.
            itemView.setSelected(isSelected);
        }

    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    @Override
    public int getItemCount() {
        // One more than the number of tasks, for the header; the list must not be null here.
        return workflowInstances.size() + 1;
    }

    //to get view type of each item
    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return 0;//header
        } else {
            return 1;//forms
        }
    }
}
