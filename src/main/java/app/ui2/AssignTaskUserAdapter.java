/*
 * Shows a list of TimedNote entries as user rows, each with a name and a selection icon, and marks
 * a row selected when its timestamp equals the stored selected id. The adapter keeps one click
 * listener and one selected id. Holders pick up the listener when they are created, and rows read
 * the selected id each time they are bound.
 */
package app.ui2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.input.TimedNote;

import com.zalretix.digitalclipboard.R;

import java.util.List;

public class AssignTaskUserAdapter extends RecyclerView.Adapter<AssignTaskUserAdapter.UserViewHolder> {

    private View.OnClickListener clickListener;
    private List<TimedNote> items;
    /**
     * Compared with each item's timestamp in onBindViewHolder, so -1 marks no row only while no
     * item has that timestamp. Changing it does not refresh rows; the caller must notify the
     * adapter for the icon to move.
     */
    private long selectedId = -1;

    public AssignTaskUserAdapter(List<TimedNote> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_assign_task_user, null);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        TimedNote user = items.get(position);
        holder.bind(user, user.getTimestamp() == selectedId);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setSelectedId(long selectedId) {
        this.selectedId = selectedId;
    }

    class UserViewHolder extends RecyclerView.ViewHolder {

        private ImageView selectedIcon;
        private TextView userName;

        public UserViewHolder(@NonNull View itemView) {
            super(itemView);
            selectedIcon = itemView.findViewById(R.id.assignTaskUserSelectedUser);
            userName = itemView.findViewById(R.id.assignTaskUserUserName);
            // The listener is read here, once per holder, so setClickListener must be called
            // before rows are created for every row to get it.
            itemView.setOnClickListener(clickListener);
        }

        void bind(TimedNote user, boolean selected) {
            setSelectedIconVisible(selected);
            userName.setText(user.getText());
        }

        private void setSelectedIconVisible(boolean visible) {
            if (visible) {
                selectedIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned whether
                // or not a row is selected.
                selectedIcon.setVisibility(View.INVISIBLE);
            }
        }

    }
}
