/*
 * Shows one workflow step's form and, for the current step, saves its answers as a draft or
 * submits them. onViewCreated calls loadTask, which looks up the task, its form record and the
 * form, merges the saved answers into the form's field format, builds the widget list manager,
 * runs the form script and binds a FormAdapter. saveTask writes the widgets back into the record
 * as JSON and reports the status to the host activity, which must implement WorkflowCallback
 * because onAttach casts to it. A widget tap opens the traversal screen, which shares the manager
 * through ActionRegistry, and onActivityResult takes the manager back. Between onStart and onStop,
 * when a gauge address is stored, the fragment binds BluetoothLeService and tracks deviceConnected
 * from GATT broadcasts, and that flag decides whether a tap offers to disconnect.
 */
package app.afo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalretix.Acts.ActTraverseWidgets;
import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;
import com.zalretix.ble.BluetoothLeService;
import com.zalretix.digitalclipboard.R;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.db2.DataStore;
import app.form.TextFieldWidget;
import app.form.Widget;
import app.input.Selection;
import app.listener.ActionListener;
import app.listeners.WorkflowCallback;
import app.model.Contact;
import app.model.FormField;
import app.model.FormRecord;
import app.model.TaskItem;
import app.sync2.SyncStarter;
import app.ui2.FormAdapter;
import app.util.ActionRegistry;
import app.util.AnswerMerger;
import app.util.AppUtils;
import app.util.WidgetFactory;
import app.util.WidgetJsonBuilder;
import app.validation.ElementInfo;
import app.widget4.WidgetUtils;

/**
 * One form step of a workflow instance (task types fill_form, assign_task_fill_form, start): the
 * task's form with its saved answers. The current task (IS_CURRENT_TASK) can be edited, saved as
 * a draft or submitted; other steps are read only. A Sylvac gauge saved for the form
 * ("kept_prefs" sylvacDeviceAddress) is connected through BluetoothLeService while the step is
 * shown, and tapping its connected field offers to disconnect it (ConfirmClickListener).
 */
public class FormFragment extends Fragment implements ActionListener {

    /**
     * Preferences file that holds the stored gauge name and address, and the per-field device list
     * that removeSylvacDevice rewrites.
     */
    private static final String PREFS_NAME = "kept_prefs";
    /**
     * onActivityResult matches this code to pick up the traversal screen's edits.
     */
    private static final int REQUEST_TRAVERSE = 3;

    /**
     * Taken from the arguments: it picks modify or display mode, and with showDraftSubmit it
     * decides whether the draft/submit bar is shown.
     */
    private boolean isCurrentTask;
    private boolean showDraftSubmit;
    private long taskId;
    private long workflowInstanceId;
    private String toolbarTitle;

    /**
     * task, form and widgetListManager stay null when a lookup in loadTask fails, and saveTask and
     * the widget callbacks check for that before use.
     */
    private TaskItem task;
    private FormField form;
    private WidgetListManagerImp widgetListManager;
    private FormAdapter formAdapter;
    private RecyclerView recyclerView;
    private WorkflowCallback host;
    private SharedPreferences prefs;

    /**
     * Non-null only from a successful connection until disconnection, and left null when
     * initialize() fails.
     */
    BluetoothLeService bleService;
    String sylvacDeviceName;
    String sylvacDeviceAddress;
    /**
     * Updated by bleConnection and gattReceiver; onWidgetClicked reads it to choose between the
     * disconnect offer and opening the field.
     */
    boolean deviceConnected;
    /** Set when the user dropped the gauge: no automatic reconnect until one is picked again. */
    boolean reconnectPending;
    /**
     * True only when bindService succeeded, so onStop undoes only what onStart set up.
     */
    private boolean serviceBound;

    private final ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bleService = ((BluetoothLeService.LocalBinder) service).getService();
            // If the service cannot initialize, the reference is dropped so that nothing uses it.
            if (!bleService.initialize()) {
                bleService = null;
                return;
            }
            // Reconnects to the stored address unless the user dropped the gauge; a device that is
            // already linked is only marked connected, not connected again.
            if (!reconnectPending && sylvacDeviceAddress != null) {
                deviceConnected = bleService.isDeviceConnected(sylvacDeviceAddress);
                if (!deviceConnected) {
                    // ACTION_GATT_CONNECTED reports the link once it is up.
                    bleService.connect(sylvacDeviceAddress);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service went away, so the link state is cleared along with the reference.
            bleService = null;
            deviceConnected = false;
        }
    };

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Other actions in the update filter leave the flag unchanged.
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                deviceConnected = true;
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                deviceConnected = false;
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The workflow screen hosts the steps and is told of each save.
        host = (WorkflowCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws when the fragment has no arguments, so the caller must always
        // supply them.
        Bundle args = requireArguments();
        isCurrentTask = args.getBoolean("com.axonator.args.IS_CURRENT_TASK", false);
        // False while the step shows Accept/Reject, and for a rejected, done, missed or cancelled step.
        showDraftSubmit = args.getBoolean("com.axonator.ARG_SHOW_DRAFT_SUBMIT_CONTAINER", false);
        // A missing id reads as 0 from the Bundle.
        taskId = args.getLong("com.axonator.args.TASK_ID");
        workflowInstanceId = args.getLong("com.axonator.args.WORKFLOW_INSTANCE_ID");
        toolbarTitle = args.getString("com.axonator.args.TOOLBAR_TITLE");
        // The gauge name and address are read here, once per creation.
        prefs = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        sylvacDeviceName = prefs.getString("sylvacDeviceName", null);
        sylvacDeviceAddress = prefs.getString("sylvacDeviceAddress", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_workflow_task_form, container, false);
        recyclerView = rootView.findViewById(R.id.task_form_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        Button draftButton = rootView.findViewById(R.id.task_form_draft);
        Button submitButton = rootView.findViewById(R.id.task_form_submit);
        View bottomBar = rootView.findViewById(R.id.task_form_bottom_bar);
        // The bar needs both flags, so a current step still showing Accept/Reject (showDraftSubmit
        // false) keeps it hidden.
        bottomBar.setVisibility(isCurrentTask && showDraftSubmit ? View.VISIBLE : View.GONE);
        // Both buttons go through saveTask; only "DONE" runs the completeness check and starts a
        // data sync.
        draftButton.setOnClickListener(v -> saveTask("DRAFT"));
        submitButton.setOnClickListener(v -> saveTask("DONE"));
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loading waits until the view exists because loadTask sets the adapter on recyclerView.
        loadTask();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a stored gauge address, no receiver is registered and no service is bound.
        if (sylvacDeviceAddress != null) {
            // From API 33 a runtime receiver must state whether it is exported;
            // RECEIVER_NOT_EXPORTED limits it to broadcasts from within the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireContext().registerReceiver(gattReceiver, BluetoothLeService.createUpdateIntentFilter(),
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                requireContext().registerReceiver(gattReceiver, BluetoothLeService.createUpdateIntentFilter());
            }
            // The connection callback arrives later, so deviceConnected stays false until
            // bleConnection or gattReceiver sets it.
            serviceBound = requireContext().bindService(new Intent(getContext(), BluetoothLeService.class),
                    bleConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The receiver is unregistered inside this check, so it is removed together with the
        // binding.
        if (serviceBound) {
            requireContext().unbindService(bleConnection);
            requireContext().unregisterReceiver(gattReceiver);
            serviceBound = false;
        }
    }

    /** Reads the task, its form record and the form, and shows the form with its answers. */
    private void loadTask() {
        // The three lookups run between useHelper and reset, before any dialog or widget work.
        DataStore dataStore = new DataStore(getActivity());
        dataStore.useHelper();
        // The lookups form a chain: the task by id, its form record by the task's form key, then
        // the form by the record's form id; a missing link leaves the later ones unset.
        task = dataStore.findTask(taskId);
        if (task != null) {
            task.setFormRecord(dataStore.findTaskByKey(task.getFormKey()));
            if (task.getFormRecord() != null) {
                form = dataStore.findTaskByValue(task.getFormRecord().getFormId());
            }
        }
        dataStore.reset();
        // Any missing link shows the not-found dialog and leaves the list without an adapter and
        // widgetListManager null.
        if (task == null || task.getFormRecord() == null || form == null) {
            AppUtils.showMessageDialog(getActivity(), R.string.msg_task_form_not_found,
                    R.string.msg_task_form_not_found_desc, R.string.alert_dialog_ok);
            return;
        }
        FormRecord record = task.getFormRecord();
        // The record's saved answers are merged into the form's field format to give the widget
        // definitions.
        JSONArray widgetArray = AnswerMerger.mergeAnswerValues(form.getFieldFormat(), record.getFieldsJson());
        try {
            widgetListManager = WidgetFactory.buildWidgetListManager(widgetArray, form.getFieldId(),
                    record.getUniqueId(), false, null);
        } catch (WidgetFactory.WidgetBuildException e) {
            // The widgets that could be built are still shown, with a warning.
            widgetListManager = e.getManager();
            AppUtils.showMessageDialog(getActivity(), R.string.unhandled_widget_found,
                    R.string.unhandled_widget_found_desc, R.string.alert_dialog_ok);
        }
        // As on the form screen, the form's script runs on the built widgets.
        widgetListManager.evaluateScript(form.getFormScript());
        // The adapter's mode follows isCurrentTask, the same mode that onWidgetClicked passes to
        // the traversal screen.
        formAdapter = new FormAdapter(widgetListManager.getWidgetArrayList(),
                isCurrentTask ? "ACTION_MODIFY" : "ACTION_DISPLAY");
        formAdapter.setFormData(widgetListManager);
        formAdapter.setWidgetListener(this);
        recyclerView.setAdapter(formAdapter);
    }

    /**
     * Writes the answers into the task's form record and saves the task under status. As on the
     * form screen, a submit with an incomplete field shows the fields' validation and scrolls to
     * the first one instead.
     */
    private void saveTask(String status) {
        // There is nothing to save when loading failed.
        if (task == null || widgetListManager == null) return;
        if ("DONE".equals(status)) {
            // For a submit, any result kind other than 1 stops the save: the list is redrawn to
            // show the validation, and it scrolls to the position held in incomplete.width.
            ElementInfo incomplete = WidgetUtils.findFirstIncomplete(widgetListManager.getWidgetArrayList());
            if (incomplete.kind != 1) {
                formAdapter.notifyDataSetChanged();
                recyclerView.smoothScrollToPosition(incomplete.width);
                return;
            }
        }
        // The widgets are serialized into the record's fields JSON, the record and the task are
        // saved, and only then is the host told the new status.
        String json = WidgetJsonBuilder.toWidgetJson(widgetListManager.getWidgetArrayList(), "").toString();
        task.getFormRecord().setFieldsJson(json);
        task.getFormRecord().saveSelf(getActivity());
        task.save(getActivity());
        host.onTaskStatusChanged(task, status);
        if ("DONE".equals(status)) {
            // As the assign-task step's submit does, a data sync sends the submitted step.
            new SyncStarter().startDataSyncIfReady();
        }
    }

    /**
     * Forgets the gauge saved for the widget guid, so it is not reconnected for that field.
     */
    void removeSylvacDevice(String guid) {
        // Every saved device whose widget key equals guid is removed, duplicates included; a null
        // guid removes nothing but the list is still written back.
        List<Contact> devices = loadSavedDevices();
        Iterator<Contact> iterator = devices.iterator();
        while (iterator.hasNext()) {
            Contact device = iterator.next();
            if (guid != null && guid.equals(device.getWidgetKey())) {
                iterator.remove();
            }
        }
        // apply() writes to disk in the background, but later reads of prefs see the new list at
        // once.
        prefs.edit().putString("sylvacDevices", new Gson().toJson(devices)).apply();
    }

    private List<Contact> loadSavedDevices() {
        // A missing key, or JSON that Gson parses as null, gives an empty list that can still be
        // modified.
        String json = prefs.getString("sylvacDevices", null);
        List<Contact> devices = json == null ? null
                : new Gson().fromJson(json, new TypeToken<ArrayList<Contact>>() { }.getType());
        return devices == null ? new ArrayList<>() : devices;
    }

    /**
     * A tap on a field whose gauge is connected offers to disconnect it; any other tap opens the
     * field for editing (current task) or viewing.
     */
    @Override
    public void onWidgetClicked(int itemType, int position, String value, ArrayList<Widget> items) {
        // Taps are ignored when the form has not loaded or failed to load.
        if (widgetListManager == null) return;
        Widget widget = widgetListManager.getWidgetArrayList().get(position);
        // The disconnect offer needs all three: a connected gauge, a text field widget, and
        // verification done on that widget.
        if (deviceConnected && widget instanceof TextFieldWidget
                && ((TextFieldWidget) widget).isVerificationDone()) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.msg_disconnect_gauge)
                    .setPositiveButton(R.string.action_disconnect, new ConfirmClickListener(this, widget))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return;
        }
        // The manager is passed through ActionRegistry rather than the intent, and
        // onActivityResult reads it back from there.
        ActionRegistry.getInstance().setWidgetListManager(widgetListManager);
        Intent intent = new Intent(getActivity(), ActTraverseWidgets.class);
        intent.putExtra("com.axonator.extras.ITEM_TYPE", itemType);
        intent.putExtra("com.axonator.extras.POSITION", position);
        intent.putExtra("ACTION", isCurrentTask ? "ACTION_MODIFY" : "ACTION_DISPLAY");
        intent.putExtra("com.axonator.extras.FORM_NAME", toolbarTitle);
        intent.putExtra("com.axonator.extras.FORM_ID", form.getFieldId());
        intent.putExtra("com.axonator.extras.CURRENT_TASK_ID", taskId);
        intent.putExtra("com.axonator.extras.CURRENT_WORK_FLOW_INSTANCE_ID", workflowInstanceId);
        // The form record's saved id is sent as the current record id.
        intent.putExtra("com.axonator.extras.CURRENT_AFO_ID", task.getFormRecord().getSavedId());
        startActivityForResult(intent, REQUEST_TRAVERSE);
    }

    @Override
    public void onWidgetSelected(FormField field, int parentPosition, int childPosition) {
        // Only the parent row is scrolled to; childPosition is not used here.
        recyclerView.scrollToPosition(parentPosition);
    }

    @Override
    public void onWidgetChanged(Selection selection, FormField sourceField, int parentPosition, int childPosition) {
        // Only the changed row is redrawn; before loading there is no adapter to notify.
        if (formAdapter != null) {
            formAdapter.notifyItemChanged(parentPosition);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code is accepted, so a traversal that was backed out of still hands over the
        // registry's manager.
        if (requestCode == REQUEST_TRAVERSE && widgetListManager != null) {
            // The traversal screen edits the shared manager; take it over and redraw.
            widgetListManager = ActionRegistry.getInstance().getWidgetListManager();
            formAdapter.setFormData(widgetListManager);
            formAdapter.notifyDataSetChanged();
            if (data != null) {
                // The returned position is used only when it falls inside the widget list; -1 or a
                // position out of range leaves the scroll as it is.
                int pos = data.getIntExtra("com.axonator.extras.CURRENT_ITEM_POSITION", -1);
                if (pos >= 0 && pos < widgetListManager.getWidgetArrayList().size()) {
                    recyclerView.scrollToPosition(pos);
                }
            }
        }
    }
}
