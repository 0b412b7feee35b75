/*
 * Dialog over BaseDialog for PolylineItem bound to one text in dialogStore. On show, the stored
 * text, if not null, fills editText; confirm stores the edited text and reset resets the store,
 * each then dismissing.
 */
package dialog;

import android.content.Context;

import basedialog.BaseDialog;
import map.overlay.PolylineItem;

public class ValueEntryDialog extends BaseDialog<PolylineItem> {

    public ValueEntryDialog(Context context) {
        super(context);
    }


    @Override
    protected void onReset() {
        dialogStore.reset();
        dismiss();
    }

    @Override
    protected void onConfirm() {
        // The text is stored before dismiss, so it is saved when the dialog closes.
        dialogStore.setValue(editText.getText().toString());
        dismiss();
    }

    @Override
    protected void onShow() {

        String txt = dialogStore.getValue();
        if (txt != null) {
            editText.setText(txt.toString());
        }

    }
}
