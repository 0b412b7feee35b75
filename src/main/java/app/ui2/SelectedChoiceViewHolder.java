/*
 * Holds the single text view of a selected-choice row; the view is looked up once so that the
 * adapter can set its label and text size on each bind.
 */
package app.ui2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.digitalclipboard.R;

public class SelectedChoiceViewHolder extends RecyclerView.ViewHolder {
    TextView textView;

    public SelectedChoiceViewHolder(View itemView) {
        super(itemView);
        textView = (TextView) itemView.findViewById(R.id.textView_selected_choice);
    }

}
