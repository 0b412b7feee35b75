/*
 * Callbacks for a form widget's value change and selection, each carrying an operation id and a
 * position.
 */
package ui.list;

import app.input.Selection;

import app.model.FormField;

public interface FormEventListener {

    void onWidgetChanged(Selection selection, FormField formField, int operationId, int itemPosition);


    void onWidgetSelected(FormField formField, int position, int operationId);
}
