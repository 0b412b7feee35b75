/*
 * Binds a scanned-code form widget into a list row. It shows the value or hint with a required
 * marker, and the close icon clears the value. The row icons are chosen from the widget type. For
 * measurement prompts it also colours the value and adds a pass, fail or direction icon taken from
 * the validation details. Clears and focus requests go back to the list through listener fields
 * inherited from WidgetViewHolder.
 */
package app.form.ui;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util.AppUtils2;
import app.validation.ElementInfo;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import app.form.BarcodeWidget2;
import app.form.ElementText;
import app.form.TextFieldWidget;
import app.form.Widget;

public class BarcodeViewHolder extends WidgetViewHolder {

    private Button scanButton;
    private TextView valueText;
    private ImageView closeIcon;
    private ImageView rightIcon;
    
    public BarcodeViewHolder(View v, boolean editable) {
        super(v, editable);
        this.statusIcon = (ImageView) v.findViewById(R.id.mandatoryIcon);
        this.valueText = (TextView) v.findViewById(R.id.textValueWidgetValue);
        this.closeIcon = (ImageView) v.findViewById(R.id.imgClose);
        this.rightIcon = (ImageView) v.findViewById(R.id.rightWidgetIcon);

        this.scanButton = (Button) v.findViewById(R.id.btnScanWidgetBarcodeScannerFrag1);

    }

    /**
     * Tells the selection listener that the value at this row's adapter position changed. Without
     * a listener, the change stays in the widget and this view only.
     */
    private void fireValueChanged() {
        if ( selectionListener != null ) {
            selectionListener.onItemSelected(getAdapterPosition());
        }
    }

    @Override
    public void requestFocus() {
        // Focus is turned into a click on this row, carrying its view type and adapter position
        // with no extra arguments, so the listener decides what opens.
        if ( actionListener != null ) {
            actionListener.onWidgetClicked(getItemViewType(), getAdapterPosition(), null, null);
        }
    }

    /**
     * Only a non-blank value gets an icon. Kind 1 gives bold passed-colour text and a green tick.
     * Kind 2 gives bold failed-colour text and an error icon, replaced by an up arrow when height
     * is 1 or a down arrow when it is -1. Any other case leaves icon null, and setting a null
     * right drawable removes an icon left by an earlier bind of this recycled view.
     */
    public void applyValidationIcon(Widget w, ElementInfo info, TextView valueText) {
        if ( valueText == null || info == null )
            return;
        Drawable icon = null;
        if ( !AppUtils2.isBlank(w.getValue()) ) {
            // 1: passed
            if ( info.kind == 1 ) {
                AppUtils2.setTextStyle(Axonator.getContext(), Typeface.BOLD, valueText, R.color.color_gage_passed);
                icon = valueText.getContext().getResources().getDrawable(R.drawable.ic_widget_green_tick);
            }
            // 2: failed
            else if ( info.kind == 2 ) {
                AppUtils2.setTextStyle(Axonator.getContext(), Typeface.BOLD, valueText, R.color.color_gage_failed);
                icon = valueText.getContext().getResources().getDrawable(R.drawable.ic_validation_error_24dp);
                // 1 / -1 point the arrow up or down
                if ( info.height == 1 ) {
                    icon = valueText.getContext().getResources().getDrawable(R.drawable.ic_arrow_upward_24);
                    // SRC_IN keeps the arrow's shape but paints it entirely in the failed colour.
                    icon.setColorFilter( ContextCompat.getColor(valueText.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                }
                else if ( info.height == -1 ) {
                    icon = valueText.getContext().getResources().getDrawable(R.drawable.ic_arrow_downward_24);
                    icon.setColorFilter( ContextCompat.getColor(valueText.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                }
            }

        }
        valueText.setCompoundDrawablesWithIntrinsicBounds(null, null, icon,  null);

    }

    @Override
    public void bind(final Widget w) {
        super.bind(w);
        boolean valueEmpty = w.isValueEmpty();
        setStatusIcon(w.isRequired(), valueEmpty);
        String lab = ElementText.resolveLabel(Axonator.getContext(), w);
        setTextWithColor(w.getValueOrDefault(editable), valueEmpty, lab, ElementText.resolveHint(Axonator.getContext(), w), valueText);
        // A new listener is set on every bind and captures this call's widget, so a tap always
        // clears the widget now shown. After clearing, the listener is notified first, then the
        // text, the required marker and the validation are redrawn from the emptied value.
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                w.setValue("");
                fireValueChanged();
                boolean valueEmpty = w.isValueEmpty();
                setTextWithColor(w.getValueOrDefault(editable), valueEmpty, ElementText.resolveLabel(Axonator.getContext(), w), ElementText.resolveHint(Axonator.getContext(), w), valueText);
                setStatusIcon(w.isRequired(), valueEmpty);
                bindValidation(w);
            }
        });
        // Both icons are overwritten in order, so the last matching branch wins. A BarcodeWidget2
        // gets the barcode icons, or the combined QR-and-barcode icon when it also scans QR codes.
        adapterIcon.setImageResource(R.drawable.ic_qr_code_scanner);
        rightIcon.setImageResource(R.drawable.ic_qr_code_scanner);
        // default to QR-Code
        if ( w instanceof BarcodeWidget2 ) {
            adapterIcon.setImageResource(R.drawable.ic_barcode);
            rightIcon.setImageResource(R.drawable.ic_barcode_one_line);

            if ( ((BarcodeWidget2 )w).getScanQrcodes() ) {
                adapterIcon.setImageResource(R.drawable.ic_qr_barcode_scan);
                rightIcon.setImageResource(R.drawable.ic_qr_barcode_scan);
            }
        }

    }

    @Override
    public void onBindDetails(final Widget w, ElementInfo info) {
        super.onBindDetails(w, info);

        // Validation styling applies only to text-field widgets whose prompt type is exactly
        // MeasurementPrompt; other widgets keep what the base class drew.
        if ( w instanceof TextFieldWidget ) {
            TextFieldWidget tfw = (TextFieldWidget)w;
            if ( tfw.getPromptType().equals("MeasurementPrompt") ) {
                applyValidationIcon(w, info, valueText);
            }
        }
    }
}
