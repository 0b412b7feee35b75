/*
 * Shows a list of text choices as checked text views with dividers, keeping one selection flag per
 * choice string in a map. A tap toggles a choice only when selectable is set, then reports the
 * position and value to the OnChoiceToggledListener. The layout is picked when holders are
 * created: an end-divider row when there is exactly one choice, and otherwise a one-line or
 * regular row. Text size is also applied from styleProvider at that point, so setStyle and
 * setOneLine must be called before rows are built.
 */
package app.ui2;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.form.TextSizeUtils;
import app.form.Widget;

import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InlineChoiceAdapter extends RecyclerView.Adapter<InlineChoiceAdapter.ChoiceHolder> {

    private List<String> items = new ArrayList<>();
    /**
     * Keys are the choice strings, so duplicate strings share one flag. selectItems can add
     * strings that are not in items, and those then appear in getSelectedItems.
     */
    private Map<String, Boolean> selections = new HashMap<>();
    private OnChoiceToggledListener choiceListener;
    private boolean singleChoice;
    private Widget styleProvider;
    private boolean oneLine = false;
    private boolean selectable = false;

    public Set<String> getSelectedItems() {
        Set<String> result = new LinkedHashSet<>();
        for(Map.Entry<String, Boolean> e : selections.entrySet()) {
            if(e.getValue()) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    @Override
    public void onBindViewHolder(@NonNull ChoiceHolder holder, int position) {
        String item = items.get(position);
        holder.updateDivider(position);
        // Selected rows get white text and others black. This is set on every bind so recycled
        // rows lose the previous color.
        if (selections.get(item)) {
            holder.textView.setTextColor(Color.WHITE);
        } else {
            holder.textView.setTextColor(Color.BLACK);
        }
        holder.bind(item, selections.get(item));
    }
    @NonNull
    @Override
    public ChoiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The number of flags, not of items, picks the layout. With a single choice, an
        // EndDividerHolder keeps the divider as its layout defines it.
        if (selections.size() == 1) {
            View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_inline_choice_list_widget_item_with_end_divider, null);
            return new EndDividerHolder(layout);
        } else {
            View layout = oneLine ?
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.row_inline_choice_list_widget_item_oneline, null) :
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.row_inline_choice_list_widget_item, null);
            return new ChoiceHolder(layout);
        }
    }

    public void setItems(List<String> items) {
        this.items.clear();
        this.selections.clear();

        this.items.addAll(items);
        for (String item : this.items) {
            selections.put(item, false);
        }
        notifyDataSetChanged();
    }

    /**
     * Sets flags to true without clearing the others, so it adds to the current selection.
     */
    public void selectItems(Set<String> values) {
        for (String s : values) {
            selections.put(s, true);
        }
        notifyDataSetChanged();
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setSingleChoice(boolean singleChoice) {
        this.singleChoice = singleChoice;
    }



    public void setChoiceListener(OnChoiceToggledListener listener) {
        this.choiceListener = listener;
    }

    public void setOneLine(boolean oneLine) {
        this.oneLine = oneLine;
    }

    public void setStyle(Widget style) {
        this.styleProvider = style;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ChoiceHolder extends RecyclerView.ViewHolder {
        private CheckedTextView textView;
        private String value;
        private View divider;
        public ChoiceHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.choiceListItem);
            divider = itemView.findViewById(R.id.choice_divider);

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!selectable) return;
                    // Toggles the tapped value. When singleChoice is false, all flags are cleared
                    // first, leaving at most this one selected; when it is true, other selections
                    // stay. For example, with "A" selected, tapping "B" gives only "B", or both
                    // "A" and "B".
                    boolean checked = !selections.get(value);
                    if (!singleChoice) {
                        clearSelections();
                    }
                    selections.put(value, checked);

                    if (choiceListener != null) {
                        // getAdapterPosition reports the row's current position rather than the
                        // one from its last bind.
                        choiceListener.onChoiceToggled(getAdapterPosition(), value);
                    }
                }
            });
            // Applied once per holder, using the style that was set before this holder was built.
            TextSizeUtils.applyHintSize(textView, styleProvider);
        }

        private void clearSelections() {
            for(String item : items) {
                selections.put(item, false);
            }
            notifyDataSetChanged();
        }

        public void updateDivider(int position) {
            // Hide divider for the first item, show for others
            if (position == 0) {
                // INVISIBLE keeps the divider's space, so the first row lines up with the rest.
                getDivider().setVisibility(View.INVISIBLE);  // Hide divider
            } else {
                getDivider().setVisibility(View.VISIBLE);   // Show divider
            }
        }

        public void bind(String value, boolean selected) {
            this.value = value;
            textView.setText(value);
            textView.setSelected(selected);
        }

        private View getDivider() {
            return divider;
        }
    }
    public class EndDividerHolder extends ChoiceHolder {

        public EndDividerHolder(View itemView) {
            super(itemView);
        }

        // Override updateDivider to do nothing to prevent divider changes
        @Override
        public void updateDivider(int position) {
        }
    }

    public interface OnChoiceToggledListener {
        void onChoiceToggled(int itemPosition, String choiceItem);
    }
}
