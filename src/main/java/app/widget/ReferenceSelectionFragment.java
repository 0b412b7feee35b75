/*
 * Lets the user pick records of a reference form as this widget's value, which is stored as a JSON
 * array of RouteItems. refreshWidget parses that array into selectedItems, tags items DRAFT or
 * SAVED from ids in the local store, and builds the SelectedReferenceAdapter2 list; when valid,
 * registerCallbacks also embeds a ReferenceListFragment2 chooser. A pick arrives in onItemSelected
 * and may first be checked on the server for uniqueness. confirmSelection may then download the
 * record before toggleSelection changes the selection. After changes, selectedItems, the adapter
 * and the chooser are synced and onValueChanged writes the array back; toggleSelection and
 * onItemClick also clear api_list choice widgets in the host activity.
 */
package app.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zalretix.Acts.ActTraverseWidgets;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;

import app.afo.ReferenceListFragment2;
import app.api.ApiException;
import app.db2.DataStore;
import app.forms.CacheProvider;
import app.input.RouteItem;
import app.listener.OnItemClickListener;
import app.listener.ReferenceHost;
import app.mapper.FavoriteWithLocationJsonParser;
import app.mapper.FavoriteWithLocationJsonWriter;
import app.model.FormField;
import app.model.FormRecord;
import app.remote.RecordService;
import app.remote.RecordServiceImpl;
import remote.DefaultRequestHandler;
import app.request.ErrorHandler;
import app.request.TaskCallback;
import app.ui2.SelectedReferenceAdapter2;
import app.util.AppUtils;
import app.util.AttachmentMap;
import app.util.DialogUtils;
import app.util.ReferenceManager;
import app.util.ToastHelper;
import app.validation.ElementInfo;
import app.validation2.DraftReferenceValidator;
import app.form.ChoiceListWidget;
import app.form.Widget;
import permission.StoragePermissionActivity;
import sync.SyncJob;
import sync.SyncManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferenceSelectionFragment extends BaseWidgetFragment<ChoiceListWidget> implements OnItemClickListener, ReferenceListFragment2.ReferenceListListener, SelectedReferenceAdapter2.SelectionListener {
    /**
     * Current selection. It is reassigned from adapter.getItems() after each change and passed to
     * the embedded chooser through setItems.
     */
    private List<RouteItem> selectedItems;
    private AxListWithEmptyView selectedItemsList;
    private Button selectButton;
    private ReferenceListFragment2 selectionFragment;
    private ReferenceHost host;
    /**
     * Names of reference-form records in DRAFT and SAVED state, filled by setupList and used to
     * tag selected items. savedIds is also returned by getSavedIds.
     */
    private List<String> draftIds;
    private List<String> savedIds;
    /**
     * Built in refreshWidget with request code 99. showLoadingIndicator uses it when starting a
     * sync throws SecurityException.
     */
    private StoragePermissionActivity loadingIndicator;

    private SelectedReferenceAdapter2 adapter;
    /**
     * Shown during the server uniqueness check in onItemSelected and closed from both of that
     * request's callbacks.
     */
    private ProgressDialog checkingDialog;

    @Override
    public void onValueSelected(String uniqueId) {
        // A tap on a selected entry opens that record, the same way an edit click does.
        onEditClick(uniqueId);
    }

    private void confirmSelection(RouteItem item) {
        // For widgets where isDws is true, a record that FormRecord.isDraftSaved does not report
        // as saved is downloaded first, and the toggle happens in the download callback. Every
        // other case toggles at once.
        if (widget.isDws()) {
            if (!FormRecord.isDraftSaved(item.getName())) {
                downloadReference(item.getName(), item);
            } else {
                toggleSelection(item);
            }
        } else {
            toggleSelection(item);
        }
    }

    /**
     * Every ChoiceListWidget with subtype "api_list" in a hosting ActTraverseWidgets is emptied
     * both in the form cache and on the widget itself. Any other host activity changes nothing.
     * Inside the loop, the local variable widget shadows the field, so it refers to each listed
     * widget.
     */
    private void clearApiListValues() {
        Activity activity = getActivity();
        if (activity instanceof ActTraverseWidgets) {

            List<Widget> widgetList = ((ActTraverseWidgets) activity).getWidgetList();
            for (Widget widget : widgetList) {
                if (widget instanceof ChoiceListWidget) {
                    if (((ChoiceListWidget) widget).getSubType().equals("api_list")) {
                        CacheProvider.getFormObjectCache().setValue(((ChoiceListWidget) widget).getForm(), widget.getIdentifier(), "");
                        ((ChoiceListWidget) widget).setValue("");
                    }
                }
            }
        }
    }

    /**
     * Shows a progress dialog that cannot be canceled, then asks DefaultRequestHandler to download
     * the record by key with a fresh random request id. The dialog is dismissed in both onError
     * and onResult.
     */
    private void downloadReference(String selectedReferenceKey, RouteItem selectedItem) {
        final ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setMessage("Initializing Download");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
        String requestId = UUID.randomUUID().toString();


        TaskCallback callback = new TaskCallback<FormRecord, FormRecord, ApiException, ApiException>() {
            @Override
            public void onError(ApiException error) {
                dialog.dismiss();
                // The no-internet toast is added on top of the general error handling, and only
                // when the network is unavailable at the moment of the error.
                if (!AppUtils.isNetworkAvailable()) {
                    ToastHelper toastHelper = new ToastHelper(Axonator.getContext());
                    toastHelper.showLongToast(getString(R.string.dialog_label_no_internet_for_download));
                }
                ErrorHandler.handleError(error, getContext());

            }

            @Override
            public FormRecord process(FormRecord rootFormRecord) {

                // A null record passes through without being saved. A non-null record's tree is
                // saved and its fields parsed before onResult runs.
                if (rootFormRecord != null) {
                    rootFormRecord.saveTree(Axonator.getContext());
                    rootFormRecord.parseFields();
                }
                return rootFormRecord;
            }

            @Override
            public void onResult(FormRecord rootFormRecord) {

                SyncJob job = new SyncJob();

                // Attachment map values become the sync job's keys, and the job is named by the
                // record's unique id. When the fields JSON is null, no name or keys are set on the
                // job here.
                if (rootFormRecord.getFieldsJson() != null) {

                    Map<String, String> attachmentsMap = AttachmentMap.parse(rootFormRecord.getFieldsJson());

                    List<String> keys = new ArrayList<>();
                    for (Map.Entry<String, String> entry : attachmentsMap.entrySet()) {
                        keys.add(entry.getValue());
                    }
                    job.setName(rootFormRecord.getUniqueId());
                    job.setKeys(keys);
                }
                dialog.dismiss();
                SyncManager manager = new SyncManager();
                try {
                    manager.start(job.getName(), job);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    showLoadingIndicator();
                }

                if (!AppUtils.isNetworkAvailable()) {
                    ToastHelper toastHelper = new ToastHelper(Axonator.getContext());
                    toastHelper.showLongToast(getString(R.string.dialog_label_no_internet_for_download));
                }
                // Tagged SAVED, the same tag setupList gives to names found among the saved ids,
                // before the item is toggled into the selection.
                selectedItem.setTag("SAVED");
                toggleSelection(selectedItem);
            }

            @Override
            public ApiException mapError(ApiException error) {
                return error;
            }

        };
        DefaultRequestHandler defaultRequestHandler = new DefaultRequestHandler();
        defaultRequestHandler.downloadRecord(selectedReferenceKey, requestId, false, callback);
    }

    /**
     * With no form matching the widget's reference form, the result is an empty list. Otherwise it
     * holds the store's string values for that form's records in DRAFT state. The field is
     * assigned as well as returned, and the helper is reset before returning.
     */
    private List<String> loadDraftIds() {
        DataStore dataStore = new DataStore(Axonator.getContext());
        dataStore.useHelper();
        FormField referenceForm = dataStore.findTaskByValue(widget.getReferenceForm());
        draftIds = referenceForm == null ? new ArrayList<>() : dataStore.getStringValues(referenceForm.getFormAppId(), "DRAFT", widget.getReferenceForm(), "");
        dataStore.reset();


        return draftIds;
    }

    /**
     * Same lookup as loadDraftIds, but for records in SAVED state.
     */
    private List<String> loadSavedIds() {
        DataStore dataStore = new DataStore(Axonator.getContext());
        dataStore.useHelper();
        FormField referenceForm = dataStore.findTaskByValue(widget.getReferenceForm());
        savedIds = referenceForm == null ? new ArrayList<>() : dataStore.getStringValues(referenceForm.getFormAppId(), "SAVED", widget.getReferenceForm(), "");
        dataStore.reset();

        return savedIds;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_choice_reference_list;
    }

    @Override
    protected void bindListeners() {
        // The host activity must implement ReferenceHost; any other activity makes this cast throw
        // ClassCastException.
        host = (ReferenceHost) getActivity();
    }

    @Override
    protected void registerCallbacks() {
        // Valid widgets get the embedded chooser. Otherwise the selected list is set to
        // MATCH_PARENT with weight 2.
        if (isValid()) {
            showSelectionFragment();
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 2f);
            selectedItemsList.setLayoutParams(params);
        }
    }

    @Override
    protected void bindViews() {
        View fragmentRoot = getView();
        if (fragmentRoot == null) {
            return;
        }
        // The reference container gets weight 0, unlike the weight 2 that registerCallbacks gives
        // the selected list when not valid.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0f);
        fragmentRoot.findViewById(R.id.ll_frag_reference).setLayoutParams(params);
        selectedItemsList = fragmentRoot.findViewById(R.id.selectedItemsList);
        selectButton = fragmentRoot.findViewById(R.id.select_item_button);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_ADD_REFERENCE returns an added reference record, REQUEST_EDIT_REFERENCE an
        // updated one
        if (requestCode == ReferenceManager.REQUEST_ADD_REFERENCE && resultCode != 3) {
            if (data != null) {
                RouteItem created = (RouteItem) data.getSerializableExtra("com.axonator.DATA_REFERENCE_RECORD_VIEW_MODEL");
                adapter.addItem(created, isMultiSelect());
                // An added record is marked visible and added to the chooser. An edited record is
                // removed from the chooser instead.
                if (selectionFragment != null) {
                    created.setVisible(true);
                    selectionFragment.addItem(created);
                }
            }
        } else if (requestCode == ReferenceManager.REQUEST_EDIT_REFERENCE && resultCode != 3) {
            if (data != null) {
                RouteItem created = (RouteItem) data.getSerializableExtra("com.axonator.DATA_REFERENCE_RECORD_VIEW_MODEL");
                adapter.updateOrAdd(created, isMultiSelect());
                if (selectionFragment != null) {
                    selectionFragment.removeItem(created);
                }
            }
        }

        // Runs for every result, including other request codes and result code 3. So the value is
        // rewritten, the limit reapplied and the chooser reset even when nothing was added or
        // edited.
        selectedItems = adapter.getItems();
        onValueChanged();
        applySelectionLimit();
        adapter.notifyDataSetChanged();
        if (selectionFragment != null) {
            selectionFragment.setItems(selectedItems);
        }
    }

    /**
     * Finds the local record by name. DRAFT opens it with true and SAVED with false as
     * ReferenceManager.open's third argument. Any other state, or no record, does nothing.
     */
    @Override
    public void onEditClick(String uniqueId) {
        DataStore dataStore = new DataStore(Axonator.getContext());
        dataStore.useHelper();
        FormRecord draft = dataStore.findItemByName(uniqueId);
        dataStore.reset();
        if (draft != null) {
            String saveState = draft.getSaveState();
            if ("DRAFT".equals(saveState)) {
                ReferenceManager.getInstance().open(this, draft.getSavedId(), true);
            }  else if("SAVED".equals(saveState)){
                ReferenceManager.getInstance().open(this, draft.getSavedId(),false);
            }
        }

    }

    @Override
    public void onItemSelected(RouteItem item) {
        // When unique is "1", the pick is sent to createRecord as a one-element JSON array, and
        // the selection is confirmed only if the response's "iu" is true. Otherwise a dialog shows
        // the response's "msg" and "title", or the default error text when they are missing.
        if ("1".equals(widget.getUnique())) {

            showCheckingDialog();
            String requestId = UUID.randomUUID().toString();
            RecordService recordService = new RecordServiceImpl();
            FavoriteWithLocationJsonWriter favoriteWithLocationJsonWriter = new FavoriteWithLocationJsonWriter();
            recordService.createRecord(String.valueOf(widget.getWidgetId()), new JSONArray().put(favoriteWithLocationJsonWriter.toJson(item)).toString(), widget.getIdentifier(), requestId, new TaskCallback<JSONObject, JSONObject, ApiException, ApiException>() {
                @Override
                public void onError(ApiException error) {
                    showError(error);
                    dismissCheckingDialog();
                }

                @Override
                public void onResult(JSONObject jsonObject) {
                    dismissCheckingDialog();
                    // about starts false, so a response without "iu" is treated as a rejection. If
                    // a JSONException occurs, the values read before it are kept.
                    boolean about = false;
                    String message = "Selected value is already exist";
                    String title = "Error";
                    try {
                        if (jsonObject.has("iu")) {
                            about = jsonObject.getBoolean("iu");
                        }
                        if (jsonObject.has("msg")) {
                            message = jsonObject.getString("msg");
                        }
                        if (jsonObject.has("title")) {
                            title = jsonObject.getString("title");

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (!about) {
                        DialogUtils.showMessage(getContext(), title, message, "Ok", false);
                    } else {
                        confirmSelection(item);
                    }

                }

                @Override
                public ApiException mapError(ApiException from) {
                    return from;
                }

                @Override
                public JSONObject process(JSONObject jsonObject) {
                    return jsonObject;
                }
            });
        } else {
            confirmSelection(item);
        }

    }

    private void showError(ApiException apiException) {
        String label = getContext().getResources().getString(R.string.alert_dialog_ok);
        DialogUtils.showErrorDialog(getContext(), apiException, label, null);
    }

    private void showCheckingDialog() {
        checkingDialog = new ProgressDialog(getContext());
        checkingDialog.setMessage("Checking...");
        // Not cancelable, so only dismissCheckingDialog closes it. Both the error and result
        // callbacks call it.
        checkingDialog.setCancelable(false);
        checkingDialog.show();
    }

    private void showSelectionFragment() {
        View view1 = getView();
        // getView() is dereferenced directly, so this needs the fragment's view to exist. replace
        // swaps out any chooser already in the container, and commit only schedules the
        // transaction, so the chooser is attached later.
        view1.findViewById(R.id.fragmentContainerShowSelectionReferenceModels).setVisibility(View.VISIBLE);
        selectionFragment = ReferenceListFragment2.newInstance(this.isMultiSelect(), widget.getReferenceForm(),
                widget.getValue(), this,
                widget.isAddReference(),
                formListener.getFormId(), widget.getIdentifier(), widget.buildAnswerJson());


        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.fragmentContainerShowSelectionReferenceModels, selectionFragment, "FRAG_REFERENCE_SELECTION");
        transaction.commit();
    }


    @Override
    protected void refreshWidget() {
        // Set before super.refreshWidget, so anything in the base refresh that uses
        // stringFormatter sees DraftReferenceValidator.
        stringFormatter = new DraftReferenceValidator();
        super.refreshWidget();


        FavoriteWithLocationJsonParser jsonParser = new FavoriteWithLocationJsonParser();
        JSONArray jsonArray = new JSONArray();
        // A null value leaves the array empty. Malformed JSON is printed and also leaves it empty,
        // so the selection starts with no items.
        try {
            if (widget.getValue() != null) {
                jsonArray = new JSONArray(widget.getValue());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        selectedItems = jsonParser.parseFavorites(jsonArray);
        setupList();
        // showLoadingIndicator depends on this, and it is null until refreshWidget has run.
        loadingIndicator = new StoragePermissionActivity(getActivity(), selectedItemsList, 99);

    }

    @Override
    public void onValueChanged() {
        super.onValueChanged();
        FavoriteWithLocationJsonWriter favoriteJsonWriter = new FavoriteWithLocationJsonWriter();
        // An empty selection is reported as "" rather than "[]". Validation is forced after each
        // report.
        if (selectedItems.size() > 0) {
            valueListener.onValueChanged(favoriteJsonWriter.toJsonArray(selectedItems).toString(), currentWidgetIndex);
        } else {
            valueListener.onValueChanged("", currentWidgetIndex);
        }
        forceValidation();
    }

    private void dismissCheckingDialog() {
        if (checkingDialog != null) {
            if (checkingDialog.isShowing()) {
                checkingDialog.dismiss();
            }
        }
    }

    /**
     * In multi-select a pick is matched by name, so another RouteItem instance with the same name
     * deselects the stored one. In single-select, contains() decides, and a new pick replaces the
     * whole selection and hides the earlier items. Every change then syncs the adapter, value,
     * limit, embedded list and api lists, and single-select moves on through the input action.
     */
    private void toggleSelection(RouteItem item) {
        boolean multiselect = isMultiSelect();
        if (multiselect) {
            boolean removed = false;
            for (RouteItem existing : selectedItems) {
                if (existing.getName().equals(item.getName())) {
                    item.setVisible(false);
                    // break follows the remove straight away, so the for-each iterator is never
                    // advanced after the list changes.
                    selectedItems.remove(existing);
                    removed = true;
                    break;
                }
            }
            if (!removed) {
                item.setVisible(true);
                selectedItems.add(item);
            }
        } else {
            if (selectedItems.contains(item)) {
                item.setVisible(false);
                selectedItems.remove(item);
            } else {
                item.setVisible(true);
                // Earlier picks are marked invisible before the list is cleared, so only the new
                // item stays visible.
                for (RouteItem routeItem : selectedItems) {
                    routeItem.setVisible(false);
                }
                selectedItems.clear();
                selectedItems.add(item);
            }
        }
        adapter.setItems(selectedItems);
        onValueChanged();
        applySelectionLimit();
        adapter.notifyDataSetChanged();
        // Reassigned from the adapter after notifying, as onItemClick and onActivityResult also
        // do.
        selectedItems = adapter.getItems();
        if (selectionFragment != null) {
            selectionFragment.setItems(selectedItems);
        }
        clearApiListValues();
        if (!isMultiSelect()) {
            inputValidator.apply(navigationListener);
        }
    }


    @Override
    public void onItemClick(int idx) {
        // Removes by adapter position. Unlike toggleSelection, this path calls neither
        // applySelectionLimit nor notifyDataSetChanged.
        adapter.removeAt(idx);
        selectedItems = adapter.getItems();
        onValueChanged();
        if (selectionFragment != null) {
            selectionFragment.setItems(selectedItems);
        }
        clearApiListValues();
    }

    private boolean isMultiSelect() {
        // Only the string "1" turns on multi-select; null or any other value means single-select.
        return "1".equals(widget.getMultiSelect());
    }

    @Override
    public void onAddNewReference() {
        ReferenceManager.getInstance().addNew(this, null, widget.getReferenceForm());
    }

    public void showLoadingIndicator() {
        // Asks for the permission only when it is not already granted.
        if (!loadingIndicator.isGranted()) {
            loadingIndicator.requestPermission();
        }
    }

    private void setupList() {
        draftIds = loadDraftIds();
        savedIds = loadSavedIds();
        // A name found among the draft ids gets DRAFT even if it is also among the saved ids.
        // Names in neither list keep the tag they were parsed with.
        for (RouteItem selectedItem : selectedItems) {
            if (draftIds.contains(selectedItem.getName())) {
                selectedItem.setTag("DRAFT");
            }else if(savedIds.contains(selectedItem.getName()))
            {
                selectedItem.setTag("SAVED");
            }

        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        selectedItemsList.setLayoutManager(layoutManager);
        selectedItemsList.setupEmptyView(R.string.empty_screen_selected_reference_description);
        adapter = new SelectedReferenceAdapter2(selectedItems);
        adapter.setSelectable(isValid());
        applySelectionLimit();
        // When valid and nothing is selected, a click is performed on the select button, which
        // runs whatever listener that button has.
        if (isValid() && selectedItems.size() <= 0) {
            selectButton.performClick();
        }

        adapter.setActionListener(this);
        adapter.setSelectionListener(this);
        selectedItemsList.setAdapter(adapter);
    }


    private void applySelectionLimit() {
        ElementInfo reference = widget.validate();
        // A validation result of kind 1 sets the selected position to -1. Any other kind passes
        // the result's width as the selected position.
        if (reference.kind == 1) {
            adapter.setSelectedPosition(-1);
        } else
            adapter.setSelectedPosition(reference.width);
    }

    /**
     * Null until setupList has run in refreshWidget.
     */
    @Override
    public List<String> getSavedIds() {
        return savedIds;
    }
}
