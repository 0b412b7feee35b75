/*
 * Lists ReportData tasks in a RecyclerView and adds one extra footer row while loadingMore is set;
 * getItemCount and getItemViewType both derive that footer from the flag, not from the list
 * contents. In bindTask, TaskViewHolder fills a row from a task: subtitle, download overlay
 * progress and state, assigned or rejected text, icon, title, spinning status icon, status badge
 * and the pick/release button. Taps, long presses, the button and overlay callbacks are forwarded
 * to the OnItemClickListener or TaskActionListener set by the owner. Most mutators call
 * notifyDataSetChanged; updateItem redraws a single row.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Utilities.downloader.FileGroupExistanceChecking.ListItemFIleDownloadOverlay;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.List;

import app.image.ImageLoader;
import app.input.ReportData;
import app.listener.OnItemClickListener;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.RotationAnimator;
import app.util.TimeAgoFormatter;

public class TaskListAdapter extends RecyclerView.Adapter<TaskListAdapter.TaskBaseViewHolder> {
    /**
     * The adapter's own copy of the tasks; setItems replaces its contents, so later changes to the
     * caller's list do not show here.
     */
    private final List<ReportData> items = new ArrayList<>();
    private OnItemClickListener itemClickHandler;
    private TaskActionListener taskActionListener;
    private boolean loadingMore = false;

    private void replaceItems(List<ReportData> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clearSelections() {
        for (ReportData item : items) {
            item.setSelected(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Notifies only when a footer was showing, avoiding a needless full redraw.
     */
    public void stopLoadMore() {
        if (loadingMore) {
            loadingMore = false;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(TaskBaseViewHolder holder, int position) {
        // The footer row has nothing to bind.
        if (holder instanceof TaskLoadMoreHolder) {
            return;
        }
        if (holder instanceof TaskViewHolder) {
            holder.bindTask(items.get(position));
        }
    }

    @Override
    public TaskBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_view_load_more, parent, false);
            return new TaskLoadMoreHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_tasks_list, parent, false);
            return new TaskViewHolder(view);
        } else {
            // Only types 1 and 2 come from getItemViewType, so any other value is rejected.
            throw new IllegalStateException("Unexpected view type = " + viewType);
        }
    }

    public void startLoadMore() {
        loadingMore = true;
        notifyDataSetChanged();
    }

    public void updateItem(ReportData updated, int position) {
        // Out-of-range positions are ignored, including the footer position while loading.
        if (position >= 0 && position < items.size()) {
            items.set(position, updated);
            notifyItemChanged(position);
        }
    }

    public void markSelected(String[] ids) {
        // Each id activates only the first task whose getStatus() equals it, because of the break;
        // ids with no match are skipped. Example: ids {a, b} over statuses [a, a, c] activate only
        // the first task. Active tasks get a spinning status icon on the next bind.
        for (String id : ids) {
            for (ReportData item : items) {
                if (id.equals(item.getStatus())) {
                    item.setActive(true);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickHandler = listener;
    }

    public void setTaskActionListener(TaskActionListener listener) {
        taskActionListener = listener;
    }

    public void setItems(List<ReportData> incomingItems) {
        replaceItems(incomingItems);
    }

    @Override
    public int getItemCount() {
        // Example: five tasks while loading give six rows, and position 5 becomes the footer.
        return loadingMore ? items.size() + 1 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions at or past the list end are the footer only while loadingMore is set.
        if (loadingMore && position >= items.size()) {
            return 2;
        }
        return 1;
    }

    public interface TaskActionListener {
        void onTaskTapped(ReportData task);

        void onTaskAssigned(ReportData task);

        void onTaskSynced(ReportData task);

        void onAssignReleaseClicked(ReportData task);

        void onTaskLongPressed(ReportData task);
    }

    /**
     * One task row; it is also the overlay listener, the long-click listener for the whole row and
     * the click listener for the assign/release button.
     */
    public class TaskViewHolder extends TaskBaseViewHolder implements ListItemFIleDownloadOverlay.ItemActionListener, View.OnClickListener, View.OnLongClickListener {
        private final TextView titleText;
        private final TextView subtitleText;
        private final TextView assignedByText;

        private final ImageView iconImage;
        private final ImageView statusImage;
        private final FrameLayout statusContainer;
        private final ListItemFIleDownloadOverlay downloadOverlay;
        private final Button actionButton;
        /**
         * Task from the latest bindTask, read by every callback, so a recycled holder reports
         * whichever task it currently shows.
         */
        private ReportData task;
        private final RotationAnimator statusIconController;

        public TaskViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tvTitle);
            subtitleText = itemView.findViewById(R.id.tvSubTitle);
            assignedByText = itemView.findViewById(R.id.assignedby);
            iconImage = itemView.findViewById(R.id.ivtask);
            statusImage = itemView.findViewById(R.id.task_status);
            statusContainer = itemView.findViewById(R.id.statusContainer);
            downloadOverlay = itemView.findViewById(R.id.listItemDownloadOverlay);
            actionButton = itemView.findViewById(R.id.assign_release_btn);
            // Wraps the status image so updateStatusIcon can start or stop spinning it.
            statusIconController = new RotationAnimator(statusImage);
            downloadOverlay.setListener(this);
            itemView.setOnLongClickListener(this);
            actionButton.setOnClickListener(this);
        }

        private void onItemClicked(View view) {
            if (TaskListAdapter.this.itemClickHandler != null) {
                // Uses the holder's adapter position at tap time rather than a position stored at
                // bind, so it follows later inserts or removals.
                TaskListAdapter.this.itemClickHandler.onItemClick(this.getAdapterPosition());
            }
        }

        private void updateActionButton() {
            // A total of 2 shows the pick button, a total of 3 shows release, and any other value
            // hides the button.
            if (task.getTotal() == 0 || task.getTotal() != 2) {
                if (task.getTotal() == 0 || task.getTotal() != 3) {
                    actionButton.setVisibility(View.GONE);
                } else {
                    actionButton.setText(R.string.release);
                    actionButton.setVisibility(View.VISIBLE);
                }
            } else {
                actionButton.setText(R.string.pick);
                actionButton.setVisibility(View.VISIBLE);
            }
        }

        private void bindTexts() {
            Context ctx = itemView.getContext();
            TimeAgoFormatter formatter = new TimeAgoFormatter(ctx);
            // A blank location means the task was assigned: the text names the description or,
            // when that is blank, the system-user string, along with the created date as time ago;
            // otherwise the location is shown as who rejected it.
            if (task.getLocation() == null || task.getLocation().isEmpty()) {
                String ownerName = AppUtils2.isBlank(task.getDescription()) ? Axonator.getContext().getString(R.string.system_user) : task.getDescription();
                String assigned = ctx.getString(R.string.assigned_by_template, ownerName, formatter.describeDateAgo(task.getCreatedDate()));
                assignedByText.setText(assigned);
            } else {
                String rejected = ctx.getString(R.string.rejected_by_template, task.getLocation(), formatter.describeDateAgo(task.getCreatedDate()));
                assignedByText.setText(rejected);
            }
            String iconUrl = AppUtils.baseUrl + task.getCode();
            ImageLoader.getInstance().loadUrl(iconUrl, R.drawable.default_asset_icon, iconImage);
            String title = String.format("%s: %s", task.getType(), task.getTitle());
            titleText.setText(title);
            // Switching on a String throws NullPointerException when getNote() is null, so bound
            // tasks need a note; only assign_task changes the default "type: title" text.
            switch (task.getNote()) {
                case "assign_task":
                    String formatted = ctx.getString(R.string.assigne_task_for_template, task.getType(), task.getTitle());
                    titleText.setText(formatted);
                    break;
                case "fill_form":
                case "assign_task_fill_form":
                case "start":
                default:
                    titleText.setText(title);
                    break;
            }
        }

        /**
         * Shows the overlay state matching the task's download state
         */
        private void updateDownloadOverlay() {
            // Codes 0 to 4 select idle, checking, failed, downloading-then-completed and offline;
            // other codes leave the overlay as it was.
            switch (task.getMinValue()) {
                case 0:
                    downloadOverlay.showIdleState();
                    return;
                case 1:
                    downloadOverlay.showCheckingState();
                    return;
                case 2:
                    downloadOverlay.showFailedState();
                    if (task.getTags() != null) {
                        // On failure the progress text is refreshed too, but only when tags exist.
                        downloadOverlay.updateProgressText(task.getMaxValue(), task.getTags().size(), task.getOffset());
                    }
                    return;
                case 3:
                    downloadOverlay.showDownloadingState();
                    downloadOverlay.showCompletedState();
                    return;
                case 4:
                    downloadOverlay.showOfflineState();
                    return;
                default:
                    return;
            }
        }

        private void updateStatusIcon() {
            if (task.isActive()) {
                statusIconController.startSpinning();
            } else {
                statusIconController.stopSpinning();
            }
        }

        private void updateStatusBadge() {
            switch (task.getMessage()) {
                case "DRAFT":
                    statusImage.setImageResource(R.drawable.ic_edit_black);
                    statusImage.setVisibility(View.VISIBLE);
                    statusContainer.setVisibility(View.VISIBLE);
                    break;
                case "TODO":
                    statusImage.setImageResource(R.drawable.ic_to_do);
                    statusImage.setVisibility(View.VISIBLE);
                    statusContainer.setVisibility(View.VISIBLE);
                    break;
                case "REJECT":
                case "DONE":
                    statusImage.setImageResource(R.drawable.ic_sync_record);
                    statusImage.setVisibility(View.VISIBLE);
                    statusContainer.setVisibility(View.VISIBLE);
                    break;
                default:
                    statusContainer.setVisibility(View.GONE);
                    statusImage.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * Retry, start and cancel from the overlay map to onTaskTapped, onTaskSynced and
         * onTaskAssigned respectively, and each is skipped when no listener is set.
         */
        @Override
        public void onRetry() {
            if (taskActionListener != null) {
                taskActionListener.onTaskTapped(task);
            }
        }

        @Override
        public void onStart() {
            if (taskActionListener != null) {
                taskActionListener.onTaskSynced(task);
            }
        }

        @Override
        public void onCancel() {
            if (taskActionListener != null) {
                taskActionListener.onTaskAssigned(task);
            }
        }

        @Override
        public void bindTask(ReportData task) {
            this.task = task;
            // A blank owner falls back to the subtitle.
            String txt = AppUtils2.isBlank(task.getOwner()) ? task.getSubtitle() : task.getOwner();
            subtitleText.setText(txt);
            if (task.getTags() != null) {
                // Each tag counts as 100 progress units, so three tags give a maximum of 300.
                downloadOverlay.setMaxProgress(task.getTags().size() * 100);
                downloadOverlay.updateProgress(task.getMaxValue(), task.getTags().size(), task.getOffset());
            }
            itemView.setSelected(task.isSelected());
            downloadOverlay.setProgress(task.getQuantity());
            updateDownloadOverlay();
            bindTexts();
            updateStatusIcon();
            updateStatusBadge();
            updateActionButton();
            TaskViewHolder self = this;
            // Row taps go through onItemClicked; setting it here rather than in the constructor
            // replaces the listener on every bind.
            itemView.setOnClickListener(view -> self.onItemClicked(view));
        }

        @Override
        public void onClick(View v) {
            // Only the assign/release button is registered with this listener, so the id check
            // selects that button.
            if (v.getId() == R.id.assign_release_btn) {
                taskActionListener.onAssignReleaseClicked(task);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press only when a listener is set; otherwise the
            // event is left unhandled.
            if (taskActionListener != null) {
                taskActionListener.onTaskLongPressed(task);
                return true;
            }
            return false;
        }
    }

    public static class TaskLoadMoreHolder extends TaskBaseViewHolder {
        public TaskLoadMoreHolder(View view) {
            super(view);
        }

        /**
         * Nothing to show; onBindViewHolder returns before calling this for the footer anyway.
         */
        @Override
        void bindTask(ReportData task) {
        }
    }

    public static abstract class TaskBaseViewHolder extends RecyclerView.ViewHolder {
        public TaskBaseViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Each holder type fills itself from one task; the footer ignores it.
         */
        abstract void bindTask(ReportData task);
    }
}
