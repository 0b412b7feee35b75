/*
 * Keeps a widget's selected reference records in a list, seeded from the stored JSON value, and
 * embeds a child selection screen when the widget is valid. Picks from that screen arrive through
 * onReferenceSelected, removals from the list arrive through onItemClick, and add or edit results
 * arrive through onActivityResult. Each path takes selectedItems back from the adapter and saves
 * it with FavoriteJsonWriter; the first two also push the list to the embedded screen so both
 * views show the same picks. selectedItems and the adapter share the list that is used for saving.
 */
package app.widget;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.form.ChoiceListWidget;
import app.input.FileItem;
import app.listener.OnItemClickListener;
import app.listener.ReferenceHost;
import app.mapper.FavoriteJsonParser;
import app.mapper.FavoriteJsonWriter;
import app.ui2.SelectedReferenceAdapter;
import app.util.ReferenceManager;

import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ReferenceListFragment extends BaseWidgetFragment<ChoiceListWidget> implements OnItemClickListener, app.afo.ReferenceListFragment.ReferenceSelectionListener, SelectedReferenceAdapter.SelectionListener {
    private app.afo.ReferenceListFragment apiFragment;
    private AxListWithEmptyView selectedList;
    private Button selectButton;
    private SelectedReferenceAdapter adapter;
    /**
     * Reassigned from the adapter after each change, so it tracks what the adapter holds; the
     * value is saved from this list.
     */
    private List<FileItem> selectedItems;
    private ReferenceHost host;

    public ReferenceListFragment() {
    }

    private void setupList() {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        selectedList.setLayoutManager(linearLayoutManager);
        selectedList.setupEmptyView(R.string.empty_screen_selected_reference_description);
        // The adapter is built with the validity captured at refresh time.
        adapter = new SelectedReferenceAdapter(selectedItems, isValid());
        adapter.setItemClickListener(this);
        adapter.setSelectionListener(this);
        selectedList.setAdapter(adapter);
    }

    private void showApiSelection() {
        getView().findViewById(R.id.fragmentContainerShowSelectionReferenceModels)
                .setVisibility(View.VISIBLE);
        // This is the only place apiFragment is set, so onReferenceSelected and onItemClick skip syncing it
        // until the selection view has been shown. The current stored value is passed so the
        // embedded screen opens with the existing picks.
        apiFragment = app.afo.ReferenceListFragment
                .newInstance(isSingleSelect(), (int) widget.getWidgetId(), widget.getValue(),
                        this, widget.isAddReference(), widget.getSubType(), widget.getIdentifier(),
                        widget.isSearchSupport(), widget.isPaginationSupport(), widget.buildAnswerJson());
        final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContainerShowSelectionReferenceModels,
                apiFragment,
                "FRAG_CHOICE_API_SELECTION");

        transaction.commit();
    }

    @Override
    public void onReferenceSelected(FileItem selectedItem) {
        // When the multi-select flag is "1", a pick is toggled by name: a name already present is
        // removed, otherwise the item is added, so several items can be held. Hidden is set true
        // for picked items and false for dropped ones.
        if (isSingleSelect()) {
            boolean itemFound = false;
            for (FileItem item : selectedItems) {
                if (item.getName().equals(selectedItem.getName())) {
                    itemFound = true;
                    selectedItem.setHidden(false);
                    selectedItems.remove(item);
                    break;
                }
            }
            if (!itemFound) {
                selectedItem.setHidden(true);
                selectedItems.add(selectedItem);
            }
        } else {
            // In this branch a pick is toggled by equals(); a new pick unmarks and clears all
            // earlier items, leaving exactly one.
            if (selectedItems.contains(selectedItem)) {
                selectedItem.setHidden(false);
                selectedItems.remove(selectedItem);
            } else {
                selectedItem.setHidden(true);
                for (FileItem item : selectedItems) {
                    //reset previously selected items
                    item.setHidden(false);
                }
                selectedItems.clear();
                selectedItems.add(selectedItem);
            }
        }

        // The list is only made visible here, never hidden, even when it becomes empty.
        if (selectedItems.size() > 0) {
            selectedList.setVisibility(View.VISIBLE);
        }

        adapter.setItems(selectedItems);
        // onValueChanged saves from selectedItems before the line below reloads it from the
        // adapter's selection.
        onValueChanged();
        adapter.notifyDataSetChanged();
        selectedItems = adapter.getSelectedItems();

        if (apiFragment != null) {
            apiFragment.setItems(selectedItems);
        }

        // The validator is run against the navigation listener only for the branch that keeps a
        // single item.
        if (!isSingleSelect())
            inputValidator.apply(navigationListener);
    }

    @Override
    public void onItemClick(int position) {
        // The adapter removes the row by position; selectedItems is then re-read from it so the
        // saved value and the embedded screen drop the same item.
        adapter.removeItem(position);
        selectedItems = adapter.getItems();
        onValueChanged();
        if (apiFragment != null) {
            apiFragment.setItems(selectedItems);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_choice_reference_list;
    }

    @Override
    protected void refreshWidget() {
        super.refreshWidget();
        final FavoriteJsonParser favoriteManager = new FavoriteJsonParser();
        JSONArray jsonArray;
        if (widget.getValue() != null) {
            // Preset to an empty array so that a value that fails to parse still leaves an empty,
            // non-null array.
            jsonArray = new JSONArray();
            try {
                jsonArray = new JSONArray(widget.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            jsonArray = new JSONArray();
        }
        // A null value, or one that is not a JSON array, yields the parse of an empty array.
        selectedItems = favoriteManager.parseFavorites(jsonArray);
        setupList();
    }

    @Override
    public void onValueChanged() {
        super.onValueChanged();
        FavoriteJsonWriter jsonWriter = new FavoriteJsonWriter();

        // An empty selection is saved as "" rather than "[]".
        if (selectedItems.size() > 0) {
            valueListener.onValueChanged(jsonWriter.toJsonArray(selectedItems).toString(), currentWidgetIndex);
        } else {
            valueListener.onValueChanged("", currentWidgetIndex);
        }
        forceValidation();
    }

    @Override
    protected void registerCallbacks() {
        // The embedded selection screen is only created when the widget is valid, so apiFragment
        // stays null otherwise.
        if (isValid()) {
            showApiSelection();
        }
    }

    @Override
    protected void bindListeners() {
        // Throws ClassCastException if getActivity() does not return a ReferenceHost.
        host = (ReferenceHost) getActivity();
    }

    @Override
    protected void bindViews() {
        final View rootView = getView();
        if (rootView == null) return;

        // Stretches the root layout to fill its parent in both directions, with zero weight.
        final LinearLayout.LayoutParams layoutParamsWidget = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0);
        rootView.findViewById(R.id.ll_frag_reference).setLayoutParams(layoutParamsWidget);

        selectedList = rootView.findViewById(R.id.selectedItemsList);
        selectButton = rootView.findViewById(R.id.select_item_button);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes carry the record under the same extra. Adding appends it and editing
        // upserts it. Any other result still re-reads the adapter and saves.
        if (requestCode == ReferenceManager.REQUEST_ADD_REFERENCE &&
                data != null) {
            final FileItem fileItem = (FileItem) data.getSerializableExtra("com.axonator.DATA_REFERENCE_RECORD_VIEW_MODEL");
            adapter.addItem(fileItem);
        } else if (requestCode == ReferenceManager.REQUEST_EDIT_REFERENCE && data != null) {
            FileItem item = (FileItem) data.getSerializableExtra("com.axonator.DATA_REFERENCE_RECORD_VIEW_MODEL");
            adapter.upsertItem(item);
        }
        selectedItems = adapter.getItems();
        onValueChanged();
    }

    private boolean isSingleSelect() {
        // True only for the exact string "1"; null or any other flag counts as not single-select.
        return "1".equals(widget.getMultiSelect());
    }
}
