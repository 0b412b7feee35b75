/*
 * Downloads one record by the id in the intent, merges its saved answers into its form's field
 * layout and shows the resulting widgets in a RecyclerView. setupActivity reads the extras, looks
 * up the form and record locally, builds an empty adapter and calls loadTask. The download
 * callback parses the response; onResult builds widgetListManager, loads the form's actions and
 * refreshes the adapter. Picking an action from the toolbar menu opens a workflow draft, or asks
 * whether to reuse an existing task. Widget taps open a widget screen, or ActForm for a child
 * record.
 */
package com.zalretix.Acts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.listener.ActionListener;
import app.common.UserInfo;

import app.ui2.FormAdapter;

import app.api.ApiException;

import base.BaseActivity;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;
import com.zalretix.digitalclipboard.R;

import app.db2.DataStore;

import app.input.Selection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import ui.list.FormEventListener;

import app.mapper.TripMapper;

import app.model.AppSettings;
import app.model.FormField;
import app.model.FormRecord;
import app.model.TaskItem;
import app.model.WorkOrder;

import org.json.JSONArray;
import org.json.JSONException;

import remote.DefaultRequestHandler;
import remote.RequestHandler;

import app.request.CancelRequest;
import app.request.ErrorHandler;
import app.request.TaskCallback;

import app.util.AnswerMerger;
import app.util.AppUtils;
import app.util.ReferenceManager;
import app.util.WidgetFactory;

import app.form.Widget;

public class ActAdhocTask extends BaseActivity implements ActionListener, PopupMenu.OnMenuItemClickListener, FormEventListener {

    FormAdapter formAdapter;
    /**
     * Identifier of the record shown; used for the download, the local lookup, and with an action
     * id to find an existing task.
     */
    String afoId;
    /**
     * Null until onResult builds it from the merged widget JSON; setupRecyclerView falls back to
     * an empty list while it is null.
     */
    WidgetListManagerImp widgetListManager;
    boolean isEditable;
    private boolean modifyMode;
    FormField form;
    FormRecord assetObject;

    RecyclerView recyclerView;
    private boolean showValidations;
    JSONArray widgetsJson;
    LinearLayoutManager layoutManager;
    private AppSettings formSettings;
    private boolean isOldAfo;
    private CancelRequest currentRequest;
    private RequestHandler requestManager = new DefaultRequestHandler();
    /**
     * actions keeps menu order; actionMap indexes the same entries by label so onMenuItemClick can
     * turn a clicked title back into an action, and a repeated label keeps only its last entry.
     */
    private List<FormRecord.IdLabel> actions = new ArrayList<>();
    private Map<String, FormRecord.IdLabel> actionMap = new HashMap<>();
    private boolean isInline = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_adhoc_task;
    }

    @Override
    protected void setupActivity() {
        Intent intent = getIntent();
        modifyMode = intent.getBooleanExtra("com.axonator.ARG_MODIFY", false);
        showValidations = false;

        // The long extra widens to double for findTaskByValue; a missing extra gives 0.
        double actionFormId = intent.getLongExtra("com.axonator.extras.ACTION_FORM_ID", 0L);
        afoId = intent.getStringExtra("com.axonator.extras.AFO_ID");
        // Inverted flag: a missing IS_AFO_LATEST extra counts as an old record, and the value is
        // passed to downloadRecord.
        isOldAfo = !intent.getBooleanExtra("com.axonator.extras.IS_AFO_LATEST", false);

        DataStore dataStore = new DataStore(this);
        // Every DataStore use in this class is bracketed by useHelper before the lookups and reset
        // after them.
        dataStore.useHelper();
        form = dataStore.findTaskByValue(actionFormId);
        assetObject = dataStore.findItemByName(afoId);
        dataStore.reset();

        // The adapter must exist before loadTask, because onResult fills formAdapter; it starts
        // with an empty list here.
        setupRecyclerView();
        loadTask(afoId);
    }

    private void cancelLoading() {
        // Does nothing when no request has been started yet.
        if (this.currentRequest != null) {
            this.currentRequest.cancel();
        }
    }

    private List<FormRecord.IdLabel> loadActions() {
        DataStore dataStore = new DataStore(Axonator.getContext());

        dataStore.useHelper();

        // Actions are fetched by the current form's field id, so form must be set first, as
        // onResult does before indexActions.
        List<FormRecord.IdLabel> actions = dataStore.getItemDetails(form.getFieldId());

        dataStore.reset();
        return actions;
    }

    private void setupRecyclerView() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.form_toolbar_with_save_option);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        recyclerView = (RecyclerView) findViewById(R.id.RecyclerActForm);
        recyclerView.setHasFixedSize(true);

        ArrayList data = new ArrayList<>();
        if (widgetListManager != null) {
            data = widgetListManager.getWidgetArrayList();
        }

        formAdapter = new FormAdapter(data, getActionMode());

        formAdapter.setWidgetListener(this);

        formAdapter.setHeaderListener(this);
        formAdapter.setLiveUpdates(showValidations);
        formAdapter.setActivity(this);
        recyclerView.setAdapter(formAdapter);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void indexActions() {
        List<FormRecord.IdLabel> newActions = loadActions();
        // A null result leaves the previous list as it was; a non-null one, even an empty one,
        // replaces it.
        if (newActions != null) {
            actions.clear();
            actions.addAll(newActions);
        }

        // The map is only added to here, so entries from earlier loads remain beside the new ones.
        for (FormRecord.IdLabel action : actions) {
            actionMap.put(action.getLabel(), action);
        }
    }

    @Override
    public void onWidgetClicked(int groupPosition, int index, String tag, ArrayList<Widget> parentArray) {
        // Looks up the tapped widget by index in the flat widget list. Group headers are ignored;
        // any other type is opened by ReferenceManager with the current mode, form and saved
        // record id.
        ArrayList tempList = widgetListManager.getWidgetArrayList();
        Widget tempWidget = (Widget) tempList.get(index);
        String type2 = tempWidget.getType();
        if ("groupheader-widget".equals(type2)) {
            return;
        } else {
            final String actionMode = getActionMode();
            ReferenceManager.getInstance().openWidget(this, widgetListManager, groupPosition, index, actionMode, form.getFieldName(), isEditable, form.getFieldId(), assetObject.getSavedId(), showValidations, actionMode, false);
        }
    }

    @Override
    public void onWidgetSelected(FormField formField, int parentPosition, int childPosition) {
        return;
    }

    @Override
    public void onWidgetChanged(Selection selection, FormField sourceField, int parentPosition, int childPosition) {
        // Reloads the record from local storage by its saved id so the child intent can carry its
        // unique id.
        DataStore dataStore = new DataStore(this);
        dataStore.useHelper();
        FormRecord formRecord = dataStore.findItemByValue(assetObject.getSavedId());
        dataStore.reset();

        Intent intent = new Intent(this, ActForm.class);
        intent.setAction("com.axonator.ACTION_ADD_CHILD_RECORD");
        intent.putExtra("IS_DRAFT", true);
        intent.putExtra("com.axonator.ARG_MODIFY", "ACTION_MODIFY".equals(getActionMode()));
        // Nothing is launched unless both the source field and the stored record are present;
        // request code 2101 identifies the child form's result.
        if (sourceField != null && formRecord != null) {
            intent.putExtra("com.axonator.extras.FORM_ID", sourceField.getFieldId());
            intent.putExtra("com.axonator.extras.PARENT_ASSET_OBJECT_UID", formRecord.getUniqueId());
            intent.putExtra("com.axonator.extras.SHOW_VALIDATIONS", showValidations);
            intent.putExtra("ASSET_FORM_OBJECT", selection.getSource());
            intent.putExtra("com.axonator.extras.SHOW_VALIDATIONS", showValidations);
            intent.putExtra("com.axonator.EXTRA_CHILD_WIDGET_POSITION", parentPosition);
            intent.putExtra("com.axonator.EXTRA_CHILD_ITEM_POSITION", childPosition);
            startActivityForResult(intent, 2101);
        }
    }

    private void loadTask(final String afoId) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // A fresh UUID is made for every load, including retries from the error dialog.
        String uuid = UUID.randomUUID().toString();

        TaskCallback callback = new TaskCallback<FormRecord, FormRecord, ApiException, ApiException>() {
            @Override
            public void onError(ApiException error) {
                progressDialog.dismiss();

                // ErrorHandler gets the first chance; when it returns true the error counts as
                // handled and no dialog is shown.
                if (ErrorHandler.handleError(error, ActAdhocTask.this)) {
                    return;
                }

                if ("AX_NO_OBJECT".equals(error.getErrorCode())) {
                    showError(error);
                } else {
                    showError(error);
                }
            }

            @Override
            public FormRecord process(FormRecord response) {
                JSONArray fieldJson = null;
                // A fields string that does not parse leaves fieldJson null, so process returns
                // null and onResult reports no data.
                try {
                    fieldJson = new JSONArray(response.getFieldsJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only a record with at least one field is saved, parsed and kept as assetObject;
                // an empty array also returns null.
                if (fieldJson != null && fieldJson.length() > 0) {
                    response.saveTree(Axonator.getContext());

                    //Loading field formdata
                    response.parseFields();

                    assetObject = response;

                    DataStore dataStore = new DataStore(Axonator.getContext());
                    dataStore.useHelper();
                    FormField form = dataStore.findTaskByValue(assetObject.getFormId());
                    dataStore.reset();

                    formSettings = new AppSettings(form.getFormMarkup());
                    isInline = formSettings.getFormEntryMode().equals("inline");

                    return assetObject;
                }
                return null;
            }

            @Override
            public ApiException mapError(ApiException error) {
                return error;
            }

            @Override
            public void onResult(FormRecord record) {
                // record is the value process returned, so null means the response held no usable
                // fields.
                if (record != null) {

                    DataStore dataStore = new DataStore(Axonator.getContext());
                    dataStore.useHelper();
                    // Looks the form up again by the downloaded record's form id rather than the
                    // id from the intent.
                    form = dataStore.findTaskByValue(assetObject.getFormId());
                    formSettings = new AppSettings(form.getFormMarkup());
                    isInline = formSettings.getFormEntryMode().equals("inline");
                    dataStore.reset();

                    // Merges the record's saved answers into the form's field format; the widgets
                    // are built from this merged JSON.
                    ActAdhocTask.this.widgetsJson = AnswerMerger.mergeAnswerValues(form.getFieldFormat(), assetObject.getFieldsJson());

                    try {
                        ActAdhocTask.this.widgetListManager = WidgetFactory.buildWidgetListManager(ActAdhocTask.this.widgetsJson, form.getFieldId(), assetObject.getUniqueId(), false, null);
                    } catch (WidgetFactory.WidgetBuildException e) {
                        // On a build failure the manager carried by the exception is still used,
                        // and the user is warned about an unhandled widget.
                        ActAdhocTask.this.widgetListManager = e.getManager();
                        AppUtils.showMessageDialog(ActAdhocTask.this, R.string.unhandled_widget_found, R.string.unhandled_widget_found_desc, R.string.alert_dialog_ok);
                        e.printStackTrace();
                    }

                    setTitle(record.getFormType());
                    // Needs the form set above, since indexActions loads actions by its field id.
                    indexActions();
                    formAdapter.setFormData(ActAdhocTask.this.widgetListManager);
                    formAdapter.notifyDataSetChanged();
                    record.saveTree(Axonator.getContext());
                } else {
                    //pass a custom Error object to handle no data error.
                    ApiException customNoDataError = new ApiException();
                    customNoDataError.setErrorCode("AX_NO_OBJECT");
                    customNoDataError.setTitle("Data not available");
                    customNoDataError.setDetailMessage("Data isn't available to view right now. Connect to Internet and download it again");
                    // Sent through the same onError path, so the user gets the retry-or-close
                    // dialog.
                    onError(customNoDataError);
                }
                progressDialog.dismiss();
            }
        };

        this.currentRequest = requestManager.downloadRecord(afoId, uuid, isOldAfo, callback);
    }

    @Override
    public void onBackPressed() {
        // Cancels any pending downloadRecord call so its callback does not act on a closing activity.
        this.cancelLoading();
        super.onBackPressed();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Popup items are titled with action labels, so the title is the key into actionMap; an
        // unknown title does nothing.
        FormRecord.IdLabel action = actionMap.get(item.getTitle());
        if (action != null) {
            // Looks for a task already stored for this action and record id; null means none
            // exists yet.
            String taskUuid = TaskItem.getValueFor(action.getId(), afoId);
            if (taskUuid == null) {
                taskUuid = this.buildTaskUuid(assetObject, action);              // Open the workflow with given task uuid
                this.openWorkflowInstance(taskUuid);
            } else {
                // Display modal asking to override or continue
                this.showExistingTaskDialog(taskUuid, assetObject, action);
            }
        }

        return false;
    }

    private String buildTaskUuid(FormRecord record, UserInfo user) {
        // Converts the record into a trip with TripMapper and creates a draft work order from it;
        // the returned string is the task uuid that openWorkflowInstance passes on.
        return WorkOrder.createDraft(new TripMapper().toTrip(record), user);
    }

    private void openWorkflowInstance(String taskUuid) {
        Intent intent = new Intent(this, ActWorkflowInstance.class);               // Open the workflow with given task uuid
        intent.putExtra("com.axonator.extras.TASK_UUID", taskUuid);
        startActivity(intent);
        // This screen closes once the workflow screen is started.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Puts the actions item that onOptionsItemSelected and showActionsMenu use on the toolbar.
        getMenuInflater().inflate(R.menu.menu_adhoc_task, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menuActions is consumed here; home finishes the activity and then still goes on to the
        // superclass handler.
        switch (item.getItemId()) {
            case R.id.menuActions:
                this.showActionsMenu();
                return true;
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Display menu with all actions for afoRecord
     */
    private void showActionsMenu() {
        View view = findViewById(R.id.menuActions);
        // With no actions, a plain message dialog is shown instead of an empty popup.
        if (actions.size() > 0) {
            PopupMenu popupMenu = new PopupMenu(this, view);
            for (FormRecord.IdLabel action : actions) {
                popupMenu.getMenu().add(action.getLabel());
            }
            popupMenu.setOnMenuItemClickListener(this);
            popupMenu.show();
        } else {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage("No action available")
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setCancelable(true).show();
        }
    }

    private void showError(ApiException error) {
        // Cancel closes the activity and retry runs loadTask again with the same id;
        // setCancelable(false) leaves those buttons as the only way out.
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(error.getTitle())
                .setMessage(error.getMessage())
                .setNegativeButton(R.string.dialog_asset_object_not_available_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActAdhocTask.this.finish();
                    }
                }).setPositiveButton(R.string.dialog_asset_object_not_available_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActAdhocTask.this.loadTask(ActAdhocTask.this.afoId);
            }
        }).setCancelable(false).show();
    }


    private void showExistingTaskDialog(final String taskUuid, final FormRecord assetRecord, final FormRecord.IdLabel action) {
        // Create new builds a fresh draft and opens it, continue reopens the existing uuid, and
        // cancel only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_adhoc_task_already_exist_title)
                .setMessage(R.string.dialog_adhoc_task_already_exist_message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_adhoc_task_already_exist_create_new_one, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String taskUuid = ActAdhocTask.this.buildTaskUuid(assetRecord, action);
                        ActAdhocTask.this.openWorkflowInstance(taskUuid);
                    }
                }).setNeutralButton(R.string.dialog_adhoc_task_already_exist_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActAdhocTask.this.openWorkflowInstance(taskUuid);
                    }
                }).setNegativeButton(R.string.dialog_adhoc_task_already_exist_cancel, null);

        builder.show();
    }

    public String getActionMode() {
        // The mode comes only from the ARG_MODIFY extra and is passed to the adapter and to widget
        // screens.
        return modifyMode ? "ACTION_MODIFY" : "ACTION_DISPLAY";
    }
}
