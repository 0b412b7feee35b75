/*
 * Lists notifications in a RecyclerView and turns a tap on a row into one NotificationListener
 * call chosen by the notification's type. The adapter keeps its own list, filled from the
 * constructor or setNotifications and shrunk by removeNotification. Each holder reads its item
 * from that list by adapter position when bound. The listener must be set through setListener
 * before a row of a handled type is tapped.
 */
package app.ui2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.List;

import app.model.Notification;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
    /**
     * Never null: the constructor and setNotifications copy elements into this list, so later
     * changes to the caller's list do not reach it.
     */
    private final List<Notification> notifications = new ArrayList<Notification>();
    private NotificationListener listener;

    public NotificationAdapter(List<Notification> notifications) {
        if (notifications != null) {
            this.notifications.addAll(notifications);
        }
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_item_frag_notification, parent, false);
        return new NotificationViewHolder(view);
    }

    public void removeNotification(Notification notification) {
        // Finds the first element equal to the argument; an absent notification leaves the list
        // and rows untouched. notifyItemRemoved lets only that one row go instead of redrawing all
        // rows.
        int position = this.notifications.indexOf(notification);
        if(position > -1){
            this.notifications.remove(position);
            this.notifyItemRemoved(position);
        }
    }

    /**
     * Replace adapter notification items.
     *
     * @param notifications To set to adapter.
     */
    public void setNotifications(List<Notification> notifications) {
        // Clearing first means a null argument leaves an empty list rather than the old items.
        this.notifications.clear();
        if (notifications != null) {
            this.notifications.addAll(notifications);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {
        // The holder looks up its notification itself from its adapter position.
        holder.bind();
    }

    @Override
    public int getItemCount() {
        return this.notifications.size();
    }

    public void setListener(NotificationListener listener) {
        this.listener = listener;
    }

    /**
     * Each method is called for one or more notification types in dispatchClick; types with no
     * case there call none of them.
     */
    public interface NotificationListener {
        void onAppUpdated(Notification notification);

        void onAppDeleted(Notification notification);

        void onDraftCreated(Notification notification);

        void onAppPublished(Notification notification);

        void onClearData(Notification notification);

        void onUserAdded(Notification notification);

        void onUserRemoved(Notification notification);

        void onPermissionsChanged(Notification notification);
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        private final ImageView iconView;
        private final TextView titleView;
        private final TextView subtitleView;

        private NotificationViewHolder(View itemView) {
            super(itemView);
            itemView.setClickable(true);
            this.iconView = itemView.findViewById(R.id.ivRecyclerItemFragNotification);
            this.titleView = itemView.findViewById(R.id.tvTitleRecyclerItemFragNotification);
            this.subtitleView = itemView.findViewById(R.id.tvSubTitleRecyclerItemFragNotification);
        }

        private void bind() {
            // Captured here so the click listener set below acts on the item now bound to this
            // row; after recycling, it points to the new item.
            final Notification n = NotificationAdapter.this.notifications.get(this.getAdapterPosition());
            int icon = this.iconFor(n);
            iconView.setImageResource(icon);
            titleView.setText(n.getTitle());
            subtitleView.setText(n.getDescription());
            // Setting the listener on each bind replaces the one left from the row's previous
            // item.
            this.itemView.setOnClickListener(view -> this.onItemClick(n, view));
        }

        private void onItemClick(Notification notification, View view) {
            this.dispatchClick(notification);
        }

        private void dispatchClick(Notification notification) {
            // The type must not be null, since a switch on a null enum throws. Types without a
            // case, such as task assignment, do nothing on tap.
            switch (notification.getType()) {
                case NOTIFICATION_APP_UPDATED:
                    listener.onAppUpdated(notification);
                    break;
                case NOTIFICATION_APP_DELETED:
                    listener.onAppDeleted(notification);
                    break;
                case NOTIFICATION_AFO_DRAFT:
                    listener.onDraftCreated(notification);
                    break;
                case NOTIFICATION_PUBLISHED_FOR_TEST:
                    // Published-for-test notifications go to onAppUpdated, the same handler as app
                    // updates.
                    listener.onAppUpdated(notification);
                    break;
                case NOTIFICATION_APP_PUBLISHED:
                    listener.onAppPublished(notification);
                    break;
                case NOTIFICATION_APP_CLEAR_DATA:
                    listener.onClearData(notification);
                    break;
                case NOTIFICATION_USER_ADDED:
                    listener.onUserAdded(notification);
                    break;
                case NOTIFICATION_USER_REMOVED:
                    listener.onUserRemoved(notification);
                    break;
                case NOTIFICATION_WORKFLOW_PERMISSIONS_CHANGED:
                    listener.onPermissionsChanged(notification);
                    break;
            }
        }

        /**
         * Only five types have icons, and published-for-test reuses the app update icon.
         */
        private int iconFor(Notification notification) {
            switch (notification.getType()) {
                case NOTIFICATION_AFO_DRAFT:
                    return R.drawable.ic_draft;
                case NOTIFICATION_APP_UPDATED:
                    return R.drawable.ic_app_update;
                case NOTIFICATION_APP_DELETED:
                    return R.drawable.ic_app_delete;
                case NOTIFICATION__TASK_ASSIGNMENT:
                    return R.drawable.ic_task_assign;
                case NOTIFICATION_PUBLISHED_FOR_TEST:
                    return R.drawable.ic_app_update;
            }

            // 0 is not a drawable resource, so rows of any other type show no icon.
            return 0;
        }
    }
}
