/*
 * Shows a yes/no switch whose value is stored as "1" for checked and "0" for unchecked.
 * refreshWidget sets the switch from the widget value and, only when the widget is valid, enables
 * it and attaches a listener. That listener reports each change and runs inputValidator.
 * onValueChanged reports the current position and forces validation.
 */
package app.widget;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.zalretix.digitalclipboard.R;

import app.form.SwitchElement;
import app.form.TextSizeUtils;

public class SwitchWidgetFragment extends BaseWidgetFragment<SwitchElement> {

    private Switch toggle;
    private TextView yesLabel;
    private TextView noLabel;

    @Override
    protected void refreshWidget() {
        super.refreshWidget();
        TextSizeUtils.applySecondarySize(widget, noLabel, yesLabel);
        // Any value other than "1", including null or "true", leaves the switch unchecked.
        boolean checked =  "1".equals(widget.getValue());
        // In this call, setChecked runs before the listener is attached.
        toggle.setChecked(checked);

        if (isValid()) {
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                    // Reports the new position, then validates with navigationListener.
                    valueListener.onValueChanged(currentSwitchValue(), currentWidgetIndex);
                    inputValidator.apply(navigationListener);

                }
            });


            toggle.setEnabled(true);
        } else {
            // When the widget is not valid, the switch cannot be changed, and this call attaches
            // no listener.
            toggle.setEnabled(false);

        }
    }

    @Override
    public void onValueChanged() {
        super.onValueChanged();
        valueListener.onValueChanged(currentSwitchValue(), currentWidgetIndex);
        forceValidation();
    }

    @Override
    protected void bindViews() {
        View root = getView();
        if (root == null) {
            return;
        }
        toggle = (Switch) root.findViewById(R.id.toggleSwitchWidgetSwitchFrag);
        noLabel = (TextView) root.findViewById(R.id.choiceNoSwitchWidgetSwitchFrag);
        yesLabel = (TextView) root.findViewById(R.id.choiceYesSwitchWidgetSwitchFrag);
    }

    private String currentSwitchValue() {
        // Maps the switch position to the stored value: checked gives "1", unchecked gives "0".
        return (toggle.isChecked() ? "1" : "0");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_switch;
    }

    @Override
    protected void bindListeners() {

    }

    @Override
    protected void registerCallbacks() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }
}
