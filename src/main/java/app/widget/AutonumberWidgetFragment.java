/*
 * Form widget fragment for an AutoNumberWidget that only supplies its layout resource. Its refresh
 * and value-change hooks defer to the base class, and it binds no views, listeners or callbacks.
 */
package app.widget;

import com.zalretix.digitalclipboard.R;

import app.form.AutoNumberWidget;

public class AutonumberWidgetFragment extends BaseWidgetFragment<AutoNumberWidget> {
    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_autonumber;
    }

    @Override
    protected void bindViews() {
        // The returned view is not kept, so no view fields are bound.
        getView();
    }

    @Override
    protected void bindListeners() {
    }

    @Override
    protected void refreshWidget() {
        super.refreshWidget();
    }

    @Override
    public void onValueChanged() {
        super.onValueChanged();
    }

    @Override
    protected void registerCallbacks() {

    }

}
