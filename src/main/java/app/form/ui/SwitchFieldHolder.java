/*
 * Shows a Widget whose value is stored as "1" or "0" through an inline Switch and a Yes/No label.
 * bind records the widget, sets the switch with the binding flag raised, then fills the label. A
 * user toggle goes through the checked-change listener to onSwitchToggled, which writes the value
 * back and notifies the selection listener. It then reports a focus request at the adapter
 * position to the primary and secondary listeners.
 */
package app.form.ui;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.zalretix.digitalclipboard.R;

import app.ui2.FormAdapter;
import app.form.TextSizeUtils;
import app.form.Widget;

public class SwitchFieldHolder extends WidgetViewHolder implements Recyclable {
    private TextView valueView;
    private Switch switchView;
    private Widget item;
    /**
     * True only while bind calls setChecked, so the checked-change listener can tell a bound value
     * from a user toggle.
     */
    private boolean binding;
    public SwitchFieldHolder(View view, boolean editable) {
        super(view, editable);
        statusIcon = view.findViewById(R.id.mandatoryIcon);
        valueView = view.findViewById(R.id.switchValue);
        switchView = view.findViewById(R.id.inlineSwitch);

        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Showing a bound value is not a change made by the user.
                if (binding) return;
                // The item is read here, so a toggle before the first bind would find it null;
                // bind sets it before anything else.
                onSwitchToggled();
                if(SwitchFieldHolder.this.primaryListener!=null)SwitchFieldHolder.this.primaryListener.onFocusRequest(getAdapterPosition(), true);
                if(SwitchFieldHolder.this.secondaryListener!=null)SwitchFieldHolder.this.secondaryListener.onFocusRequest(getAdapterPosition(), true);
            }
        });

        switchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus only reports the focus request; the stored value changes only
                // when the user toggles the switch.
                if(hasFocus && v.getId() == R.id.inlineSwitch){
                    if(SwitchFieldHolder.this.primaryListener!=null)SwitchFieldHolder.this.primaryListener.onFocusRequest(getAdapterPosition(), true);
                    if(SwitchFieldHolder.this.secondaryListener!=null)SwitchFieldHolder.this.secondaryListener.onFocusRequest(getAdapterPosition(), true);
                }
            }
        });
    }

    private void notifyChanged(){
        FormAdapter.SelectionListener listener =selectionListener;
        if (listener != null) {
            listener.onItemSelected(getAdapterPosition());
        }
    }

    private void onSwitchToggled(){
        // A toggle always writes exactly "1" or "0", whatever value the widget held before.
        item.setValue(switchView.isChecked()?"1":"0");
        valueView.setText("1".equals(item.getValue())?"Yes":"No");
        notifyChanged();
    }

    @Override
    public void requestFocus() {
    }

    @Override
    public void bind(Widget item) {
        this.item=item;
        super.bind(item);
        TextSizeUtils.applyHintSize(valueView,item);
        setStatusIcon(item.isRequired(), item.isValueEmpty());

        binding = true;
        // Only the exact string "1" counts as on: null, "0", "true" or any other value binds as
        // unchecked and shows No.
        switchView.setChecked("1".equals(item.getValue()));
        binding = false;
        valueView.setText("1".equals(item.getValue())?"Yes":"No");

        if(editable){
            switchView.setEnabled(true);
        }else{
            // The checked-change listener is installed only in the constructor, so once removed
            // here no later bind of this holder restores it.
            switchView.setOnCheckedChangeListener(null);
            switchView.setEnabled(false);
        }
    }
}
