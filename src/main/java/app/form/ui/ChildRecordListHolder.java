/*
 * Shows a choice-list widget's entries in a nested list, and shows the prompt row instead when the
 * value is empty. bind splits the value into lines, wraps each line in a ToggleItem, and hands the
 * items to a new MultiChoiceSelectedAdapter. It then posts a height check that caps the list at 30
 * percent of the screen height. A touch listener stops parent views from taking drag gestures so
 * the nested list can scroll, and item taps are forwarded to the ResultCallback with the row's
 * view type and adapter position.
 */
package app.form.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.form.ChoiceListWidget;
import app.form.ElementText;
import app.form.Widget;
import app.listener.OnItemClickListener;
import app.model.ToggleItem;
import app.ui2.MultiChoiceSelectedAdapter;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;
import ui.list.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public class ChildRecordListHolder extends WidgetViewHolder implements OnItemClickListener
{
    private TextView valueText;
    private LinearLayout promptContainer;
    private List<ToggleItem> items;
    private AxListWithEmptyView childRecordList;
    private MultiChoiceSelectedAdapter adapter;
    private ResultCallback callback;

    public ChildRecordListHolder(View view, boolean editable)
    {
        super(view, editable);
        statusIcon = (ImageView) view.findViewById(R.id.mandatoryIcon);
        valueText = (TextView) view.findViewById(R.id.textValueWidgetValue);
        promptContainer = (LinearLayout) view.findViewById(R.id.ll_prompt_value);
        childRecordList = (AxListWithEmptyView) view.findViewById(R.id.rvChildRecordList);
        childRecordList.setLayoutManager(new LinearLayoutManager(view.getContext()));
    }

    /**
     * Sums the heights of the children the layout manager currently has attached, so only rows
     * already laid out count; it returns 0 when none are attached.
     */
    private int totalChildHeight(AxListWithEmptyView rvChildRecordList)
    {
        int totalHeight = 0;
        int childCount = rvChildRecordList.getRecyclerView().getLayoutManager().getChildCount();
        for (int i = 0; i < childCount; i++)
            totalHeight += rvChildRecordList.getRecyclerView().getLayoutManager().getChildAt(i).getHeight();

        return totalHeight;
    }

    private List<ToggleItem> parseItems(ChoiceListWidget choiceListWidget)
    {
        // Each line becomes one item, trimmed of surrounding whitespace. An empty string still
        // yields one item with empty text, because split returns a one-element array.
        String[] choices = choiceListWidget.getValueOrDefault(editable).split("\n");
        List<ToggleItem> toggleItems = new ArrayList<>();
        for (String choice : choices)
            toggleItems.add(new ToggleItem(choice.trim(), true));

        return toggleItems;
    }

    public int getScreenHeight()
    {
        return itemView.getContext().getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public void bind(Widget widget)
    {
        super.bind(widget);

        boolean valueEmpty = widget.isValueEmpty();
        setStatusIcon(widget.isRequired(), valueEmpty);
        setTextWithColor(widget.getValueOrDefault(editable), valueEmpty, ElementText.resolveLabel(Axonator.getContext(), widget), ElementText.resolveHint(Axonator.getContext(), widget), valueText);
        // The list and the prompt row are mutually exclusive: an empty value shows only the
        // prompt, and any other value shows only the list.
        if (valueEmpty)
        {
            childRecordList.setVisibility(View.GONE);
            promptContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            childRecordList.setVisibility(View.VISIBLE);
            promptContainer.setVisibility(View.GONE);
        }
        ChoiceListWidget choiceListWidget = (ChoiceListWidget) widget;
        items = parseItems(choiceListWidget);
        adapter = new MultiChoiceSelectedAdapter(items, choiceListWidget);
        adapter.setItemClickListener(this);
        childRecordList.setAdapter(adapter);

        adjustListHeight();
        // Removing the listener before adding it keeps a recycled holder from registering the same
        // listener twice.
        childRecordList.getRecyclerView().removeOnItemTouchListener(touchListener);
        childRecordList.getRecyclerView().addOnItemTouchListener(touchListener);
    }

    private void adjustListHeight()
    {
        // The check is posted to the view's queue so that the rows for the new adapter can be laid
        // out before their heights are summed.
        childRecordList.post(new Runnable() {
            @Override
            public void run() {
                int size = ChildRecordListHolder.this.totalChildHeight(childRecordList);
                // For example, on a 2000 px tall screen the cap is 600 px, so 800 px of rows gives
                // a 600 px list that scrolls, while 400 px of rows falls back to wrap content.
                if (childRecordList.getRecyclerView().getAdapter() != null && childRecordList.getRecyclerView().getAdapter().getItemCount() > 0 && size > getMaxListHeight()) {
                    ViewGroup.LayoutParams layoutParams = childRecordList.getLayoutParams();
                    layoutParams.height = getMaxListHeight();
                    childRecordList.setLayoutParams(layoutParams);
                } else {
                    ViewGroup.LayoutParams layoutParams2 = childRecordList.getLayoutParams();
                    layoutParams2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    childRecordList.setLayoutParams(layoutParams2);
                }
            }
        });
    }

    @Override
    public void onItemClick(int position) {
        // setCallback must be called before any item tap, because the callback is used here
        // without a null check.
        callback.onResult(getItemViewType(), getAdapterPosition(), null, null);
    }

    public int getMaxListHeight() {
        // Multiplying before dividing keeps integer precision; for example, a 1999 px screen gives
        // 59970 / 100 = 599 px.
        return (getScreenHeight() * 30) / 100;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void requestFocus() {
        childRecordList.requestFocus();
    }

    // Keeps the parent from intercepting drags that scroll the nested list
    RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener()
    {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent)
        {
            // Only move events ask the parent not to intercept. Returning false leaves every event
            // for the RecyclerView itself to handle.
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
                recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) {}

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {}
    };

}
