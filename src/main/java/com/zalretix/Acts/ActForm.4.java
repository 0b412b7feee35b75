package com.zalretix.Acts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import action.ActionListener;
import app.ui2.FormAdapter;
import attachments.AttachmentUtils;
import base.BaseActivity;
import app.bluetooth.BluetoothService;
import app.bluetooth.PairingRequestReceiver;
import app.forms.FormCacheListener;
import app.permission2.PhotoCapturePrompt;
import app.db2.DataStore;
import ui.list.FormEventListener;
import app.imagepicker.ImagePickListener;
import json.JsonHelper;
import lists.ListUtils;
import app.mapper.FavoriteWithLocationMapper;
import app.model.AppSettings;
import app.model.Contact;
import app.model.FormField;
import app.model.FormRecord;
import app.model.FormSummary;
import app.permission4.SylvacLocationPrompt;
import app.request.TaskExecutor;
import app.request.ThreadedRequest;
import app.input.RouteItem;
import app.api3.ScriptEventHandler;
import form.FormSubmitter;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.WidgetFactory;
import app.util.WidgetJsonBuilder;
import app.form.ui.EditTextWidget2;
import app.form.ui.InlineEditTextHolder;
import app.form.ui.InlineTextWidgetHolder;
import app.form.ui.TextFieldHolder;
import app.form.ui.TextFieldViewHolder;
import app.form.ui.TextValueWidgetHolder;
import app.form.ui.WidgetViewHolder;
import app.form.ChildFormWidget;
import app.form.TextFieldWidget;
import widget.Widget;
import app.widget3.WidgetVisibilityListener;
import widgetevents.WorkflowStepRecorder;
import app.widget4.WeakWidgetLookup;
import app.widget4.WidgetUtils;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;
import com.zalretix.ble.BluetoothLeService;
import com.zalretix.digitalclipboard.R;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class ActForm extends BaseActivity implements
        PopupMenu.OnMenuItemClickListener,
        ActionListener, FormAdapter.SelectionListener,
        ImagePickListener,
        FormSubmitter,
        WidgetVisibilityListener,
        FormEventListener,
        ScriptEventHandler,
        WorkflowStepRecorder,
        FormCacheListener {
    private static final String logTag;
    FormField formData;
    private AppSettings displayMode;
    FormRecord assetFormObject;
    WidgetListManagerImp widgetListManager;
    JSONArray childRecordsJson;
    RecyclerView recyclerView;
    FormAdapter widgetAdapter;
    boolean isDraft;
    private String parentId;
    private RelativeLayout relativeLayout;
    private ProgressBar progressBar;
    private ImageButton helpArrowButton;
    private String action;
    private boolean hasPendingChildRecord;
    boolean formLoaded = false;
    private String guidAsParent = "";
    private String childIdentifier = "";
    private boolean inlineMode = false;
    private boolean autoReopen = false;

    /**
     * -1 means not yet counted. Example: the parent widget value is a JSON array of 3, so
     * childCount becomes 3, the title reads "4. <name>", and childCount ends at 4.
     */
    private int childCount = -1;

    private ArrayList<String> childRecordIds = new ArrayList<>();
    private HashMap<String, ArrayList<String>> childRecordsByParent = new HashMap<>();
    private ArrayList<Contact> pendingErrors = new ArrayList<>();
    /**
     * -1 means no sylvac or TeGamTemperature field was found, and pushSylvacValue then ignores
     * readings.
     */
    private int sylvacWidgetPosition = -1;
    boolean bleConnected = false;
    private boolean isPaused = false;
    private int focusedWidgetPosition;
    private boolean torqueConnected;

    SharedPreferences preferences;
    String sylvacDeviceName, sylvacDeviceAddress;
    private SylvacLocationPrompt bluetoothScanner;
    private PhotoCapturePrompt connectionChecker;
    private BluetoothService actionListener;
    HashMap<String, String> parameterMap;
    ArrayList<String> pendingAddresses;
    private final Handler mainHandler2;
    ProgressDialog progressDialog;

    private void registerPairingReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // The high priority makes this receiver among the first to get the ordered pairing
        // broadcast. Each call registers a new receiver instance.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // From Android 14 on, a runtime-registered receiver must declare whether it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(new PairingRequestReceiver(), filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(new PairingRequestReceiver(), filter);
        }
    }

    private void dismissProgressDialog() {
        try {
            // dismiss() throws if the dialog's window is already gone, for example after the
            // activity is destroyed, so the call is wrapped.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeDraftDevice() {
        try {
            // Removal mirrors saveDraftDevice. Both must use the "savedDraftDevices" key that
            // loadSavedDraftDevices reads.
            ArrayList<String> recordsForParent = childRecordsByParent.get(assetFormObject.getParentId());
            if (null != recordsForParent) {
                recordsForParent.remove(assetFormObject.getUniqueId());
                childRecordsByParent.put(assetFormObject.getParentId(), recordsForParent);
            }
            JsonHelper jsonHelper = new JsonHelper();
            String saveData = jsonHelper.toJson(childRecordsByParent);
            preferences.edit().putString("savedDraftDevices", saveData).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pushSylvacValue(String sylvacValue) {
        try {
            if (sylvacValue == null || sylvacWidgetPosition <= -1) {
                return;
            }
            // A position past the end of the list throws here; the outer catch absorbs it.
            Widget sylvacWidget = widgetListManager.getWidgetArrayList().get(sylvacWidgetPosition);
            if (sylvacWidget instanceof TextFieldWidget) {
                ((TextFieldWidget) sylvacWidget).setVerificationDone(bleConnected);
            }
            try {
                // This returns null when the row is not laid out. In that case only the
                // verification flag on the widget changes and the reading is not written anywhere.
                WidgetViewHolder viewHolder = (WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(sylvacWidgetPosition);
                if (viewHolder != null && viewHolder instanceof InlineTextWidgetHolder) {
                    InlineTextWidgetHolder holder = (InlineTextWidgetHolder) viewHolder;
                    holder.setValue(BluetoothLeService.formatReading(sylvacValue, sylvacWidget));
                    holder.dismissKeyboard();
                }
                if (viewHolder != null && viewHolder instanceof TextFieldViewHolder) {
                    TextFieldViewHolder holder = (TextFieldViewHolder) viewHolder;
                    holder.setValue(BluetoothLeService.formatReading(sylvacValue, sylvacWidget));
                    holder.dismissKeyboard();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void removeSylvacDevice(String sylvacAddress) {
        Log.d(logTag, "onFocusObtained has before removeSylvacDevice " + pendingErrors.toString());
        // Every entry matching the address is removed. The remaining list is always written back,
        // even when nothing matched.
        List<Contact> removeList = ListUtils.filter(pendingErrors, input -> matchesDeviceAddress(sylvacAddress, input));
        if (!removeList.isEmpty()) {
            pendingErrors.removeAll(removeList);
        }
        JsonHelper jsonHelper = new JsonHelper();
        String saveData = jsonHelper.toJson(pendingErrors);
        Log.d(logTag, "onFocusObtained has after removeSylvacDevice " + saveData);
        preferences.edit().putString("sylvacDevices", saveData).apply();
    }

    private void showWrenchDetails() {
        androidx.appcompat.app.AlertDialog.Builder aw = new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogTheme);
        aw.setTitle("Wrench Details");

        aw.setPositiveButton("Ok", null);

        // Entries are separated by a blank line. An empty list gives an empty message.
        aw.setMessage(String.join("\n\n", pendingAddresses));
        aw.show();
    }

    /**
     * The old service is stopped first because initTorqueConnection overwrites the only reference
     * to it.
     */
    private void restartTorqueConnection() {
        if (actionListener != null) {
            actionListener.stop();
        }
        initTorqueConnection();
    }

    private void pushTorqueValue(String pushValue) {
        try {
            // focusedWidgetPosition starts at 0, not -1, so this guard only blocks positions that
            // were explicitly set negative.
            if (pushValue == null || focusedWidgetPosition <= -1) {
                return;
            }
            Widget pushWidget = widgetListManager.getWidgetArrayList().get(focusedWidgetPosition);
            if (pushWidget instanceof TextFieldWidget) {
                ((TextFieldWidget) pushWidget).setVerificationDone(torqueConnected);
            }
            try {
                WidgetViewHolder viewHolder = (WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(focusedWidgetPosition);
                if (viewHolder != null && viewHolder instanceof EditTextWidget2) {
                    EditTextWidget2 holder = (EditTextWidget2) viewHolder;
                    // The raw reading is formatted for this widget before it is shown.
                    pushValue = BluetoothLeService.formatReading(pushValue, pushWidget);
                    holder.setValue(pushValue);
                    holder.refocusWithDelay();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void submitForm() {
        if (assetFormObject == null) {
            assetFormObject = buildRecordFromWidgets();
        }
        try {
            // The submit stops if any attachment path found in the fields JSON is missing on disk.
            // If the fields JSON is malformed, the check is skipped and the submit goes on.
            boolean isExisting = AttachmentUtils.allFilesExist(AttachmentUtils.collectAttachmentPaths(new JSONArray(assetFormObject.getFieldsJson())), this);
            if (!isExisting) {
                showFormErrorDialog();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if ("com.axonator.ACTION_ADD_CHILD_RECORD".equals(action)) {

            if (assetFormObject == null)
                assetFormObject = new FormRecord();
            // Focus is cleared from the selected row before submitWidgets and saveDraft read the
            // widget list.
            commitCurrentWidget();
            // The widget list is built on a background thread by loadWidgetsAsync, so widget
            // values are collected and saved only after formLoaded is set.
            if (formLoaded) {
                WidgetUtils.submitWidgets(formData, widgetListManager.getWidgetArrayList());
                saveDraft();
            }
            // The record is leaving draft state, so its id is dropped from the saved draft map
            // before the submit request.
            removeDraftDevice();
            widgetListManager.requestSubmit(this, "com.axonator.args.SUBMIT_TASK");
            return;
        }

        if (!displayMode.isAskConfirmation()) {
            submitRecord();
            return;
        }

        submitRecord();
    }


    private void startMastering() {
        // "$WP" is sent first. After 500 ms either "$WG,1" is sent, when the focused text field's
        // rotation is "CCW", or "$WG". A non-text widget, a null rotation or a bad position all
        // fall through to "$WG".
        actionListener.sendCommandOrToast(this, "$WP");
        showProgress("Please place the wrench motionless on a solid surface \n \n Mastering in progress...");

        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // focusedWidgetPosition is read when the runnable runs, 500 ms after the call,
                    // not when mastering started.
                    Widget formWidget = widgetListManager.getWidgetArrayList().get(focusedWidgetPosition);
                    if (formWidget instanceof TextFieldWidget) {
                        String rotation = ((TextFieldWidget) formWidget).getRotation();
                        boolean isRotationCCW = rotation.equals("CCW");
                        if (isRotationCCW) {
                            actionListener.sendCommandOrToast(ActForm.this, "$WG,1");
                            return;
                        }
                    }

                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                actionListener.sendCommandOrToast(ActForm.this, "$WG");
            }
        }, 500);
    }

    private void saveDraft() {

        // localCopy is the same object as assetFormObject, not a copy, so every setter below also
        // changes assetFormObject. It must be non-null here.
        FormRecord localCopy = assetFormObject;
        fillFormSettings(localCopy);

        // Drafts embed guidAsParent in the widget JSON, while buildRecordFromWidgets passes an
        // empty string.
        String fields = WidgetJsonBuilder.toWidgetJson(widgetListManager.getWidgetArrayList(), guidAsParent).toString();
        localCopy.setFieldsJson(fields);
        localCopy.setParentId(parentId);
        localCopy.setSaveState("DRAFT");
        // A non-draft record saves its whole tree. A draft saves only itself.
        if (!isDraft) {
            localCopy.saveTree(this);
            assetFormObject = localCopy;
        } else {
            localCopy.saveSelf(this);
        }
    }

    private void updateFormMode() {
        // Rows are sortable only in inline mode, and modify mode follows hasPendingChildRecord.
        inlineMode = isInlineActive();
        widgetAdapter.setSortable(inlineMode);
        widgetAdapter.setModifyMode(hasPendingChildRecord);
        widgetAdapter.refresh();
    }

    private void saveSylvacDevice(String address) {
        Log.d(logTag, "onFocusObtained has before saveSylvacDevice " + pendingErrors.toString());
        try {
            // Nothing is saved unless the BLE link is up.
            if (bleConnected) {
                preferences.edit().putString("sylvacDeviceName", sylvacDeviceName).putString("sylvacDeviceAddress", sylvacDeviceAddress).apply();
                String macAid = sylvacDeviceAddress;
                String nameAid = sylvacDeviceName;
                // Entries that match this address are dropped and one fresh entry is added, so
                // each matching address keeps a single entry. Contact is reused as a record: last
                // name holds the device address, first name the device name, and email the address
                // argument.
                List<Contact> errList = ListUtils.filter(pendingErrors, input -> matchesDeviceIdentifier(address, input));
                if (errList.isEmpty()) {
                    Contact errorDevice = new Contact();
                    errorDevice.setLastName(macAid);
                    errorDevice.setFirstName(nameAid);
                    errorDevice.setEmail(address);
                    pendingErrors.add(errorDevice);
                } else {
                    pendingErrors.removeAll(errList);
                    Contact errorDevice = new Contact();
                    errorDevice.setLastName(macAid);
                    errorDevice.setFirstName(nameAid);
                    errorDevice.setEmail(address);
                    pendingErrors.add(errorDevice);
                }
                JsonHelper jsonHelper = new JsonHelper();
                String saveData = jsonHelper.toJson(pendingErrors);
                Log.d(logTag, "onFocusObtained has after saveSylvacDevice " + saveData);
                // This uses the same "sylvacDevices" key that removeSylvacDevice rewrites, and the
                // whole list is stored each time.
                preferences.edit().putString("sylvacDevices", saveData).apply();
            }
        } catch (Exception e) {

        }
    }

    private void expandHelpPanel() {
        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
        relativeLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        relativeLayout.setLayoutParams(relativeLayoutParams);
        helpArrowButton.setImageResource(R.drawable.ic_arrow_up_form_help);
    }


    private void saveTorqueDeviceAddress() {
        JsonHelper jsonHelper = new JsonHelper();
        String saveData = jsonHelper.toJson(parameterMap);
        preferences.edit().putString("torqueDeviceAddress", saveData).apply();
    }

    private void loadWidgetsAsync() {
        ThreadedRequest<WidgetListManagerImp, WidgetFactory.WidgetBuildException> threadedRequest = new ThreadedRequest<WidgetListManagerImp, WidgetFactory.WidgetBuildException>(widgetCallback) {
            @Override
            protected WidgetListManagerImp doWork() {
                // assetFormObject must be non-null when this runs on the worker thread. Draft mode
                // passes false for the last flag.
                return WidgetFactory.buildWidgetListManager(childRecordsJson, formData.getFieldId(), assetFormObject.getUniqueId(), !isDraft, null);
            }
        };
        TaskExecutor.getInstance().submit(threadedRequest);
        // The list stays hidden behind the spinner until widgetCallback receives the result.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    private void saveDraftDevice() {
        try {
            // A unique id is added at most once per parent, and the whole map is persisted under
            // "savedDraftDevices".
            ArrayList<String> recordsForParent = childRecordsByParent.get(assetFormObject.getParentId());
            if (null == recordsForParent) {
                recordsForParent = new ArrayList<>();
            }
            if (!recordsForParent.contains(assetFormObject.getUniqueId())) {
                recordsForParent.add(assetFormObject.getUniqueId());
                childRecordsByParent.put(assetFormObject.getParentId(), recordsForParent);
            }
            JsonHelper jsonHelper = new JsonHelper();
            String saveData = jsonHelper.toJson(childRecordsByParent);
            preferences.edit().putString("savedDraftDevices", saveData).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getParentWidgetCount() {
        try {
            // This returns 0 when the parent value is missing or is not a JSON array.
            String val = widgetListManager.getParentWidgetValue(childIdentifier);
            return new JSONArray(val).length();
        } catch (Exception e) {
            return 0;
        }
    }

    private void commitCurrentWidget() {
        if (null != widgetAdapter) {
            int filledPosition = widgetAdapter.getSelectedPosition();
            // The selected position may be -1 or outside the current list, so it is range-checked
            // before the lookup.
            if (filledPosition >= 0 && filledPosition < widgetListManager.getWidgetArrayList().size()) {
                WidgetViewHolder widgetViewHolder = (WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(filledPosition);
                // A null holder means the row is not laid out, and then nothing happens. The first
                // matching instanceof wins, so a subclass listed after its parent type never
                // reaches its own branch.
                if (widgetViewHolder == null) ;
                else if (widgetViewHolder instanceof TextFieldHolder) {
                    ((TextFieldHolder) widgetViewHolder).clearInputFocus();
                } else if (widgetViewHolder instanceof TextValueWidgetHolder) {
                    ((TextValueWidgetHolder) widgetViewHolder).clearTextFocus();
                } else if (widgetViewHolder instanceof InlineEditTextHolder) {
                    ((InlineEditTextHolder) widgetViewHolder).clearEditFocus();
                } else if (widgetViewHolder instanceof InlineTextWidgetHolder) {
                    ((InlineTextWidgetHolder) widgetViewHolder).releaseFocus();
                } else if (widgetViewHolder instanceof EditTextWidget2) {
                    ((EditTextWidget2) widgetViewHolder).unfocus();
                } else if (widgetViewHolder instanceof TextFieldViewHolder) {
                    ((TextFieldViewHolder) widgetViewHolder).clearEditFocus();
                }
            }
        }
    }

    private FormSummary loadRecordFromDb() {
        DataStore store = new DataStore(Axonator.getContext());
        store.useHelper();
        FormSummary metaInfo = store.findForm(formData.getFormAppId());
        store.reset();
        return metaInfo;
    }

    private void updateChildRecordIds() {
        // Child widgets are relinked only for drafts that already have a record.
        if (!isDraft || assetFormObject == null) {
            return;

        }
        for (Widget w : widgetListManager.getWidgetArrayList()) {
            // The cast requires every child-record and characteristic widget to be a
            // ChildFormWidget; any other type throws ClassCastException.
            if ("childrecords-widget".equals(w.getType2()) || AppUtils.isCharacteristicWidgetType(w.getType2())) {
                ((ChildFormWidget) w).setTitle2(assetFormObject.getUniqueId());
            }
        }

    }

    private void updateChildCount() {
        try {
            if (childCount < 0)
                childCount = getParentWidgetCount();
            // Because getParentWidgetCount never returns below 0, the numbered title is used
            // whenever autoReopen is set. childCount still increments on every call.
            if (childCount > -1 && autoReopen)
                getTitleBar().setTitle(childCount > -1 ? String.valueOf(childCount + 1) + ". " + formData.getFieldName() : formData.getFieldName());
            childCount++;
        } catch (Exception e) {

        }

    }

    private void fetchWrenchDetails() {

        // Cleared so the dialog shows only details gathered by this query.
        pendingAddresses.clear();

        showProgress("Fetching the details...");
        // The sequence is "$WP", then "?B1" after 200 ms, then "$WS" after 10 s, and at that point
        // pendingAddresses is shown as it stands.
        actionListener.sendCommandOrToast(this, "$WP");

        Handler mDispatchQueryMachineStatusRunnableHandler = new android.os.Handler();
        mDispatchQueryMachineStatusRunnableHandler.postDelayed(new Runnable() {
            public void run() {
                actionListener.sendCommandOrToast(ActForm.this, "?B1");
            }
        }, 200);
        mDispatchQueryMachineStatusRunnableHandler.postDelayed(new Runnable() {
            public void run() {
                actionListener.sendCommandOrToast(ActForm.this, "$WS");
                dismissProgressDialog();
                showWrenchDetails();
            }
        }, 1000 * 10);
    }

    private void configureWrench() {
        AppLog.log("Torque", "CrashInfo: SetConfig");
        showProgress("Configure the details...");
        // The cast requires the focused widget to be a TextFieldWidget. The progress dialog is
        // shown even when no widget is focused.
        if (focusedWidgetPosition > -1) {
            actionListener.sendCommandOrToast(this, "$WP");
            sendProgramCommands((TextFieldWidget) widgetListManager.getWidgetArrayList().get(focusedWidgetPosition));
        }
    }

    private void initTorqueConnection() {
        actionListener = new BluetoothService(this, mainHandler2);
        if (actionListener.getState() == 0) {
            actionListener.start2();
        }
    }

    private void showSaveDraftDialog() {
        View pos = AppUtils.createDialog(this, "Save as Draft?", "Do you want to Save or Discard this workflow draft?", "Save Draft", "Discard Draft", "Cancel", true, this::onExitAddChildConfirmed, this::onFirstDialogChoice, this::onDialogDismissed).getButton(DialogInterface.BUTTON_POSITIVE);
        if (null != pos) {
            // The #AARRGGBB value is black at alpha 0x11, about 7% opacity, used as a faint
            // highlight behind the positive button.
            pos.setBackgroundColor(Color.parseColor("#11000000"));
            pos.setPadding(10, 0, 10, 0);
        }
    }

    private Intent buildResultIntent() {
        // null is returned when the action matches none of the three.
        Intent data = null;
        if ("com.axonator.ACTION_ADD_REFERENCE_RECORD".equals(action)) {
            refreshRecord(assetFormObject);
            RouteItem asset = new FavoriteWithLocationMapper().toFavorite(assetFormObject);
            asset.setExpanded("DRAFT".equals(assetFormObject.getSaveState()));
            // The asset is marked selected unless its path is blank or contains "media/app_data".
            if (!(AppUtils2.isBlank(asset.getPath()) || asset.getPath().contains("media/app_data")))
                asset.setSelected(true);
            data = new Intent();
            data.putExtra("com.axonator.DATA_REFERENCE_RECORD_VIEW_MODEL", asset);
        } else if ("com.axonator.ACTION_ADD_ASSET_RECORD".equals(action)) {
            data = new Intent();
            FormRecord result = new FormRecord();
            result.setSavedId(assetFormObject.getSavedId());
            result.setUniqueId(assetFormObject.getUniqueId());
            data.putExtra("com.axonator.DATA_ASSET_RECORD_VIEW_MODEL", result);
        } else if ("com.axonator.ACTION_ADD_CHILD_RECORD".equals(action)) {
            data = new Intent();
            // Each call appends the id, even if it is already in the list, and the whole list is
            // returned.
            childRecordIds.add(assetFormObject.getUniqueId());
            data.putExtra("com.axonator.DATA_CHILD_RECORD_FORM_OBJECT", assetFormObject.getUniqueId());
            data.putStringArrayListExtra("com.axonator.DATA_CHILD_RECORD_FORM_OBJECTS", childRecordIds);
            data.putExtra("DRAFT", isDraft);
            // Both positions are echoed back unchanged, defaulting to -1.
            int widgetPosition = getIntent().getIntExtra("com.axonator.EXTRA_CHILD_WIDGET_POSITION", -1);
            int itemPosition = getIntent().getIntExtra("com.axonator.EXTRA_CHILD_ITEM_POSITION", -1);
            data.putExtra("com.axonator.EXTRA_CHILD_ITEM_POSITION", itemPosition);
            data.putExtra("com.axonator.EXTRA_CHILD_WIDGET_POSITION", widgetPosition);
        }
        return data;
    }

    private void showFormErrorDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle("Oops! Something went wrong")
                .setMessage("Some of the files captured by widget are missing(deleted externally). Please refill the form and try again")
                .show();
    }

    private void loadTorqueDeviceAddress() {
        String savedData = preferences.getString("torqueDeviceAddress", null);
        if (savedData != null) {
            // Without saved data, parameterMap is left unchanged.
            parameterMap = new JsonHelper().fromJson(savedData, new TypeToken<HashMap<String, String>>() {
            }.getType());
        }
    }

    private FormRecord buildRecordFromWidgets() {

        ArrayList<Widget> widgetArrayList = widgetListManager != null ? widgetListManager.getWidgetArrayList() : null;
        HashMap<String, Widget> widgetMap = widgetListManager != null ? widgetListManager.getWidgetIdentifierMap() : null;

        WidgetUtils.WidgetSummary summary = WidgetUtils.buildSummary(new WeakWidgetLookup(widgetMap), formData);

        FormRecord record = new FormRecord();
        record.setFormType(summary.leftValue);
        record.setFormStatus(summary.rightValue);
        record.setFormId(formData.getFieldId());
        record.setLatitude(summary.latitude);
        record.setLongitude(summary.longitude);
        record.setPicture(summary.imageUrl);
        record.setFormCode(summary.selectedImage);
        record.setFormOrigin(summary.selectedImageName);
        String fields = WidgetJsonBuilder.toWidgetJson(widgetArrayList, "").toString();
        record.setFieldsJson(fields);
        return record;

    }

    private void loadSavedDraftDevices() {
        try {
            String savedData = preferences.getString("savedDraftDevices", null);
            if (savedData != null) {
                // A stored map replaces the in-memory one entirely; without stored data the empty
                // map stays.
                childRecordsByParent = new JsonHelper().fromJson(savedData, new TypeToken<HashMap<String, ArrayList<String>>>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void showProgress(String message) {
        try {
            // Only one progress dialog is referenced at a time, so the previous one is closed
            // before the field is replaced.
            dismissProgressDialog(); // Dismiss any previously created dialog
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            // The dialog is not cancelable, so only code paths that call dismissProgressDialog
            // close it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initSylvacScanner() {
        bluetoothScanner = new SylvacLocationPrompt(this, recyclerView, 116);
        // Find the first text field widget with a "sylvac" or "TeGamTemperature" sub type
        ArrayList<Widget> widgetArrayList = widgetListManager.getWidgetArrayList();
        for (int pos = 0; pos < widgetArrayList.size(); pos++) {
            Widget widget = widgetArrayList.get(pos);
            if (widget instanceof TextFieldWidget) {
                // The case-insensitive comparisons already cover the exact ones. A null subtype
                // throws here, and only the first matching widget is used.
                if (widget.getSubType().equals("sylvac") || widget.getSubType().toLowerCase(Locale.ROOT).equals("sylvac".toLowerCase(Locale.ROOT)) || widget.getSubType().equals("TeGamTemperature") || widget.getSubType().toLowerCase(Locale.ROOT).equals("TeGamTemperature".toLowerCase(Locale.ROOT))) {
                    // Widget found
                    sylvacWidgetPosition = pos;
                    break;
                }
            }
        }

        if (bluetoothScanner != null && sylvacWidgetPosition > -1) {
            registerPairingReceiver();
            // Binding happens only when the scanner cannot prompt. A matching widget at position 0
            // never triggers it.
            if (!bluetoothScanner.canPrompt() && sylvacWidgetPosition > 0) {
                isPaused = true;
                bindBleService();
            }
        }
    }

    private void showSaveChangesDialog() {
        View pos = AppUtils.createDialog(this, "Save Changes?", "Do you want to Save Changes in draft mode?", "Save Changes", "Discard Changes", "Cancel", true, this::onExitConfirmed, this::onSecondDialogChoice, this::onCancelDismissed).getButton(DialogInterface.BUTTON_POSITIVE);
        if (null != pos) {
            pos.setBackgroundColor(Color.parseColor("#11000000"));
            pos.setPadding(10, 0, 10, 0);
        }
    }
}
