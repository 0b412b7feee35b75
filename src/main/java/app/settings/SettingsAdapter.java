/*
 * Binds app detail rows into a RecyclerView. Each row inflates item_app_setting and fills its
 * title, then shows or hides the value view according to the row's type. The holder keeps both
 * text views, so binding does no view lookups.
 */
package app.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.digitalclipboard.R;

import java.util.List;

/**
 * Lists SettingItems in the given order. Both row types use one layout; a TYPE_TEXT row hides the
 * value and a TYPE_LABEL_VALUE row shows it.
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingViewHolder> {

    private final List<SettingItem> items;

    public SettingsAdapter(List<SettingItem> items) {
        this.items = items;
    }

    @Override
    public SettingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_setting, parent, false);
        return new SettingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SettingViewHolder holder, int position) {
        SettingItem item = items.get(position);
        holder.title.setText(item.getTitle());
        // Any other type, TYPE_TEXT included, clears the value and hides it. Clearing matters
        // because a recycled view may still hold an earlier row's value.
        if (item.getType() == SettingItem.TYPE_LABEL_VALUE) {
            holder.value.setText(item.getValue());
            holder.value.setVisibility(View.VISIBLE);
        } else {
            holder.value.setText("");
            holder.value.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the bind and type lookups are never reached for it.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Reports each row's type so RecyclerView recycles views per type, even though both types
        // inflate the same layout.
        return items.get(position).getType();
    }

    static class SettingViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView value;

        SettingViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.settingTitle);
            value = itemView.findViewById(R.id.settingValue);
        }
    }
}
