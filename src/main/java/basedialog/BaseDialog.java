package basedialog;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

import com.zalretix.digitalclipboard.R;

import map.base.Overlay;

/**
 * The dialog that edits the note of one map shape: a text field with save, clear and cancel.
 * Subclasses say what each button does through dialogStore, which reads and writes the bound
 * shape's note.
 */
public abstract class BaseDialog<T extends Overlay<?>> {

    /**
     * The note of the bound shape.
     */
    protected static final class DialogStore {

        private final Overlay<?> item;

        DialogStore(Overlay<?> item) {
            this.item = item;
        }

        public String getValue() {
            return item.getNote();
        }

        public void setValue(String value) {
            item.setNote(value);
        }

        public void reset() {
            item.setNote(null);
        }
    }

    protected final Context context;

    protected final EditText editText;

    protected DialogStore dialogStore;

    private AlertDialog dialog;

    public BaseDialog(Context context) {
        this.context = context;
        this.editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setHint(R.string.map_note_hint);
    }

    /**
     * The shape whose note the dialog edits; needed before show.
     */
    public void bind(T item) {
        dialogStore = new DialogStore(item);
    }

    public void show() {
        if (dialogStore == null) {
            throw new IllegalStateException("bind a shape before show");
        }
        if (dialog == null) {
            dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.map_note_title)
                    .setView(editText)
                    .setPositiveButton(R.string.map_note_save, (d, which) -> onConfirm())
                    .setNeutralButton(R.string.map_note_clear, (d, which) -> onReset())
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
        onShow();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** The clear button. */
    protected abstract void onReset();

    /** The save button. */
    protected abstract void onConfirm();

    /** Just before the dialog shows. */
    protected abstract void onShow();
}
