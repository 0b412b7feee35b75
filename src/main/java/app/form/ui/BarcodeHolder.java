/*
 * Binds a form widget to a read-only row that shows its value, or its default, as coloured text
 * along with a mandatory-status icon and a fixed barcode icon. Requesting focus does not focus a
 * field; it forwards a click for this row to the shared action listener, if one is set.
 */
package app.form.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import app.form.ElementText;
import app.form.Widget;

public class BarcodeHolder extends WidgetViewHolder
{
    private TextView textValueView;
    private ImageView rightIconView;

    public BarcodeHolder( View itemView, boolean editable )
    {
        super( itemView, editable  );
        statusIcon =  itemView.findViewById( R.id.mandatoryIcon );
        textValueView = itemView.findViewById( R.id.textValueWidgetValue );
        rightIconView = (ImageView) itemView.findViewById(R.id.right_icon);
    }

    @Override
    public void bind(Widget data )
    {
        super.bind( data );

        setBarcodeIcon( data );

        boolean valueEmpty = data.isValueEmpty();
        setStatusIcon( data.isRequired(), valueEmpty );
        // The empty flag is computed once and passed to both setStatusIcon and setTextWithColor,
        // together with the label and hint resolved against the app context.
        setTextWithColor(data.getValueOrDefault( editable ), valueEmpty, ElementText.resolveLabel(Axonator.getContext(),data), ElementText.resolveHint(Axonator.getContext(),data),
                textValueView);
    }

    @Override
    public void requestFocus()
    {
        if( actionListener != null )
        {
            // Both trailing arguments are null, so the listener receives only the view type and
            // the adapter position.
            actionListener.onWidgetClicked( getItemViewType(), getAdapterPosition(), null, null );
        }
    }

    private void setBarcodeIcon( Widget data )
    {
        // The widget argument is not read, so every bound row shows the same barcode image.
        rightIconView.setImageResource( R.drawable.ic_barcode_one_line );
    }
}
