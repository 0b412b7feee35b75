package app.listener;

import java.util.ArrayList;

import app.form.Widget;
import app.input.Selection;
import app.model.FormField;

/**
 * What a form row asks of the screen that shows the form: open a widget (or the list of widgets
 * items under it), or take a picked or changed reference.
 */
public interface ActionListener {

    /**
     * itemType is the row's view type, position its place in the form, value an optional title
     * and items the widgets under the row (null for a plain widget).
     */
    void onWidgetClicked(int itemType, int position, String value, ArrayList<Widget> items);

    void onWidgetSelected(FormField field, int parentPosition, int childPosition);

    void onWidgetChanged(Selection selection, FormField sourceField, int parentPosition, int childPosition);
}
