/*
 * Renders a group-header row on the shared widget base. It hides the widget icon on every refresh.
 * It reshapes the layout in place: the help container goes below the prompt and is pinned to the
 * bottom, and the validation area takes 0.90 of its row's weight.
 */
package app.widget;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zalretix.digitalclipboard.R;

import app.form.DatePickerWidget2;

public class GroupHeaderWidgetFragment extends BaseWidgetFragment<DatePickerWidget2> {

    @Override
    protected void refreshWidget() {
        super.refreshWidget();
        // The icon is hidden again after the base refresh, so any visibility the base class sets
        // is overridden.
        widgetIcon.setVisibility(View.GONE);
    }

    @Override
    protected void bindViews() {
        View root = getView();
        if (root == null) {
            return;
        }


        LinearLayout ll_help = (LinearLayout) root.findViewById(R.id.helpViewContainer);
        // The height of 80 is passed straight to LayoutParams, so it is in pixels, not dp.
        RelativeLayout.LayoutParams params =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,80);
        params.addRule( RelativeLayout.BELOW,R.id.prompt_main_ll);
        // Pins the help container below prompt_main_ll and to the parent's bottom edge.
        params.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM);
        ll_help.setLayoutParams(params);




        LinearLayout ll_valid = (LinearLayout) root.findViewById(R.id.llprompt_validation);
        // Reuses the existing params, so only the weight changes and the other layout values are
        // kept.
        LinearLayout.LayoutParams params1 =(LinearLayout.LayoutParams)ll_valid.getLayoutParams();
        params1.weight=0.90f;
        ll_valid.setLayoutParams(params1);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_group_header;
    }

    @Override
    protected void bindListeners() {

    }

    @Override
    public void onValueChanged() {
        super.onValueChanged();

    }

    @Override
    protected void registerCallbacks() {

    }
}
