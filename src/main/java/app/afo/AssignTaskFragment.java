/*
 * Lets a workflow step choose the user a task is assigned to, then save that choice as a draft or
 * as a finished task. onCreate loads the task, its form record and its form summary from the local
 * DataStore, and parses the record's fields JSON into a SelectedUser. onCreateView binds the views
 * and the bottom-bar buttons. onViewCreated then shows either a searchable user list loaded from
 * the server (action "ACTION_MODIFY") or only the current assignee. The choice lives in
 * selectedUser and is written back as JSON into the form record on Draft or Submit, and the host
 * activity is told the new status.
 */
package app.afo;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.input.TimedNote;

import app.ui.ErrorDialog2;

import app.ui2.AssignTaskUserAdapter;

import app.listeners.WorkflowCallback;

import app.model.FormSummary;
import app.model.TaskItem;

import app.db2.DataStore;

import app.data.DataLoader;
import app.data.DataLoaderImpl;

import app.request.ErrorHandler;
import app.request.TaskCallback;

import app.api.ApiException;

import app.dorsatia.TaskAssignedLogEntry;
import app.dorsatia.DorsaTiaRepository;

import app.sync2.SyncStarter;

import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.DialogUtils;
import app.util.DraftStore;
import app.util.ViewUtils;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssignTaskFragment extends Fragment implements View.OnClickListener {

    /**
     * Loaded in onCreate; its form record carries the assignee JSON that Draft and Submit
     * overwrite.
     */
    private TaskItem task;
    /**
     * Holds form.getId() from onCreate, not the TASK_ID argument, which is used only for the local
     * task lookup; it is sent with the user load and logged as the app version id.
     */
    private long taskId;
    private long assetObjectId;
    /**
     * Set from form.getAccountId() and logged as the version status.
     */
    private int taskStatus;
    private String assetFormTitle;
    private String formName;
    private String action;
    private long workflowInstanceId;
    private RecyclerView userList;
    private WorkflowCallback host;
    private RelativeLayout bottomBar;
    private Button submitButton;
    private Button editButton;
    private Button draftButton;
    /**
     * Set from the arguments in onCreate and unboxed in bindViews, which relies on onCreate
     * running before onCreateView.
     */
    private Boolean isCurrentTask;
    private SearchView userSearchView;
    /**
     * Full result of the last user load; it is the source every search filters from.
     */
    private List<TimedNote> allUsers = new ArrayList<>();
    /**
     * Rows the adapter shows; it is only changed in place (clear, addAll, remove), and each change
     * is followed by notifyDataSetChanged.
     */
    private List<TimedNote> filteredUsers = new ArrayList<>();
    private AssignTaskUserAdapter userAdapter;
    private TextView currentUserText;
    private TextView emptyView;
    private TextView selectUserLabel;
    /**
     * Parsed in onCreate; a row tap updates username and value, and Draft and Submit serialize it
     * back into the form record.
     */
    private SelectedUser selectedUser;
    private String taskIdentifier;
    /**
     * Field defaults apply only when the fragment has no arguments, because bindViews overwrites
     * both flags with argument values that default to false.
     */
    private boolean showDraftSubmit = true;
    private boolean showEditTask = false;
    private TimedNote selectedUserItem;
    private DataLoader taskApi = new DataLoaderImpl();

    /**
     * Shows the "no users" view when the visible list is empty, for example after a search that
     * matches nobody.
     */
    private void updateEmptyView() {
        if (filteredUsers.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Submit and Draft share one visibility flag and Edit has its own; the whole bar is hidden
     * only when both groups are hidden. The else branch sets the bar's background but leaves its
     * visibility as it was.
     */
    private void updateButtons() {
        int submitContainerVisibility = showDraftSubmit ? View.VISIBLE : View.GONE;
        int editButtonVisibility = showEditTask ? View.VISIBLE : View.GONE;

        submitButton.setVisibility(submitContainerVisibility);
        draftButton.setVisibility(submitContainerVisibility);
        editButton.setVisibility(editButtonVisibility);

        if (!showDraftSubmit && !showEditTask) {
            bottomBar.setVisibility(View.GONE);
        } else {
            ViewUtils.setBackground(bottomBar, R.drawable.background_cover);
        }
    }

    /**
     * Order matters: a DONE task hides the bar first, isCurrentTask then shows it again, and
     * updateButtons runs last and can still hide it. Example: DONE, current task, draft/submit
     * flag false, edit flag true gives hidden, then visible, then only Edit shown on a styled bar.
     * This method needs task and isCurrentTask, which onCreate sets.
     */
    private void bindViews(View viewById) {
        currentUserText = viewById.findViewById(R.id.assignTaskFragmentCurrentSelectedUser);
        userSearchView = viewById.findViewById(R.id.assignTaskFragmentSearchUser);
        bottomBar = viewById.findViewById(R.id.bottombarFragForm);
        submitButton = viewById.findViewById(R.id.btnSubmitFragForm);
        draftButton = viewById.findViewById(R.id.btnDraftFragForm);
        editButton = viewById.findViewById(R.id.btnEditFragForm);
        userList = viewById.findViewById(R.id.assignTaskFragmentUserList);
        emptyView = viewById.findViewById(R.id.assignTaskFragmentNoUsersFound);
        selectUserLabel = viewById.findViewById(R.id.selectUser);

        submitButton.setOnClickListener(this);
        draftButton.setOnClickListener(this);
        editButton.setOnClickListener(this);

        if ("DONE".equals(task.getStatus())) {
            hideBottomBar();
        }

        Bundle argument = getArguments();
        if (argument != null) {
            // With arguments present, a missing key reads as false and replaces the field default.
            showDraftSubmit = argument.getBoolean("com.axonator.ARG_SHOW_DRAFT_SUBMIT_CONTAINER", false);
            showEditTask = argument.getBoolean("com.axonator.ARG_SHOW_EDIT_TASK", false);
        }

        if (isCurrentTask) {
            bottomBar.setVisibility(View.VISIBLE);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        userList.setLayoutManager(layoutManager);

        updateButtons();
    }

    /**
     * Shows a progress dialog that cannot be dismissed by the user, then requests the assignable
     * users with the form id, the form version, the fill role saved in the assignee JSON and a
     * fresh random request id. Both callbacks dismiss the dialog.
     */
    private void loadUsers() {
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Please wait", "Loading user");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // process and mapError pass the body and the exception through unchanged, so onResult and
        // onError receive them as the loader delivers them.
        taskApi.load(taskId, taskIdentifier, selectedUser.fillRole, UUID.randomUUID().toString(), new TaskCallback<List<TimedNote>, List<TimedNote>, ApiException, ApiException>() {
            @Override
            public void onResult(List<TimedNote> timedNotes) {
                progressDialog.dismiss();

                // Clearing first keeps a repeated load, such as one started by Edit, from
                // duplicating rows; the visible list is reset to the full list, so any earlier
                // search filter no longer applies.
                allUsers.clear();
                filteredUsers.clear();
                allUsers.addAll(timedNotes);
                filteredUsers.addAll(allUsers);

                if (allUsers.size() == 0) {
                    AppUtils.showToastIfAttached(getActivity(), "No users found");
                }

                // The saved id is stored as a string and parsed only when numeric: "42" preselects
                // the row with id 42, while an empty value skips preselection.
                if (AppUtils2.isNumeric(selectedUser.value)) {
                    userAdapter.setSelectedId(Integer.parseInt(selectedUser.value));
                }

                updateEmptyView();
                userAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(ApiException e) {
                progressDialog.dismiss();
                // A fragment that has left its activity (the screen was rotated or closed while
                // users loaded) has nowhere to show the error.
                if (!isAdded()) {
                    return;
                }
                // The generic error dialog appears only when handleError returns false.
                if (!ErrorHandler.handleError(e, getActivity())) {
                    DialogUtils.showErrorDialog(getActivity(), e, getString(R.string.ok), null);
                }
            }

            @Override
            public List<TimedNote> process(List<TimedNote> body) {
                return body;
            }

            @Override
            public ApiException mapError(ApiException exception) {
                return exception;
            }
        });
    }

    private void hideBottomBar() {
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * Submission runs only the assignment logging step.
     */
    private void onSubmitted() {
        enqueueDraftAfterSubmit();
    }

    private void enqueueDraftAfterSubmit() {
        // The log entry is written only when startDataSyncIfReady returns true; otherwise nothing
        // is logged.
        if (new SyncStarter().startDataSyncIfReady()) {
            enqueueDraft();
        }
    }

    private void enqueueDraft() {
        // Fills the entry from the fragment's fields: the asset object id goes into account id,
        // the form id into app version id, the form version into app version, the form's account
        // id into version status, and the form's avatar style into account name. The (int) casts
        // keep only the low 32 bits of the longs.
        TaskAssignedLogEntry logEntry = new TaskAssignedLogEntry();
        logEntry.setStatus(task.getStatus());
        logEntry.setSubjectName(task.getAvatar());
        logEntry.setAssigneeName(selectedUser.username);
        logEntry.setTaskName(assetFormTitle);
        logEntry.setAccountId((int) assetObjectId);
        logEntry.setAppId(assetFormTitle);
        logEntry.setAppVersionId((int) taskId);
        logEntry.setAppVersion(taskIdentifier);
        logEntry.setVersionStatus(taskStatus);
        logEntry.setAccountName(formName);

        DorsaTiaRepository.getInstance().logTaskStatus(Axonator.getContext(), logEntry);
    }

    /**
     * Saves the current selection as a draft without checking that a user was chosen. Unlike
     * Submit, it does not call saveSelf on the form record before saving the task.
     */
    private void onDraftClicked() {
        task.getFormRecord().setFieldsJson(selectedUser.toJson().toString());
        task.save(getActivity());
        host.onTaskStatusChanged(task, "DRAFT");

    }

    private void onSubmitClicked() {
        // A missing or empty user id blocks submission with a dialog, and nothing is saved.
        if (selectedUser.value == null || selectedUser.value.isEmpty()) {
            final ErrorDialog2 dialog = new ErrorDialog2(getActivity());
            dialog.setOkListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setMessage("Please select User");
            dialog.show();
        } else {
            // Writes the assignee JSON and saves the form record, then the task, reports DONE to
            // the host, and then tries to log the assignment.
            task.getFormRecord().setFieldsJson(selectedUser.toJson().toString());
            task.getFormRecord().saveSelf(getActivity());
            task.save(getActivity());
            host.onTaskStatusChanged(task, "DONE");
            onSubmitted();
        }
    }

    /**
     * Rebuilds the visible list from allUsers, then removes each row that matches in neither
     * field. The name match ignores case; the id match is a substring test on its decimal string,
     * so "12" keeps id 3120. An empty query keeps every row, because any string contains "".
     */
    private void filterUsers(String query) {
        filteredUsers.clear();
        filteredUsers.addAll(allUsers);

        Iterator<TimedNote> iterator = filteredUsers.iterator();
        while (iterator.hasNext()) {
            TimedNote next = iterator.next();
            boolean notContainsName = !next.getText().toLowerCase().contains(query.toLowerCase());
            boolean notContainsUsername = !("" + next.getTimestamp()).contains(query);

            if (notContainsName && notContainsUsername) {
                iterator.remove();
            }
        }

        updateEmptyView();
        userAdapter.notifyDataSetChanged();
    }

    /**
     * In "ACTION_MODIFY" mode this builds a new adapter over filteredUsers and starts a user load
     * on every call, which includes each press of Edit. In any other mode the view is read-only.
     */
    private void setupTaskView() {
        if ("ACTION_MODIFY".equals(action)) {
            userList.setVisibility(View.VISIBLE);
            userSearchView.setVisibility(View.VISIBLE);

            selectUserLabel.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.VISIBLE);

            userAdapter = new AssignTaskUserAdapter(filteredUsers);
            userList.setAdapter(userAdapter);

            loadUsers();

            userAdapter.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tapped view's adapter position indexes filteredUsers, the list the
                    // adapter was built on. The id is stored as a string in value, matching how
                    // the constructor reads it back.
                    int childAdapterPosition = userList.getChildAdapterPosition(v);
                    selectedUserItem = filteredUsers.get(childAdapterPosition);
                    userAdapter.setSelectedId(selectedUserItem.getTimestamp());

                    selectedUser.username = selectedUserItem.getText();
                    selectedUser.value = String.valueOf(selectedUserItem.getTimestamp());

                    userAdapter.notifyDataSetChanged();

                    currentUserText.setText("Selected User:" + selectedUserItem.getText());
                }
            });

            userSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    filterUsers(newText);
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }
            });
        } else {
            userList.setVisibility(View.GONE);
            userSearchView.setVisibility(View.GONE);

            selectUserLabel.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // Read-only mode shows only the saved assignee's name and replaces any "Selected user"
            // text that onViewCreated set.
            currentUserText.setText("Task assigned to: " + selectedUser.username);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cancel finishes the host activity, and the item still goes to super.
        if (item.getItemId() == R.id.menu_cancel) {
            getActivity().finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shows the saved assignee only when a user id exists; setupTaskView may then replace this
        // text.
        if (selectedUser.value != null && !selectedUser.value.isEmpty()) {
            currentUserText.setText("Selected user: " + selectedUser.username);
        }

        setupTaskView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDraftFragForm:
                onDraftClicked();
                break;

            case R.id.btnEditFragForm:
                // Edit switches to modify mode: it marks the task DRAFT locally and in the draft
                // store, swaps Edit for Draft/Submit, and rebuilds the view so that the user list
                // loads.
                action = "ACTION_MODIFY";
                task.setStatus("DRAFT");
                task.save(getActivity());

                DraftStore.updateDraftStatus(getActivity(), task, "DRAFT");

                showDraftSubmit = true;
                showEditTask = false;

                updateButtons();
                setupTaskView();
                break;

            case R.id.btnSubmitFragForm:
                onSubmitClicked();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The host activity must implement WorkflowCallback, or this cast throws.
        host = (WorkflowCallback) getActivity();

        isCurrentTask = getArguments().getBoolean("com.axonator.args.IS_CURRENT_TASK");
        long taskId = getArguments().getLong("com.axonator.args.TASK_ID");
        workflowInstanceId = getArguments().getLong("com.axonator.args.WORKFLOW_INSTANCE_ID");

        DataStore dataSource = new DataStore(getActivity());
        dataSource.useHelper();

        // The lookups assume the task, its form record and the form all exist; reset is called
        // only after the last lookup.
        TaskItem taskItem = dataSource.findTask(taskId);
        taskItem.setFormRecord(dataSource.findTaskByKey(taskItem.getFormKey()));

        // The form is found in two hops: the record's form id leads through findTaskByValue to a
        // form app id, and that id is passed to findForm.
        FormSummary form = dataSource.findForm(dataSource.findTaskByValue(taskItem.getFormRecord().getFormId()).getFormAppId());
        dataSource.reset();

        task = taskItem;

        String fieldValue = taskItem.getFormRecord().getFieldsJson();
        selectedUser = new SelectedUser(fieldValue);

        this.taskId = form.getId();
        this.taskIdentifier = form.getVersion();

        this.action = getArguments().getString("ACTION");
        this.formName = form.getAvatarStyle();

        this.taskStatus = form.getAccountId();
        this.assetFormTitle = getArguments().getString("com.axonator.args.ASSET_FORM_TITLE");
        this.assetObjectId = getArguments().getLong("com.axonator.args.ASSET_FORM_OBJECT_ID");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_act_workflow_instance, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound right after inflation, so the fields are set before onViewCreated uses
        // them.
        View viewById = inflater.inflate(R.layout.fragment_workflow_instance_assign_task, null);

        bindViews(viewById);
        return viewById;
    }

    /**
     * Mirrors the first object of the JSON array stored as the form record's fields. When that
     * JSON is invalid or its array is empty, the string fields stay null and fillRole stays 0, and
     * parse errors are only printed.
     */
    private class SelectedUser {
        String identifier;
        String value;
        String type;
        String subtype;
        long fillRole;
        String username;

        SelectedUser(String fieldValue) {
            try {
                JSONArray jsonArrayObject = new JSONArray(fieldValue);
                JSONObject jsonObject = jsonArrayObject.optJSONObject(0);
                if (jsonObject == null) {
                    return;
                }

                // optString yields "" for absent keys and optLong yields 0. For example,
                // [{"value":"42","username":"dana","fill_role":7}] gives value "42", fillRole 7
                // and "" for the other fields.
                identifier = jsonObject.optString("identifier");
                value = jsonObject.optString("value");
                type = jsonObject.optString("type");
                subtype = jsonObject.optString("subtype");
                fillRole = jsonObject.optLong("fill_role");
                username = jsonObject.optString("username");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * putOpt skips null values, so fields never set by a failed parse are left out, while
         * fill_role is always written. The result is always a one-element array, the shape the
         * constructor reads.
         */
        public JSONArray toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.putOpt("identifier", identifier)
                        .putOpt("value", value)
                        .putOpt("type", type)
                        .putOpt("subtype", subtype)
                        .putOpt("fill_role", fillRole)
                        .putOpt("username", username);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return new JSONArray().put(jsonObject);
        }
    }
}
