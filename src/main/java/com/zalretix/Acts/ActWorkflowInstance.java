/*
 * Shows one work order as a drawer of steps and swaps a fragment into the main container for
 * whichever step is selected, letting the user accept, reject or review tasks. initViews binds the
 * views and starts a download through asyncTaskRunner; loadCallback.process stores cached field
 * values and fetches attachments, then onResult hands the work order to populateWorkflow.
 * populateWorkflow appends the primary task to tasks, builds the adapter and opens the last step,
 * and each later selection goes through showStep. Drawer position 0 is the form record itself and
 * position i is tasks.get(i - 1), so the adapter's selected position and tasks must stay in step.
 * Accept turns the task into a draft in place; reject saves a REJECT status and closes the screen,
 * as do DONE and DRAFT status reports and task removals.
 */
package com.zalretix.Acts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.afo.AfoFormFragment;
import app.afo.AssignTaskFragment;
import app.afo.FormFragment;
import app.analytics.AnalyticsKeys;
import app.analytics.AnalyticsTracker;
import app.api.ApiException;
import taskapi.SyncApi;
import taskapi.SyncRequestBuilder;
import base.BaseActivity;
import app.db2.DataStore;
import app.download.DownloadHelper;
import app.listeners.FormRecordProvider;
import app.listeners.TaskActionListener;
import app.listeners.WorkflowCallback;
import app.model.FormField;
import app.model.FormRecord;
import app.model.TaskItem;
import app.model.WorkOrder;
import app.prefs.AppPrefs;
import app.request.CancelRequest;
import app.request.ErrorHandler;
import app.request.TaskCallback;
import app.sync.DataSyncHelper;
import app.sync2.SyncStarter;
import app.ui2.WorkflowInstanceAdapter;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.AttachmentMap;
import app.util.DialogUtils;
import app.util.DraftStore;
import app.util.ErrorDialogs;
import app.util.ToastHelper;
import app.forms.CacheProvider;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class ActWorkflowInstance extends BaseActivity
        implements TaskActionListener, WorkflowCallback, FormRecordProvider {


    /**
     * Drawer list of steps; its adapter is replaced each time populateWorkflow runs.
     */
    RecyclerView recyclerView;
    DrawerLayout drawerLayout;
    RecyclerView.LayoutManager layoutManager;
    WorkflowInstanceAdapter taskAdapter;
    private Toolbar toolbar;
    /**
     * Null until onWorkflowLoaded stores the downloaded work order; finish checks it before
     * building its result.
     */
    public WorkOrder workflowInstance;
    ActionBarDrawerToggle drawerToggle;
    private TextView titleText;
    private ProgressBar progressBar;
    String workflowInstanceId;
    String taskUuid;
    /**
     * Form record of the loaded work order, shown as drawer position 0 and used for titles and
     * fragment arguments.
     */
    FormRecord asset;
    private TextView networkErrorText;
    private LinearLayout acceptRejectContainer;
    private LinearLayout reassignedContainer;
    private Button acceptButton;
    private Button rejectButton;
    private Button reassignedViewCommentButton;
    private View rejectedTaskDetails;
    private TextView acceptRejectDescText;
    private TextView taskStatusText;
    private RelativeLayout missedOrCancelledContainer;
    private RelativeLayout mainContainer;
    /**
     * Tasks of the work order with the primary task appended last by populateWorkflow, so adapter
     * position i maps to tasks.get(i - 1).
     */
    ArrayList<TaskItem> tasks;
    private boolean fetchWorkflowOnline;

    /**
     * Handle of the most recent download; loadWorkflow and onDestroy cancel it before replacing it
     * or leaving.
     */
    private CancelRequest currentRequest;
    private SyncApi asyncTaskRunner = new SyncRequestBuilder();

    /**
     * Receives the download started in loadWorkflow: process prepares the work order, then
     * onResult or onError updates the screen, and both hide the progress bar.
     */
    TaskCallback loadCallback = new TaskCallback<WorkOrder, WorkOrder, ApiException, ApiException>() {

        @Override
        public void onError(ApiException exception) {
            // The error is routed first so a network message or closing dialog appears before the
            // spinner is hidden.
            handleLoadError(exception);
            hideProgress();
        }

        @Override
        public WorkOrder process(WorkOrder workflowInstance) {
            // A null work order passes straight through as null, and onResult then skips
            // onWorkflowLoaded.
            if (workflowInstance != null) {
                // Only server copies are synced into local storage and have their value cache
                // flushed; local copies go straight to the attachment check.
                if (workflowInstance.isFromServer()) {
                    workflowInstance.syncTask(Axonator.getContext());
                    FormRecord formRecord = workflowInstance.getFormRecord();
                    // Every cached field value is saved under the record's unique id.
                    // The cache is then cleared so the same values are not written again if
                    // process() runs on this object later.
                    if (formRecord != null && formRecord.getValueCache() != null) {
                        final DataStore dataStore = new DataStore(getApplicationContext());
                        dataStore.useHelper();
                        // The sync token is read before the cache writes and, when not blank,
                        // passed to endTransaction after them; a blank token skips that call.
                        String transaction = dataStore.getSyncToken();
                        for (Map.Entry<String, String> entry : formRecord.getValueCache().entrySet()) {
                            CacheProvider.getFormObjectCache().setValue(
                                    formRecord.getUniqueId(),
                                    entry.getKey(),
                                    entry.getValue());
                        }
                        if (!AppUtils2.isBlank(transaction)) {
                            dataStore.endTransaction(transaction);
                        }
                        dataStore.reset();
                        formRecord.clearValueCache();
                    }
                }
                // Every work order, server or local, has the attachments listed in its
                // AttachmentMap checked for download before it is returned.
                DownloadHelper.ensureDownloadedFromMap(
                        new AttachmentMap(workflowInstance).toMap());
                return workflowInstance;
            }
            return null;
        }

        @Override
        public ApiException mapError(ApiException error) {
            // Errors are passed through unchanged, so onError sees the same ApiException the
            // request produced.
            return error;
        }

        @Override
        public void onResult(WorkOrder result) {
            // The progress bar is hidden even when the result is null, leaving the screen as
            // initViews set it up.
            if (result != null) {
                onWorkflowLoaded(result);
            }
            hideProgress();
        }

    };

    /**
     * Nothing happens if no download was started yet.
     */
    private void cancelPendingRequest() {
        if (currentRequest != null) {
            currentRequest.cancel();
        }
    }

    private String resolveTaskAction(TaskItem taskItem) {
        if ("DONE".equals(taskItem.getStatus())) {
            return "ACTION_DISPLAY";
        }
        if ("DRAFT".equals(taskItem.getStatus())) {
            return "ACTION_MODIFY";
        }
        if (!taskItem.isInProgress() && "TODO".equals(taskItem.getStatus())) {
            return "ACTION_MODIFY";
        }
        return "ACTION_DISPLAY";
    }

    /**
     * MISSED and CANCEL replace the main container with a status panel whose label reads Missed or
     * Cancelled; any other status brings the main container back.
     */
    private void updateTaskStatusView(TaskItem selectedTaskItem) {
        if ("CANCEL".equals(selectedTaskItem.getStatus()) || "MISSED".equals(selectedTaskItem.getStatus())) {
            showMissedOrCancelledContainer();
            hideAcceptRejectContainer();
            String status = "MISSED".equals(selectedTaskItem.getStatus()) ? "Missed" : "Cancelled";
            taskStatusText.setText(getString(R.string.task_is_missed_or_cancelled, status));
        } else {
            showMainContainer();
        }
    }

    private void showMainContainer() {
        missedOrCancelledContainer.setVisibility(View.GONE);
        mainContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Each call clears the network message, cancels the previous request and starts a new one
     * under a fresh random key, so only the latest download stays tracked in currentRequest.
     */
    private void loadWorkflow(String taskId) {
        hideNetworkError();
        showProgress();
        cancelPendingRequest();
        String requestKey = UUID.randomUUID().toString();
        currentRequest = asyncTaskRunner.download(taskId, requestKey, loadCallback);
    }

    /**
     * The toast appears only when SyncStarter reports that a sync actually started.
     */
    private void syncData() {
        SyncStarter syncStarter = new SyncStarter();
        if (syncStarter.startDataSyncIfReady()) {
            AppUtils.showToastIfAttached(this, "Syncing data");
        }
    }

    /**
     * Accept handler: the selected task is stored as DRAFT, its DRAFT record removed by local id,
     * and its status changed in memory. showStep is then re-run on the same position so the panels
     * are rebuilt for DRAFT, which hides accept and reject and shows the draft and submit
     * controls.
     */
    private void saveDraft() {
        // Selected position minus one because position 0 is the form record, not a task.
        TaskItem taskItem = tasks.get(taskAdapter.getSelectedPosition() - 1);
        DataStore dataStore = new DataStore(this);
        dataStore.useHelper();
        dataStore.updateTaskName(taskItem, "DRAFT");
        dataStore.removeRecord(taskItem.getLocalId(), "DRAFT");
        dataStore.reset();
        hideAcceptRejectContainer();
        taskItem.setStatus("DRAFT");
        showStep(taskAdapter.getSelectedPosition());
    }

    /**
     * Reject handler: the task before the selected one decides whether rejecting is allowed, and
     * the comment and status are saved on the current task.
     */
    private void rejectTask() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        int selectedPosition = taskAdapter.getSelectedPosition();
        TaskItem previousTaskInWorkflow = tasks.get(selectedPosition - 1);
        TaskItem currentTask = getCurrentTask();
        // When the step just before the selection is the primary task itself, the one before it is
        // used. Example: with four tasks and position 4 selected, tasks.get(3) is the appended
        // primary task, so tasks.get(2) is checked instead.
        if (previousTaskInWorkflow.getTaskId().equals(currentTask.getTaskId())) {
            previousTaskInWorkflow = tasks.get(selectedPosition - 2);
        }

        if ("REJECT".equals(previousTaskInWorkflow.getStatus())) {
            alertDialog.setTitle("Error")
                    .setMessage("You can't reject already rejected task")
                    .setNegativeButton(R.string.ok, null)
                    .show();
            return;
        }
        if (!"TODO".equals(previousTaskInWorkflow.getStatus()) && !"DRAFT".equals(previousTaskInWorkflow.getStatus()) && previousTaskInWorkflow.isInProgress()) {
            final EditText editText = new EditText(this);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setMaxLines(10);
            final AlertDialog dialog = alertDialog.setTitle("Confirm")
                    .setMessage("Please put comment below:")
                    .setView(editText)
                    .setNegativeButton(R.string.cancel_task_reject, null)
                    .setPositiveButton(R.string.confirm_reject_task_reject, null)
                    .show();
            // The positive click listener is attached after show() so it replaces the dialog's
            // default handler, which would dismiss the dialog; this keeps it open when the comment
            // is empty.
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String comment = editText.getText().toString().trim();
                    if (comment.isEmpty()) {
                        editText.setError("Enter comment");
                    } else {
                        // Position and tasks are read again at click time, and this time the
                        // primary task is matched by reference instead of by task id.
                        int selectedPosition = taskAdapter.getSelectedPosition();
                        TaskItem previousTaskInWorkflow = tasks.get(selectedPosition - 1);
                        TaskItem currentTask = getCurrentTask();
                        if (previousTaskInWorkflow == currentTask) {
                            previousTaskInWorkflow = tasks.get(selectedPosition - 2);
                        }
                        // The current task records who rejected it in its tag, the comment in its
                        // record code and the earlier task's id in its extra; showRejectionDetails
                        // and showReassignedComment read the tag and record code back.
                        currentTask.setTag("You");
                        currentTask.setRecordCode(comment);
                        currentTask.setStatus("REJECT");
                        currentTask.setExtra(previousTaskInWorkflow.getTaskId());
                        currentTask.save(ActWorkflowInstance.this);
                        // The screen closes before the sync starts; syncData only shows its toast
                        // through showToastIfAttached.
                        ActWorkflowInstance.this.finish();
                        syncAfterFinish();

                    }
                }
            });


        } else {
            alertDialog.setTitle("Error")
                    .setMessage("You can't reject this task")
                    .setNegativeButton(R.string.ok, null)
                    .show();
        }


    }

    /**
     * Reads the selected task's result as the id of the task that holds the comment. An empty or
     * null result shows a warning instead, and if no task's id matches, no dialog appears.
     */
    private void showReassignedComment() {
        int selectedPosition = taskAdapter.getSelectedPosition();
        TaskItem task = tasks.get(selectedPosition - 1);
        if (task.getResult() == null || task.getResult().equals("")) {
            new AlertDialog.Builder(this)
                    .setTitle("Warning")
                    .setMessage("This task is not reassigned")
                    .setNegativeButton("Ok", null)
                    .show();
            return;
        }
        for (TaskItem task1 : tasks) {
            if (task1.getTaskId().equals(task.getResult())) {
                new AlertDialog.Builder(this)
                        .setTitle("Rejection Comment")
                        .setMessage(task1.getRecordCode())
                        .setNegativeButton("Ok", null)
                        .show();
                return;
            }

        }

    }

    /**
     * Keeps the work order before populateWorkflow runs, since that method and the later showStep
     * calls read it through workflowInstance.
     */
    private void onWorkflowLoaded(WorkOrder workflowInstance) {
        this.workflowInstance = workflowInstance;
        populateWorkflow();
    }

    /**
     * Accept saves a draft, reject asks for a comment, and the reassigned button shows the comment
     * of the task named by the selected task's result.
     */
    private void bindActionButtons() {
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rejectTask();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveDraft();
            }
        });

        reassignedViewCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showReassignedComment();
            }
        });


    }

    /**
     * The container is always made visible; the flag only decides whether the accept button is
     * shown and which description goes with it.
     */
    private void showAcceptRejectButtons(boolean showAcceptButton) {
        acceptRejectContainer.setVisibility(View.VISIBLE);
        if (showAcceptButton) {
            acceptButton.setVisibility(View.VISIBLE);
            acceptRejectDescText.setText(R.string.workflow_task_accept_reject_desc_text);
        } else {
            acceptButton.setVisibility(View.GONE);
            acceptRejectDescText.setText(R.string.workflow_task_reject_desc_text);
        }

    }

    private void showMissedOrCancelledContainer() {
        missedOrCancelledContainer.setVisibility(View.VISIBLE);
        mainContainer.setVisibility(View.GONE);
    }

    /**
     * Errors that ErrorHandler reports as handled show nothing further on this screen.
     */
    private void handleLoadError(ApiException apiException) {
        if (ErrorHandler.handleError(apiException, this)) {
            return;
        }

        // Code -4 shows a fixed connection message in the inline error text.
        if (-4 == apiException.getCode()) {
            networkErrorText.setText("Unable to download Tracking History. Please check your Internet Connection.");
            networkErrorText.setVisibility(View.VISIBLE);
        }
        // 404 shows a dialog that cannot be cancelled and closes the screen on OK. The inline
        // error text is hidden in that case. Every code other than -4 and 404 shows the exception
        // message inline.
        else if (HttpURLConnection.HTTP_NOT_FOUND == apiException.getCode()) {
            Dialog alertDialog = DialogUtils.showErrorDialog(this, apiException,
                    getResources().getString(R.string.alert_dialog_ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActWorkflowInstance.this.finish();
                        }
                    });
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            networkErrorText.setVisibility(View.INVISIBLE);
        } else {
            networkErrorText.setText(apiException.getMessage());
            networkErrorText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the rejection panel from the given task: its tag names the rejecting user and its
     * record code is shown as the comment.
     */
    private void showRejectionDetails(final TaskItem task) {
        TextView taskRejectionDetailTextView = (TextView)
                findViewById(R.id.actWorkFlowInstanceTaskRejectionDetails);
        Button viewCommentButton = (Button)
                findViewById(R.id.actWorkFlowInstanceTaskRejectionViewComment);
        taskRejectionDetailTextView.setText(getString(R.string.task_rejected_by_user_name, task.getTag()));

        viewCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(ActWorkflowInstance.this)
                        .setTitle("Rejection Comment")
                        .setMessage(task.getRecordCode())
                        .setNegativeButton("Ok", null)
                        .show();
            }
        });
        rejectedTaskDetails.setVisibility(View.VISIBLE);
    }

    /**
     * The draft store is updated for every status; only DONE and DRAFT then close the screen, and
     * any other status leaves it open.
     */
    @Override
    public void onTaskStatusChanged(TaskItem taskItem, String taskStatus) {
        DraftStore.updateDraftStatus(this, taskItem, taskStatus);
        if ("DONE".equals(taskStatus)) {
            // In online mode with a network the screen closes at once; without a network a dialog
            // that can't be dismissed says the task will sync later, and its OK button closes the
            // screen.
            if (new AppPrefs(this).isOnlineMode()) {
                if (AppUtils.isNetworkAvailable()) {
                    finish();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle("Can't connect to Internet");
                    alertDialog.setMessage("Task has been saved successfully and is Ready to Sync. It will be synced when device connects to Internet");
                    alertDialog.setPositiveButton(getString(R.string.alert_dialog_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                    alertDialog.setCancelable(false);
                    Dialog dialog = alertDialog.show();
                    dialog.setCanceledOnTouchOutside(false);
                }
            } else {
                // Outside online mode the offline dialog gets two handlers: the first opens
                // settings and closes this screen, the second just closes it.
                ErrorDialogs.showOfflineModeDialog(this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent switchToSettings = new Intent(ActWorkflowInstance.this, ActSettings.class);
                                startActivity(switchToSettings);
                                finish();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        });
            }
        } else if ("DRAFT".equals(taskStatus)) {
            AppUtils.showToastIfAttached(this, "Task Drafted");
            finish();
        }

    }

    @Override
    public void onTaskRemoved() {
        // The removed task is the one at the selected drawer position, found through the same
        // minus-one offset.
        DataSyncHelper.removeTask(tasks.get(taskAdapter.getSelectedPosition() - 1).getTaskId());
        finish();
    }

    /**
     * Fills the screen from workflowInstance: title, accept and reject panels, form record picture
     * and drawer, then opens the latest step.
     */
    public void populateWorkflow() {

        asset = workflowInstance.getFormRecord();
        tasks = workflowInstance.getTasks();

        // The primary task goes at the end of the list, which is why openLatestTask's
        // showStep(tasks.size()) selects it.
        tasks.add(workflowInstance.getPrimaryTask());

        final TaskItem primaryTask = workflowInstance.getPrimaryTask();
        if (primaryTask == null) {
            new ToastHelper(ActWorkflowInstance.this).showShortToast("Task is not available!!!");
            finish();
            return;
        }

        // A null avatar falls back to the word Task, giving a title such as Task: followed by the
        // form type.
        String avatar = primaryTask.getAvatar() == null ? "Task" : primaryTask.getAvatar();
        titleText.setText(new StringBuilder().append(avatar).append(": ").append(asset.getFormType()).toString());

        TaskItem taskItem = getCurrentTask();
        if ("TODO".equals(taskItem.getStatus())) {
            boolean showAcceptButton = "TODO".equals(taskItem.getStatus());
            showAcceptRejectButtons(showAcceptButton);
        } else {

            if ("REJECT".equals(taskItem.getStatus())) {
                showRejectionDetails(primaryTask);
            } else {
                hideRejectionDetails();
            }
            hideAcceptRejectContainer();
        }
        DataStore dataStore = new DataStore(ActWorkflowInstance.this);
        dataStore.useHelper();
        // The image field, if one is found for this form id, supplies a prefix used to look up an
        // image id in the record's fields JSON; a null id leaves the picture as it was.
        FormField fieldForTaskImage = dataStore.findTaskByValue(asset.getFormId());
        if ((fieldForTaskImage != null) && !AppUtils2.isBlank(asset.getFieldsJson())) {
            String imageUuid = AppUtils2.findImageByIdentifier(fieldForTaskImage.getLastValuePrefix(), asset.getFieldsJson());
            if (imageUuid != null) {
                asset.setPicture(imageUuid);
            }
        }
        dataStore.reset();

        // The adapter receives the form record and the task list, matching the position 0 versus
        // tasks.get(i - 1) layout used by showStep.
        taskAdapter = new WorkflowInstanceAdapter(ActWorkflowInstance.this, asset, tasks);
        recyclerView.setAdapter(taskAdapter);

        openLatestTask();


    }

    /**
     * Once a work order has loaded, the result always carries the form type under the asset title
     * key, and the result code is always RESULT_CANCELED.
     */
    @Override
    public void finish() {
        if (null != workflowInstance) {
            Intent output = new Intent();
            output.putExtra("com.axonator.extras.WORKFLOW_ASSET_TITLE", workflowInstance.getFormRecord().getFormType());
            setResult(RESULT_CANCELED, output);
        }
        super.finish();
    }

    /**
     * Selects drawer position index and swaps in its fragment. Position 0 opens the form record
     * and hides the task panels; any other position opens tasks.get(index - 1) with panels chosen
     * from that task's status and the primary task's status.
     */
    @Override
    public void showStep(int index) {
        taskAdapter.setSelectedPosition(index);

        // Stays null for unknown task types, which ends the method at the dialog below before any
        // fragment is swapped in.
        Fragment fragment = null;
        if (index == 0) {
            fragment = new AfoFormFragment();
            Bundle arguments = new Bundle();
            arguments.putString("com.axonator.args.AFO_ID", asset.getUniqueId());
            arguments.putString("com.axonator.args.TOOLBAR_TITLE", asset.getFormType());
            fragment.setArguments(arguments);

            hideAcceptRejectContainer();
            titleText.setText(asset.getFormType());
            hideRejectionDetails();
            hideAcceptRejectContainer();
            hideReassignedContainer();
            showMainContainer();
        } else {
            /* adjust index if Asset pointer is present in adapter items */
            TaskItem currentTask = getCurrentTask();
            TaskItem taskItem = tasks.get(index - 1);

            Bundle arguments = new Bundle();
            // The step is editable only when its local id equals the work order's task local id.
            boolean isEditable = workflowInstance.getTaskLocalId() == tasks.get(index - 1).getLocalId();

            String avatar = taskItem.getAvatar() == null ? "Task" : taskItem.getAvatar();

            switch (taskItem.getType()) {
                case "fill_form":
                case "assign_task_fill_form":
                case "start": {
                    fragment = new FormFragment();
                    arguments.putBoolean("com.axonator.args.IS_CURRENT_TASK", isEditable);
                    arguments.putLong("com.axonator.args.TASK_ID", tasks.get(index - 1).getLocalId());
                    arguments.putLong("com.axonator.args.WORKFLOW_INSTANCE_ID", workflowInstance.getWorkOrderId());
                    // The title is set first because its text is then copied into the toolbar
                    // title argument.
                    titleText.setText(avatar + ": " + asset.getFormType());
                    arguments.putString("com.axonator.args.TOOLBAR_TITLE", titleText.getText().toString());
                    break;
                }
                case "assign_task": {
                    fragment = new AssignTaskFragment();
                    arguments.putString("ACTION", resolveTaskAction(taskItem));
                    arguments.putBoolean("com.axonator.args.IS_CURRENT_TASK", isEditable);
                    arguments.putLong("com.axonator.args.TASK_ID", tasks.get(index - 1).getLocalId());
                    arguments.putLong("com.axonator.args.WORKFLOW_INSTANCE_ID", workflowInstance.getWorkOrderId());
                    arguments.putLong("com.axonator.args.ASSET_FORM_OBJECT_ID", asset.getFormId());
                    arguments.putString("com.axonator.args.ASSET_FORM_TITLE", new StringBuilder().append("").append(asset.getFormType()).toString());
                    titleText.setText("Assign task for " + avatar + " " + asset.getFormType());
                }
            }

            if (fragment == null) {
                new AlertDialog.Builder(this)
                        .setTitle("Task not supported")
                        .setMessage("This task can't be rendered.")
                        .setNegativeButton("Ok", null).show();
                return;
            }

            if (("TODO".equals(taskItem.getStatus()) || "DONE".equals(taskItem.getStatus())) && !(currentTask.getStatus().equals("REJECT")) && !(currentTask.getStatus().equals("DONE")) && taskItem.isInProgress()) {
                boolean showAcceptButton = "TODO".equals(taskItem.getStatus());
                showAcceptRejectButtons(showAcceptButton);
                hideRejectionDetails();
                arguments.putBoolean("com.axonator.ARG_SHOW_DRAFT_SUBMIT_CONTAINER", false);
            } else {
                if ("REJECT".equals(taskItem.getStatus())) {
                    showRejectionDetails(taskItem);
                    arguments.putBoolean("com.axonator.ARG_SHOW_DRAFT_SUBMIT_CONTAINER", false);
                } else if ("DONE".equals(taskItem.getStatus())) {
                    hideRejectionDetails();
                    arguments.putBoolean("com.axonator.ARG_SHOW_DRAFT_SUBMIT_CONTAINER", false);
                    // For DONE steps the edit option follows isEditable, so only the work order's
                    // own task can offer editing.
                    arguments.putBoolean("com.axonator.ARG_SHOW_EDIT_TASK", isEditable);
                } else if ("MISSED".equals(taskItem.getStatus()) || "CANCEL".equals(taskItem.getStatus())) {
                    hideRejectionDetails();
                    arguments.putBoolean("com.axonator.ARG_SHOW_DRAFT_SUBMIT_CONTAINER", false);
                } else {
                    hideRejectionDetails();
                    arguments.putBoolean("com.axonator.ARG_SHOW_DRAFT_SUBMIT_CONTAINER", true);
                }

                hideAcceptRejectContainer();
            }

            // The reassigned panel is shown for a non-empty result; the literal string "null" counts
            // as empty.
            if ((taskItem.getResult() != null) && (!taskItem.getResult().equals("") && !taskItem.getResult().equals("null"))) {
                showReassignedContainer();
            } else {
                hideReassignedContainer();
            }

            /* update the status text */
            updateTaskStatusView(taskItem);

            fragment.setArguments(arguments);
        }

        // The fragment is stored under the tag FRAG_FORM in place of whatever the container held,
        // and the drawer closes after every successful selection.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.containerActWorkFlowInstance, fragment, "FRAG_FORM");
        fragmentTransaction.commit();
        drawerLayout.closeDrawers();

    }

    /**
     * Cancels the tracked download before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        cancelPendingRequest();
        super.onDestroy();
    }

    /**
     * Reads the launch extras, binds every view and the drawer, then starts the download; the
     * title extra is shown only until populateWorkflow sets its own title.
     */
    @Override
    protected void initViews() {
        Intent intent = getIntent();
        // getExtras() is used directly, so the activity must be started with extras present.
        workflowInstanceId = intent.getExtras().getString("com.axonator.extras.WIID");
        taskUuid = intent.getExtras().getString("com.axonator.extras.TASK_UUID");
        String currentTaskTitle = intent.getExtras().getString("com.axonator.extras.CURRENT_TASK_TITLE");
        fetchWorkflowOnline = intent.getBooleanExtra("com.axonator.extras.FETCH_WORKFLOW_ONLINE", false);
        toolbar = (Toolbar) findViewById(R.id.toolBarActWorkFlowInstance);
        setToolbar(toolbar);
        titleText = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mainContainer = (RelativeLayout) findViewById(R.id.relative_layout_act_workflow_main_container);
        taskStatusText = (TextView) findViewById(R.id.textview_task_status);
        missedOrCancelledContainer = (RelativeLayout) findViewById(R.id.relative_layout_missed_or_cancelled_task);
        drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayoutActWorkFlowInstance);
        recyclerView = (RecyclerView) findViewById(R.id.RecyclerViewDrawerActWorkFlowInstance);
        recyclerView.setHasFixedSize(false);
        progressBar = (ProgressBar) findViewById(R.id.progressBar4);
        networkErrorText = (TextView) findViewById(R.id.actWorkFlowInstanceNoNetwork);
        acceptRejectContainer = (LinearLayout) findViewById(R.id.actWorkFlowInstanceAcceptRejectContainer);
        acceptButton = (Button) findViewById(R.id.actWorkFlowInstanceTaskAccept);
        rejectButton = (Button) findViewById(R.id.actWorkFlowInstanceTaskReject);
        reassignedViewCommentButton = (Button) findViewById(R.id.actWorkFlowInstanceTaskReassignedViewComment);
        rejectedTaskDetails = findViewById(R.id.actWorkFlowInstanceRejectedTaskDetails);
        acceptRejectDescText = (TextView) findViewById(R.id.txtAcceptRejectDesc);
        reassignedContainer = (LinearLayout) findViewById(R.id.actWorkFlowInstanceTaskReassignedContainer);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.openDrawer, R.string.closeDrawer) {


            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Each open and close of the drawer is reported to the analytics tracker.
                AnalyticsTracker.getInstance().trackTaskDrawerClicked(AnalyticsKeys.drawerOpened);

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                AnalyticsTracker.getInstance().trackTaskDrawerClicked(AnalyticsKeys.drawerClosed);

            }
        };

        drawerLayout.setDrawerListener(drawerToggle);
        // Posting runs this after initViews returns, and so after syncState below, so the history
        // icon replaces the icon set by the drawer toggle.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_history, null);
                toolbar.setNavigationIcon(drawable);
            }
        });
        if (!AppUtils2.isBlank(currentTaskTitle)) {
            titleText.setText(currentTaskTitle);
        }


        drawerToggle.syncState();
        bindActionButtons();
        hideAcceptRejectContainer();
        // The download is keyed by the task uuid from the launch extras.
        loadWorkflow(taskUuid);
    }

    private void hideAcceptRejectContainer() {
        acceptRejectContainer.setVisibility(View.GONE);
    }

    private void hideNetworkError() {
        networkErrorText.setVisibility(View.INVISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void hideRejectionDetails() {
        rejectedTaskDetails.setVisibility(View.GONE);
    }

    private void hideReassignedContainer() {
        reassignedContainer.setVisibility(View.GONE);
    }

    /**
     * With the primary task appended last, tasks.size() is the drawer position of the primary
     * task.
     */
    private void openLatestTask() {
        showStep(tasks.size());
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showReassignedContainer() {
        reassignedContainer.setVisibility(View.VISIBLE);
    }


    private void syncAfterFinish() {
        syncData();
    }

    /**
     * The primary task is treated as the current task everywhere on this screen; read only after
     * the work order has loaded.
     */
    public TaskItem getCurrentTask() {
        return workflowInstance.getPrimaryTask();
    }

    /**
     * Supplies the loaded work order's form record to callers of FormRecordProvider.
     */
    @Override
    public FormRecord getFormRecord() {
        return workflowInstance.getFormRecord();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_act_workflow_instance;
    }
}
