/*
 * Delete action of the list's selection mode. For the selected records it shows a confirmation
 * dialog whose message is formatted with the fragment's `assetName`, and hands the records to
 * `DeleteConfirmListener`, which starts the deletion on OK.
 */
package app.afo;

import com.zalretix.digitalclipboard.R;

import ui.list.ListActionModeCallback;

import java.util.List;

import app.input.Record;
import app.util.ErrorDialogs;

class DeleteSelectionCallback extends ListActionModeCallback.ItemAction<Record> {

    /**
     * Fragment that owns the selected records.
     */
    final AssetListFragment fragment;

    DeleteSelectionCallback(AssetListFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Asks for confirmation before the selected records are deleted.
     */
    @Override
    protected void execute(List<Record> selectedItems) {
        ErrorDialogs.showConfirmDialog(fragment.getActivity(),
                new DeleteConfirmListener(this, selectedItems),
                String.format(fragment.getString(R.string.dialog_message_delete_frag_objects), fragment.assetName));
    }
}
