/*
 * Shows records of a referenced form so that a form widget can pick from them, with optional
 * search and paging. newInstance packs the configuration into arguments and attaches the listener.
 * onViewCreated reads the arguments, builds the list and adapter, seeds earlier selections from
 * the widget's current JSON value, and starts the first load. Each load cancels the previous
 * request and queries RecordService, and the callback appends the parsed rows to the shared items
 * list and restores selections. Typing reloads from scratch, scrolling near the end fetches more
 * when pagination is on, and tapping a row hands its item to ReferenceSelectionListener.
 */
package app.afo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.listener.OnItemClickListener;

import app.input.FileItem;

import app.request.CancelRequest;
import app.request.ErrorHandler;
import app.request.TaskCallback;

import app.api.ApiException;

import app.remote.RecordService;
import app.remote.RecordServiceImpl;

import app.ui2.ReferenceListAdapter;

import app.mapper.FavoriteJsonParser;

import app.util.AppUtils2;

import org.json.JSONArray;
import org.json.JSONException;

public class ReferenceListFragment extends Fragment {

    private ReferenceListAdapter referenceAdapter;private AxListWithEmptyView referenceList;
    private int referenceFormId;
    /**
     * Rows accumulated across pages; the list is cleared only when a load starts while searching
     * is set, and its size drives the next request's offset.
     */
    private List<FileItem> items=new ArrayList<>();
    private ProgressBar progressBar;
    private Button doneButton;
    private Button cancelButton;
    private String currentValue;
    private boolean allowAdding;
    private String subtypeChoicesApiList;
    private String identifier;
    private SearchView searchView;
    private boolean paginationSupported;
    private String parameters;
    /**
     * True from the moment a request is sent until either callback runs; the scroll listener
     * starts no new page while it is set.
     */
    private boolean loading;
    /**
     * Set by a text change so that the next load starts from an empty list; both callbacks reset
     * it.
     */
    private boolean searching;
    private boolean searchSupported;
    private boolean multiSelect;
    /**
     * Handle of the latest request, cancelled before each new request is sent.
     */
    private CancelRequest pendingRequest;

    private ReferenceSelectionListener selectionListener;



    private void cancelPendingRequest()
    {
        if (pendingRequest!=null)
            pendingRequest.cancel();
    }

    /**
     * The offset counts from the current list size: the first load or a fresh search sends "-1",
     * and after 200 rows it sends "199". Other arguments are the form id, the stored parameters
     * and identifier, the string "200", the query and a fresh random request id. showLoadMore adds
     * a pending row that both callbacks remove.
     */
    private void loadReferences(String query) {

        if (searching)
        {
            items.clear();
            referenceAdapter.notifyDataSetChanged() ;
        }


        cancelPendingRequest();

        loading = true;
        referenceAdapter.showLoadMore();
        RecordService api=new RecordServiceImpl() ;


        String requestId = UUID.randomUUID().toString() ;
        // the offset sent is the index of the last loaded item
        pendingRequest=api.queryRecords(String.valueOf(referenceFormId),parameters,identifier,"200",(items.size()-1)+"",query,requestId,createCallback());


    }

    /**
     * The listener is attached directly rather than through the arguments, so it must be set
     * before the fragment is shown.
     */
    public static ReferenceListFragment newInstance (boolean multiSelect, int referenceFormId, String currentValue,ReferenceSelectionListener listener,boolean allowAdding, String subtypeChoicesApiList, String identifier, boolean searchSupported, boolean paginationSupported, String parameters) {
        ReferenceListFragment fragment = new ReferenceListFragment();

        Bundle arguments = new Bundle();
        arguments.putBoolean("com.axonator.IS_MULTI_SELECT", multiSelect);
        arguments.putInt("com.axonator.REFERENCE_FORM_ID", referenceFormId);
        arguments.putString("com.axonator.WIDGET_CURRENT_VALUE", currentValue);
        arguments.putBoolean("com.axonator.IS_ALOW_ADDING",allowAdding);
        arguments.putString("com.axonator.SUBTYPE_CHICES_API_LIST",subtypeChoicesApiList);
        arguments.putString("com.axonator.IDENTIFIER",identifier);
        arguments.putBoolean("com.axonator.args.IS_PAGINATION_SUPPORTED", paginationSupported);
        arguments.putBoolean("com.axonator.args.IS_SEARCH_SUPPORTED", searchSupported);
        arguments.putString("com.axonator.args.PARAMETERS", parameters);

         fragment.setArguments(arguments);
         fragment.setSelectionListener(listener);

        return fragment;
    }


    /**
     * The empty view's action reloads with the current search text. A blank or unparseable current
     * value becomes an empty array, and the rows FavoriteJsonParser builds from it become the
     * adapter's filtered items.
     */
    private void setupList() {

        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getContext());
        referenceList.setLayoutManager(linearLayoutManager);
        referenceList.showEmptyViewWithFab(getString(R.string.empty_screen_reference_description_with_no),
                "","","",R.drawable.form_empty_page,new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        loadReferences(searchView.getQuery().toString());
                    }
                }) ;


        referenceAdapter = new ReferenceListAdapter(items,multiSelect);

        JSONArray jsonArray = new JSONArray();

        try {
            if (!TextUtils.isEmpty(currentValue)) {

                jsonArray = new JSONArray(currentValue);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        FavoriteJsonParser jsonParser = new FavoriteJsonParser();
        referenceAdapter.setFilteredItems(jsonParser.parseFavorites(jsonArray));


        referenceAdapter.setItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(int position) {

              // The position indexes the adapter's own item list.
              selectionListener.onReferenceSelected(referenceAdapter.getItems().get(position));


            }
        });



        referenceList.setAdapter(referenceAdapter);
        progressBar.setVisibility(View.GONE);

    }

    /**
     * Runs on the UI thread because it can be called from a request callback, and it does nothing
     * once the fragment has no activity.
     */
    private void hideProgressBar() {

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressBar != null)

                        progressBar.setVisibility(View.INVISIBLE);

                }
            });
        }


    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


        super.onViewCreated(view, savedInstanceState);


        referenceList =  view.findViewById(R.id.referenceRecyclerView);
        progressBar = view.findViewById(R.id.referenceListProgressBar);
        searchView = view.findViewById(R.id.sbSearchAssetObjectWidgetChoiceList);
        doneButton = view.findViewById(R.id.refListSelectionDone);
        cancelButton = view.findViewById(R.id.refListSelectionCancel);

        // Missing arguments fall back to a form id of -1 and to empty strings; parameters stays
        // null and both feature flags stay false.
        if (getArguments() != null) {
            multiSelect = getArguments().getBoolean("com.axonator.IS_MULTI_SELECT", false);
            referenceFormId = getArguments().getInt("com.axonator.REFERENCE_FORM_ID", -1);
            currentValue = getArguments().getString("com.axonator.WIDGET_CURRENT_VALUE", "");
            allowAdding = getArguments().getBoolean("com.axonator.IS_ALOW_ADDING", false);
            subtypeChoicesApiList = getArguments().getString("com.axonator.SUBTYPE_CHICES_API_LIST", "");
            identifier = getArguments().getString("com.axonator.IDENTIFIER", "");
            paginationSupported = getArguments().getBoolean("com.axonator.args.IS_PAGINATION_SUPPORTED");
            searchSupported = getArguments().getBoolean("com.axonator.args.IS_SEARCH_SUPPORTED");
            parameters = getArguments().getString("com.axonator.args.PARAMETERS");
        }

        AppUtils2.styleSearchText(searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Each keystroke reloads, and the previous keystroke's request is cancelled inside
                // loadReferences.
                searching = true;
                loadReferences(s);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
        });

        // The adapter must exist before the first load, because loadReferences calls into it.
        setupList();


        loadReferences("");

        if (paginationSupported) {
            // Despite its name, firstCompletelyVisibleItem holds the total item count, so a page
            // loads when the last visible row is within 3 of the end. Example: with 200 rows and
            // row 197 visible, 200 <= 200 triggers a load. The check runs only when the scroll
            // state changes.
            referenceList.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        layoutManager.getChildCount();
                        int firstCompletelyVisibleItem = layoutManager.getItemCount();
                        layoutManager.findFirstVisibleItemPosition();
                        int lastCompletelyVisibleItem = layoutManager.findLastVisibleItemPosition();
                        if (!isLoading()) {
                            if (firstCompletelyVisibleItem <= lastCompletelyVisibleItem + 3) {
                                loadNextPage();
                            }
                        }
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                    }


            });
        }

        // When search is supported, the search field opens expanded and focused so typing can
        // start at once.
        if (searchSupported) {
            searchView.setVisibility(View.VISIBLE);
            searchView.setIconifiedByDefault(true);
            searchView.setFocusable(true);
            searchView.setIconified(false);
            searchView.requestFocusFromTouch();
        } else {
            searchView.setVisibility(View.GONE);
        }

    }

    /**
     * Replaces the adapter's filtered items and reapplies the saved selections to them.
     */
    public void setItems(List<FileItem> filteredItems) {
        referenceAdapter.setFilteredItems(filteredItems);
        referenceAdapter.restoreSelections();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.menu_act_afos, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * A new callback is made for each request. Both paths clear loading and searching and remove
     * the load-more row, so the next scroll or keystroke can start another load.
     */
    private TaskCallback<JSONArray, JSONArray,ApiException,ApiException> createCallback() {
        return new TaskCallback<JSONArray, JSONArray,ApiException,ApiException>() {


            @Override
            public JSONArray process(JSONArray body) {
                return body;
            }

            @Override
            public void onError(ApiException e) {
                if (searching)
                {
                    searching = false;
                }

                loading = false;
                referenceAdapter.removePending();
                // The handler's boolean result is ignored here, so no fallback dialog is shown.
                ErrorHandler.handleError(e, getActivity());


            }

            @Override
                public ApiException mapError(ApiException exception) {
                    return exception;
                }

                @Override
                public void onResult(JSONArray response) {

                    loading = false;
                    referenceAdapter.removePending();
                    if (searching)
                    {
                        searching = false;
                    }

                    // from is the last existing index, so the insert notice starts at the old
                    // size: 200 rows plus 50 new ones notifies 50 insertions at position 200.
                    // Selections are stored for the new rows before they are added and restored
                    // after.
                    if (response != null && response.length() > 0) {
                        List<FileItem> newItems = new FavoriteJsonParser().parseFavorites(response);

                        int from = items.size() - 1;

                        referenceAdapter.putSelections(newItems);

                        items.addAll(newItems);
                        referenceAdapter.restoreSelections();

                        referenceAdapter.notifyItemRangeInserted(from + 1, newItems.size());
                    } else {
                        // An empty first page only hides the progress bar, while an empty later
                        // page reports the end of the list with a toast.
                        if (items.size() == 0)
                            hideProgressBar();
                        else
                            Toast.makeText(Axonator.getContext(), "No more records founds" , Toast.LENGTH_LONG).show();

                    }

            }

        };
    }

    private boolean isLoading() {

        return loading;
    }

    private void loadNextPage() {

        // Uses the current search text without setting searching, so the existing rows are kept
        // and the offset continues from them.
        loadReferences(searchView.getQuery().toString());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setSelectionListener(ReferenceSelectionListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {

        return inflater.inflate(R.layout.reference_list_dialog_fragment, container, false);
    }


    /**
     * Receives the item of each tapped row.
     */
    public interface ReferenceSelectionListener {

        void onReferenceSelected(FileItem file);

    }
}
