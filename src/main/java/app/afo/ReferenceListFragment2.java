/*
 * Search-and-pick list of records from a reference form, shown for a widget on a source form.
 * newInstance packs the settings into arguments, and onViewCreated reads them, wires the search
 * box and add button, builds the list and starts an empty-query load. loadReferences reads local
 * DRAFT and SAVED records when offline. When online it fetches up to 500 records from
 * RecordService and appends local drafts. Both paths end in showResults or showEmpty, which post
 * to the UI thread. requestSeq lets only the newest online request change the list, and picks and
 * add requests go to the ReferenceListListener.
 */
package app.afo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;

import app.api.ApiException;
import app.db2.DataStore;
import app.input.RouteItem;
import app.listener.OnItemClickListener;
import app.mapper.FavoriteWithLocationJsonParser;
import app.mapper.FavoriteWithLocationMapper;
import app.mapper.ListMapper;
import app.model.FormField;
import app.model.FormRecord;
import app.remote.RecordService;
import app.remote.RecordServiceImpl;
import app.request.ErrorHandler;
import app.request.TaskCallback;
import app.ui2.ReferenceChoiceAdapter;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class ReferenceListFragment2 extends Fragment {

    /**
     * Passed to ReferenceChoiceAdapter at setup to choose single or multiple selection.
     */
    private boolean multiSelect;
    private SearchView searchView;

    /**
     * Used both to find the local FormField and, as a string, as the form id in the remote fetch.
     */
    private int referenceFormId;
    private Button doneButton;
    private Button cancelButton;
    private ReferenceChoiceAdapter adapter;
    /**
     * List handed to the adapter constructor; addItem appends to it and also caches the item in
     * the adapter.
     */
    private List<RouteItem> items = new ArrayList<>();
    /**
     * Not kept in the arguments Bundle, so a fragment recreated by the system has no listener
     * until setListener is called again.
     */
    private ReferenceListListener listener;
    private String currentValue;
    private AxListWithEmptyView referenceList;
    private boolean allowAdding;
    private long sourceFormId;
    private String widgetIdentifier;
    private String parameters;
    /**
     * Last search text, reused by the retry action of the empty view.
     */
    private String lastQuery;
    /**
     * Incremented by every load; online callbacks compare it with the id they captured and bail
     * out when a newer load has started, so a slow response cannot overwrite fresher results.
     */
    private volatile int requestSeq;
    private ProgressBar progressBar;
    public Button addButton;

    /**
     * onItemSelected and onValueSelected receive adapter clicks, getSavedIds marks fetched items
     * as SAVED, and onAddNewReference handles the add button.
     */
    public interface ReferenceListListener {
        void onValueSelected(String value);

        void onItemSelected(RouteItem item);

        List<String> getSavedIds();

        void onAddNewReference();
    }

    /**
     * Values go into the Bundle under the keys onViewCreated reads back; the listener is set
     * directly on the instance.
     */
    public static ReferenceListFragment2 newInstance(boolean multiSelect, int referenceForm, String currentValue, ReferenceListListener listener, boolean allowAdding, long sourceFormId, String widgetIdentifier, String parameters) {
        ReferenceListFragment2 fragment = new ReferenceListFragment2();
        Bundle args = new Bundle();
        args.putBoolean("com.axonator.IS_MULTI_SELECT", multiSelect);
        args.putInt("com.axonator.REFERENCE_FORM_ID", referenceForm);
        args.putString("com.axonator.WIDGET_CURRENT_VALUE", currentValue);
        // Key text must match the one read in onViewCreated exactly, or allowAdding falls back to
        // false.
        args.putBoolean("com.axonator.IS_ALOW_ADDING", allowAdding);
        args.putLong("com.axonator.args.SOURCE_FORM_ID", sourceFormId);
        args.putString("com.axonator.args.PARAMETERS",parameters);
        args.putString("com.axonator.args.WIDGET_IDENTIFIER", widgetIdentifier);
        fragment.setArguments(args);
        fragment.setListener(listener);
        return fragment;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        referenceList = view.findViewById(R.id.referenceRecyclerView);
        progressBar = view.findViewById(R.id.referenceListProgressBar);
        searchView = view.findViewById(R.id.sbSearchAssetObjectWidgetChoiceList);
        doneButton = view.findViewById(R.id.refListSelectionDone);
        cancelButton = view.findViewById(R.id.refListSelectionCancel);
        addButton = view.findViewById(R.id.add_new_reference_record);
        // If getArguments() is null, fields keep Java defaults (form id 0, null current value). Otherwise
        // missing keys give -1, empty string, false, null or 0.
        if (getArguments() != null) {
            multiSelect = getArguments().getBoolean("com.axonator.IS_MULTI_SELECT", false);
            referenceFormId = getArguments().getInt("com.axonator.REFERENCE_FORM_ID", -1);
            currentValue = getArguments().getString("com.axonator.WIDGET_CURRENT_VALUE", "");
            allowAdding = getArguments().getBoolean("com.axonator.IS_ALOW_ADDING", false);
            parameters = getArguments().getString("com.axonator.args.PARAMETERS");
            widgetIdentifier = getArguments().getString("com.axonator.args.WIDGET_IDENTIFIER");
            // Defaults to 0 when the key is absent.
            sourceFormId = getArguments().getLong("com.axonator.args.SOURCE_FORM_ID");
        }

        searchView.setIconifiedByDefault(true);
        searchView.setFocusable(true);
        // Opens the search field straight away even though it is iconified by default, and focus
        // is requested so typing can start at once.
        searchView.setIconified(false);
        searchView.requestFocusFromTouch();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView itself; searching
                // happens on each text change.
                return false;
            }

            public boolean onQueryTextChange(String query) {
                // Every keystroke starts a new load; lastQuery is kept so the retry action repeats
                // the same search.
                lastQuery = query;
                loadReferences(query);
                return false;
            }
        });

        if (allowAdding) {
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment creates nothing itself; adding a record is left entirely to the
                    // listener.
                    listener.onAddNewReference();
                }
            });
        } else {
            addButton.setVisibility(View.GONE);
        }


        // Must run before the first load: the offline path calls showResults synchronously on the
        // main thread, which needs the adapter and empty view already in place.
        setupList();
        loadReferences("");
        // Set after the initial load so a retry from the empty view repeats the empty query.
        lastQuery = "";
    }

    private void loadReferences(String query) {
        // Touches views directly, so this method is expected to be called on the main thread, as
        // it is from the search listener, retry and onViewCreated.
        showLoading();
        // Captured by the callback below; a later call bumps requestSeq and makes this one stale.
        final int requestId = ++requestSeq;
        RecordService recordService = new RecordServiceImpl();
        String correlationId = UUID.randomUUID().toString();

        //If Offline
        if (!AppUtils.isNetworkConnecting(getContext())) {
            final List<RouteItem> itemList = new ArrayList<>();
            DataStore db = new DataStore(getActivity());
            db.useHelper();
            final FormField referenceForm = db.findTaskByValue(referenceFormId);
            // A missing reference form gives taskId -1, which is still passed to findItems.
            final int taskId = referenceForm == null ? -1 : referenceForm.getFormAppId();
            final List<FormRecord> draftRecords = db.findItems(taskId, "DRAFT", referenceFormId, query);
            db.reset();
            final ListMapper<FormRecord, RouteItem> mapper = new FavoriteWithLocationMapper();
            final List<RouteItem> draftRouteItem = mapper.mapAll(draftRecords);
            itemList.addAll(draftRouteItem);

            final List<FormRecord> savedRecordList = db.findItems(taskId, "SAVED", referenceFormId, query);
            db.reset();
            final List<RouteItem> savedRouteItem = mapper.mapAll(savedRecordList);
            itemList.addAll(savedRouteItem);
            // Drafts come first, then saved records, in the order they were added.
            if (itemList.size() > 0) {
                showResults(itemList);
            } else {
                showEmpty();
            }

            // Skips the network request entirely.
            return;
        }

        // Always requests page 1 with a page size of 500, so at most that many server records
        // appear per search; form ids are sent as strings.
        recordService.fetchRecordsPage(String.valueOf(referenceFormId), String.valueOf(sourceFormId), widgetIdentifier, query,parameters, 1, 500, correlationId, new TaskCallback<JSONArray, JSONArray, ApiException, ApiException>(){

            @Override
            public void onError(ApiException e) {
                // A stale error is ignored so it cannot hide results of a newer search.
                if (requestId != requestSeq) {
                    return;
                }
                // The spinner gives way to the empty view, with its retry, and the error is shown.
                showEmpty();
                ErrorHandler.handleError(e, getActivity());
            }

            // Left empty; the list is filled in process, which receives the same data.
            @Override
            public void onResult(JSONArray result) {

            }

            @Override
            public JSONArray process(JSONArray data) {
                // For a stale response the data is returned untouched and the UI is not changed.
                if (requestId != requestSeq) {
                    return data;
                }
                List<RouteItem> items;
                if (data != null) {
                    FavoriteWithLocationJsonParser parser = new FavoriteWithLocationJsonParser();
                    items = parser.parseFavorites(data);
                    final DataStore dataStore = new DataStore(getActivity());
                    dataStore.useHelper();
                    for (RouteItem item : items) {
                        // Items whose name is among the listener's saved ids are tagged SAVED;
                        // getSavedIds is called once per item.
                        if (listener.getSavedIds().contains(item.getName())) {
                            item.setTag("SAVED");
                        }
                    }

                    final FormField referenceForm = dataStore.findTaskByValue(referenceFormId);
                    final int taskId = referenceForm == null ? -1 : referenceForm.getFormAppId();
                    // The draft lookup uses an empty query, so every local draft of the form is
                    // appended whatever the search text is.
                    final List<FormRecord> draftRecords = dataStore.findItems(taskId, "DRAFT", referenceFormId, "");
                    dataStore.reset();
                    final ListMapper<FormRecord, RouteItem> mapper = new FavoriteWithLocationMapper();
                    final List<RouteItem> draftRouteItem = mapper.mapAll(draftRecords);

                    // Drafts follow the server items, e.g. 3 fetched records and 2 drafts give 5
                    // rows, drafts last.
                    items.addAll(draftRouteItem);


                    if (items.size() > 0) {
                        showResults(items);
                    } else {
                        showEmpty();
                    }
                } else {
                    // A null response is treated like an empty one.
                    showEmpty();
                }


                return data;
            }

            @Override
            public ApiException mapError(ApiException error) {
                return error;
            }
        });
    }

    /**
     * Configures the empty view with its retry action and builds the adapter, preselecting
     * whatever the widget already holds.
     */
    private void setupList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        referenceList.setLayoutManager(layoutManager);
        // The empty-view text depends on allowAdding; its click handler reruns loadReferences with
        // lastQuery.
        referenceList.showEmptyViewWithFab(allowAdding ? getString(R.string.empty_screen_reference_description) : getString(R.string.empty_screen_reference_description_with_no), "", "", "", R.drawable.form_empty_page, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadReferences(lastQuery);
            }
        });
        adapter = new ReferenceChoiceAdapter(this.items, multiSelect);
        JSONArray choiceJsonArray = new JSONArray();
        // currentValue is expected to be a JSON array; an empty value, or one that fails to parse,
        // leaves an empty array and so nothing is preselected.
        try {
            if (!TextUtils.isEmpty(currentValue))
                choiceJsonArray = new JSONArray(currentValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FavoriteWithLocationJsonParser parser = new FavoriteWithLocationJsonParser();
        // The current choices are given to the adapter as display items, separate from the loaded
        // list.
        adapter.setDisplayItems(parser.parseFavorites(choiceJsonArray));
        adapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position indexes into the adapter's own list, not this fragment's items
                // field.
                listener.onItemSelected(adapter.getItems().get(position));
            }
        });
        adapter.setReferenceListener(new ReferenceChoiceAdapter.ReferenceClickListener() {
            @Override
            public void onReferenceClick(String value) {
                listener.onValueSelected(value);
            }
        });
        referenceList.setAdapter(adapter);
    }

    /**
     * Adds to the local list and caches the item in the adapter; the list is not redrawn here.
     */
    public void addItem(RouteItem item) {
        this.items.add(item);
        adapter.cacheItem(item);
    }

    /**
     * Updates the adapter's display items and reapplies selection; the loaded results are left as
     * they are.
     */
    public void setItems(List<RouteItem> items) {
        adapter.setDisplayItems(items);
        adapter.applySelection();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setListener(ReferenceListListener listener) {
        this.listener = listener;
    }


    /**
     * Only passes the item to adapter.updateItem; the local items list keeps it.
     */
    public void removeItem(RouteItem item) {

        adapter.updateItem(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reference_list_dialog_fragment, container, false);
    }

    /**
     * Results are posted only while getActivity() is non-null; otherwise they are dropped and the progress
     * bar stays as it was.
     */
    private void showResults(final List<RouteItem> items) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ReferenceListFragment2.this.adapter.setItems(items);
                    ReferenceListFragment2.this.adapter.applySelection();
                    // Selection is applied before the refresh so redrawn rows show their checked
                    // state.
                    ReferenceListFragment2.this.adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        referenceList.hideEmptyView();
    }

    /**
     * Rebuilds the same empty view as setupList, including the retry that reloads lastQuery, and
     * hides the spinner; skipped when the fragment has no activity.
     */
    private void showEmpty() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                    referenceList.showEmptyViewWithFab(allowAdding ? getString(R.string.empty_screen_reference_description) : getString(R.string.empty_screen_reference_description_with_no), "", "", "", R.drawable.form_empty_page, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadReferences(lastQuery);
                        }
                    });
                }
            });
        }
    }

}
