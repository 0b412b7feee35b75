package com.zalretix.Acts;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;
import com.zalretix.ble.BluetoothLeService;
import com.zalretix.digitalclipboard.R;

import action.ActionListener;
import app.ui2.FormAdapter;
import app.analytics.AnalyticsTracker;
import base.BaseActivity;
import app.bluetooth.BluetoothService;
import app.forms.CacheProvider;
import app.forms.FormCacheListener;
import app.db2.DataStore;
import app.model.FormField;
import app.model.FormRecord;
import app.model.GridCell;
import ui.list.FormEventListener;
import form.FormSubmitter;
import app.imagepicker.ImagePickListener;
import app.imagepicker.PickerConfig;
import app.input.Selection;
import listener.WidgetActionListener;
import livetracking.LocationJson;
import app.form.AnnotatedPhoto;
import app.form.ChildFormWidget;
import app.form.Coordinates;
import app.form.GpsWidget;
import app.form.TextFieldWidget;
import model.Widget;
import app.permission2.PhotoCapturePrompt;
import app.prefs.AppPrefs;
import app.prefs.LocationPrefs;
import app.permission4.LocationSubmitFormPrompt;
import app.permission4.SylvacLocationPrompt;
import app.api3.ScriptEventHandler;
import app.sync.DataSyncHelper;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.DialogUtils;
import app.util.DraftStore;
import app.util.ReferenceManager;
import app.validation.ElementInfo;
import app.widget3.WidgetServiceException;
import app.widget3.WidgetValidationListener;
import app.widget3.WidgetVisibilityListener;
import app.widget4.WidgetUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class ActForm extends BaseActivity implements PopupMenu.OnMenuItemClickListener, ActionListener, FormAdapter.SelectionListener, ImagePickListener, FormSubmitter, WidgetVisibilityListener, FormEventListener, ScriptEventHandler, WidgetValidationListener, FormCacheListener {

    RecyclerView recyclerView;
    WidgetListManagerImp widgetListManager;
    FormAdapter widgetAdapter;
    FormRecord assetFormObject;
    private String parentId;
    boolean isDraft;
    FormField formData;
    private String guidAsParent = "";
    private boolean showValidations;
    private boolean inlineMode = false;
    private boolean hasPendingChildRecord;
    private LocationSubmitFormPrompt deviceManager;
    private SylvacLocationPrompt bluetoothScanner;
    private PhotoCapturePrompt connectionChecker;

    private RelativeLayout rootLayout;
    private ProgressBar progressBar;
    private String action;
    private String lastKey;
    private boolean autoMode = false;
    private int sylvacWidgetPosition = -1;


    HashMap<String, String> parameterMap;


    boolean bleConnected = false;
    boolean connectBusy = false;

    BluetoothLeService bluetoothService;
    private long connectStartTime;

    boolean formLoaded = false;
    boolean isAdapterSet = true;
    WidgetActionListener formSettings;

    String sylvacDeviceName;
    String sylvacDeviceAddress;

    private final ServiceConnection serviceConnection;
    private int focusedWidgetPosition;
    private boolean torqueConnected;
    private BluetoothService actionListener;


    @Override
    public void onWidgetClicked(
            final int groupPosition,
            final int position,
            final String action,
            ArrayList<Widget> allItems

    ) {

        final Widget widget = widgetListManager.getWidgetArrayList().get(position);
        if ("groupheader-widget".equals(widget.getType2())) {
            return;
        }
        if ("button-widget".equals(widget.getType2())) {
            if ("submit".equals(widget.getSubType())) {

                // Ordering matters: the devices are released and the pending input is committed
                // before validation, so the value being typed is checked too.
                sendWakeCommand();

                disconnectSylvac();

                commitCurrentWidget();

                showValidations = true;
                ElementInfo elementInfo = WidgetUtils.findFirstIncomplete(widgetListManager.getWidgetArrayList());
                // Any kind other than 1 stops the submit. Live updates are turned on and the list
                // scrolls to the first incomplete element.
                if (elementInfo.kind != 1) {
                    int targetElementIndex = elementInfo.index;
                    showValidations = true;
                    widgetAdapter.setLiveUpdates(true);
                    widgetAdapter.refresh();
                    recyclerView.smoothScrollToPosition(targetElementIndex);
                    return;
                }


                // The record is built or refreshed from the widgets so the submit carries the
                // values just validated.
                if (assetFormObject == null) {
                    assetFormObject = buildRecordFromWidgets();
                } else {
                    refreshRecord(assetFormObject);

                }
                if (hasSubmitWidget()) {

                    // A false answer from the confirmation cancels the submit.
                    if (!confirmForceSubmit(assetFormObject)) return;
                }

                widgetListManager.requestSubmit(this, "com.axonator.args.SUBMIT_TASK");
            }
        } else if ("capturegpslocation-widget".equals(widget.getType2()) && ((GpsWidget) widget).getCaptureMode().equals(GpsWidget.CaptureMode.ON_TAP)) {

            sendWakeCommand();
            disconnectSylvac();

            // ON_TAP capture uses the last coordinates stored in preferences, not a new location
            // fix.
            LocationPrefs preferences = new LocationPrefs(this);

            double latitude = preferences.getLatitude();
            double longitude = preferences.getLongitude();

            Coordinates coordinates = new Coordinates();
            coordinates.setLatitude(latitude);
            coordinates.setLongitude(longitude);

            String coordinatearray = LocationJson.buildLocationArray(latitude, longitude).toString();

            // The same location JSON goes to the form cache and to the widget value, keyed by form
            // and identifier.
            CacheProvider.getFormObjectCache().put(widget.getForm(), widget.getIdentifier(), coordinatearray);

            widget.setValue(LocationJson.buildLocationArray(latitude, longitude).toString());
            // Running the selection path recomputes dependents and saves the draft with the new
            // location.
            onItemSelected(position);
            widgetAdapter.notifyItemChanged(position);
        } else {
            commitCurrentWidget();
            String actionMode = getActionMode();
            // A draft requires assetFormObject to be set; a new form uses record id 0.
            final long recordId = isDraft ? assetFormObject.getSavedId() : 0L;


            AnalyticsTracker.getInstance().trackWidgetClicked(widgetListManager.getWidgetArrayList().get(position));

            if ("textbox-widget".equals(widget.getType2())) {
                // The subtype match ignores case, and a textbox widget must have a non-null
                // subtype.
                if (widget.getSubType().equals("OCR") || widget.getSubType().toLowerCase(Locale.ROOT).equals("OCR".toLowerCase(Locale.ROOT))) {
                    // Failures while hiding the keyboard or talking to devices are ignored so the
                    // OCR screen still opens.
                    try {
                        AppUtils.hideKeyboard(this, recyclerView);
                        sendWakeCommand();
                        disconnectSylvac();
                    } catch (Exception e) {
                    }
                    ReferenceManager.getInstance().startOcr(this, position);
                    AnalyticsTracker.getInstance().trackWidgetOpened(widgetListManager.getWidgetArrayList().get(position));
                    return;

                }
            }
            if ("textbox-widget".equals(widget.getType2())) {

                if (widget.getSubType().equals("sylvac") || widget.getSubType().toLowerCase(Locale.ROOT).equals("sylvac".toLowerCase(Locale.ROOT))) {

                    try {
                        AppUtils.hideKeyboard(this, recyclerView);
                        sendWakeCommand();
                    } catch (Exception e) {
                    }

                    // A connected device with a finished verification turns the tap into a
                    // disconnect prompt instead of a focus change.
                    if (bleConnected && ((TextFieldWidget) widget).isVerificationDone()) {

                        final AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                        alert.setIcon(R.drawable.ic_warning_yellow_24dp);
                        alert.setPositiveButton("Disconnect", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeSylvacDevice(widget.getGuid());
                                if (bluetoothService != null) {
                                    bluetoothService.disconnect();
                                    sylvacDeviceName = null;
                                    sylvacDeviceAddress = null;
                                    bleConnected = false;
                                }
                                // This runs on any confirmed disconnect, even when no service is
                                // bound.
                                connectBusy = true;
                            }
                        }).setNegativeButton("Cancel", null);
                        alert.setTitle("Disconnect");
                        alert.setMessage("are you sure to disconnect the Sylvac device?");

                        alert.show();
                    } else {
                        onWidgetFocusObtained(position, connectBusy);
                    }
                    AnalyticsTracker.getInstance().trackWidgetOpened(widgetListManager.getWidgetArrayList().get(position));
                    return;
                }
            }
            if ("textbox-widget".equals(widget.getType2())) {

                if (widget.getSubType().equals("TeGamTemperature") || widget.getSubType().toLowerCase(Locale.ROOT).equals("TeGamTemperature".toLowerCase(Locale.ROOT))) {

                    try {
                        AppUtils.hideKeyboard(this, recyclerView);
                        sendWakeCommand();
                    } catch (Exception e) {
                    }

                    if (!AppUtils.isEmptyString(action) && action.equals("temp")) {
                        if (bleConnected && bluetoothService != null) {
                            long value;
                            // Waits until the device has been connected for at least 1500 ms and
                            // its services are ready. Connected 400 ms ago gives a delay of 1500 -
                            // 400 = 1100 ms; already past both conditions gives 10 ms. If services
                            // are still not ready after 1500 ms the delay is zero or negative, and
                            // the Handler runs the dialog at once.
                            if (bluetoothService.servicesReady && System.currentTimeMillis() - connectStartTime >= 1500L) {
                                value = 10L;
                            } else {
                                value = 1500L - (System.currentTimeMillis() - connectStartTime);
                                showProgress("Getting temparature...");
                            }

                            new Handler().postDelayed(() -> showConnectionIssueDialog(widget), value);
                        }
                        // The "temp" action always returns here, even with no device connected, so
                        // it never falls through to focusing the widget.
                        return;
                    }
                    if (bleConnected && ((TextFieldWidget) widget).isVerificationDone()) {

                        final AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                        alert.setIcon(R.drawable.ic_warning_yellow_24dp);
                        alert.setPositiveButton("Disconnect", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeSylvacDevice(widget.getGuid());
                                if (bluetoothService != null) {
                                    bluetoothService.disconnect();
                                    sylvacDeviceName = null;
                                    sylvacDeviceAddress = null;
                                    bleConnected = false;
                                }
                                connectBusy = true;
                            }
                        }).setNegativeButton("Cancel", null);
                        alert.setTitle("Disconnect");
                        alert.setMessage("are you sure to disconnect the Temparature device?");

                        alert.show();
                    } else {
                        // Unlike the Sylvac branch, focus is always requested with true here.
                        onWidgetFocusObtained(position, true);
                    }
                    AnalyticsTracker.getInstance().trackWidgetOpened(widgetListManager.getWidgetArrayList().get(position));
                    return;
                }
            }

            if ("textbox-widget".equals(widget.getType2())) {

                if (widget.getSubType().equals("DMTorque") || widget.getSubType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT))) {
                    try {
                        AppUtils.hideKeyboard(this, recyclerView);
                        disconnectSylvac();
                    } catch (Exception e) {
                    }

                    if (!AppUtils.isEmptyString(action) && action.equals("master")) {

                        final AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                        alert.setPositiveButton("Start mastering", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startMastering();
                            }
                        }).setNegativeButton("Cancel", null);
                        alert.setTitle("Master wrench");
                        alert.setMessage("Please place the wrench motionless on a solid surface during mastering the wrench");
                        alert.show();
                        return;
                    }
                    if (!AppUtils.isEmptyString(action) && action.equals("details")) {

                        fetchWrenchDetails();

                        return;
                    }
                    if (!AppUtils.isEmptyString(action) && action.equals("connect")) {
                        // Without Bluetooth permissions the prompt is shown and the tap ends, so
                        // the user must tap again after granting them.
                        if (bluetoothScanner != null && !bluetoothScanner.hasPermissions()) {
                            bluetoothScanner.requestPermissions();
                            return;
                        }
                        // The wrench size string is the value passed as the device address. It is
                        // also the key into parameterMap.
                        String deviceAddress = widgetListManager.getWidgetArrayList().get(position) instanceof TextFieldWidget ? (((TextFieldWidget) widgetListManager.getWidgetArrayList().get(position)).getWrenchSize()) : "";
                        sendWakeCommand();
                        ReferenceManager.getInstance().startConnection(this, position, deviceAddress);
                        return;
                    }
                    if (((TextFieldWidget) widget).isVerificationDone()) {

                        final AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
                        alert.setIcon(R.drawable.ic_warning_yellow_24dp);
                        alert.setPositiveButton("Disconnect", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActForm.this.sendWakeCommand();
                                // Removing the wrench size entry and saving makes the next tap on
                                // this widget take the new-connection path.
                                parameterMap.remove(((TextFieldWidget) widget).getWrenchSize());
                                saveTorqueDeviceAddress();
                            }
                        }).setNegativeButton("Cancel", null);
                        alert.setTitle("Disconnect");
                        alert.setMessage("are you sure to disconnect the Torque Wrench?");

                        alert.show();
                    } else {


                        if (bluetoothScanner != null && !bluetoothScanner.hasPermissions()) {
                            bluetoothScanner.requestPermissions();
                            return;
                        }
                        String deviceAddress = widgetListManager.getWidgetArrayList().get(position) instanceof TextFieldWidget ? (((TextFieldWidget) widgetListManager.getWidgetArrayList().get(position)).getWrenchSize()) : "";
                        // The focused widget is read before the position check, so
                        // focusedWidgetPosition must be a valid index holding a TextFieldWidget.
                        Widget focusWidget = widgetListManager.getWidgetArrayList().get(focusedWidgetPosition);
                        try {
                            if (focusedWidgetPosition != position) {
                                // The same wrench is already known, was the last key used, and is
                                // still connected. Verification moves from the old focused widget
                                // to this one and the wrench is reconfigured without reconnecting.
                                if (parameterMap.containsKey(((TextFieldWidget) widget).getWrenchSize()) && lastKey != null && lastKey.contains(((TextFieldWidget) widget).getWrenchSize()) && torqueConnected) {

                                    ((TextFieldWidget) focusWidget).setVerificationDone(false);
                                    ((TextFieldWidget) widget).setVerificationDone(torqueConnected);
                                    // Notifying the adapter during a layout pass is skipped.
                                    // focusedWidgetPosition is only moved when the notify runs, so
                                    // during layout focus stays on the previous widget.
                                    if (!recyclerView.isComputingLayout()) {
                                        widgetAdapter.notifyItemChanged(focusedWidgetPosition);
                                        focusedWidgetPosition = position;
                                        widgetAdapter.notifyItemChanged(focusedWidgetPosition);
                                    }

                                    configureWrench();
                                    return;

                                }
                                // A stored address for this wrench size reconnects to it directly
                                // instead of starting a new connection screen.
                                if (parameterMap.containsKey(((TextFieldWidget) widget).getWrenchSize())) {
                                    ((TextFieldWidget) focusWidget).setVerificationDone(false);
                                    if (!recyclerView.isComputingLayout()) {
                                        widgetAdapter.notifyItemChanged(focusedWidgetPosition);
                                        focusedWidgetPosition = position;
                                    }
                                    connectToDeviceAddress(parameterMap.get(((TextFieldWidget) widget).getWrenchSize()), true);
                                    return;
                                } else {
                                    ((TextFieldWidget) focusWidget).setVerificationDone(false);
                                    if (!recyclerView.isComputingLayout()) {
                                        widgetAdapter.notifyItemChanged(focusedWidgetPosition);
                                        focusedWidgetPosition = position;
                                    }
                                    sendWakeCommand();
                                }
                            } else {
                                if (!torqueConnected) {
                                    if (parameterMap.containsKey(((TextFieldWidget) widget).getWrenchSize())) {
                                        // Only these two service states allow a direct reconnect;
                                        // any other state falls through to startConnection.
                                        if (actionListener != null && (actionListener.getState() == 0 || actionListener.getState() == 1)) {
                                            connectToDeviceAddress(parameterMap.get(((TextFieldWidget) widget).getWrenchSize()), true);
                                            return;
                                        }
                                    }

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (bleConnected) {
                            sendWakeCommand();
                        }
                        ReferenceManager.getInstance().startConnection(this, position, deviceAddress);

                    }

                    AnalyticsTracker.getInstance().trackWidgetOpened(widgetListManager.getWidgetArrayList().get(position));
                    return;
                }
            }

            // Any other widget first wakes an active torque wrench and releases an active Sylvac
            // device.
            if (focusedWidgetPosition > -1 && torqueConnected) {

                sendWakeCommand();
            }
            if (sylvacWidgetPosition > -1 && bleConnected) {
                disconnectSylvac();
            }

            if ("childrecords-widget".equals(widget.getType2()) || ("subform-widget".equals(widget.getType2()) && sylvacWidgetPosition > -1)) {
                // Child records, and subforms while a Sylvac widget is active, open after a 500 ms
                // delay on the current thread's looper. Everything else opens at once.
                new Handler().postDelayed(() -> startSylvacMeasurement(groupPosition, position, actionMode, recordId), 500);
            } else {
                ReferenceManager.getInstance().dispatchWidgetAction(this, widgetListManager, groupPosition, position, actionMode, formData.getFieldName(), isDraft, formData.getFieldId(), recordId, showValidations, actionMode, inlineMode);
                AnalyticsTracker.getInstance().trackWidgetOpened(widgetListManager.getWidgetArrayList().get(position));
            }
        }
    }

    /**
     * A new form asks to save a draft only if something was changed; otherwise it exits. A draft
     * counts as changed when the adapter has a valid selected position.
     */
    private void initFormState() {
        if (!getIntent().getBooleanExtra("IS_DRAFT", false)) {
            //We Have created this form

            commitCurrentWidget();

            if (formLoaded) {
                showSaveDraftDialog();
            } else {
                exitWithResult();
            }
        } else {

            if (widgetAdapter != null) {
                int pos = widgetAdapter.getSelectedPosition();
                if (pos >= 0 && pos < widgetListManager.getWidgetArrayList().size()) {
                    formLoaded = true;
                }
            }
            if (formLoaded) {
                showSaveChangesDialog();
            } else {
                closeFormAndFinish();
            }
        }
    }

    /**
     * Every command is posted with the same 50 ms delay on one Handler thread, so they run in
     * posting order: high limit, low limit, extension, then the date/time command. Empty limits
     * are skipped, but the date/time command is always sent. This needs actionListener to be
     * non-null and the focused widget to be a TextFieldWidget.
     */
    private void sendKeyInfo() {

        if (focusedWidgetPosition > -1) {
            final TextFieldWidget currentWidget = ((TextFieldWidget) widgetListManager.getWidgetArrayList().get(focusedWidgetPosition));

            if (!AppUtils.isEmptyString(currentWidget.getHighLimit())) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        actionListener.sendCommandOrToast(ActForm.this, "!F0," + currentWidget.getHighLimit());

                    }
                }, 50);

            }
            if (!AppUtils.isEmptyString(currentWidget.getLowLimit())) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        actionListener.sendCommandOrToast(ActForm.this, "!F1," + currentWidget.getLowLimit());
                    }
                }, 50);
            }
            if (!AppUtils.isEmptyString(currentWidget.getExtensionLength())) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        actionListener.sendCommandOrToast(ActForm.this, "!W2," + currentWidget.getExtensionLength());
                    }
                }, 50);
            }


            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    actionListener.sendCommandOrToast(ActForm.this, "$WK," + AppUtils2.getCurrentDateTime());

                }
            }, 50);

        }

    }


    /**
     * The master record is looked up before the null checks. A missing subform or a master record
     * that is not saved yet returns without opening anything.
     */
    @Override
    public void onWidgetChanged(Selection selection, FormField subFormField, int position, int itemPosition) {

        DataStore store = new DataStore(ActForm.this);
        store.useHelper();

        FormRecord masterRecord = store.findRecordById(assetFormObject.getSavedId());

        store.reset();


        Intent intent = new Intent(ActForm.this, ActForm.class);
        intent.setAction("com.axonator.ACTION_ADD_CHILD_RECORD");
        intent.putExtra("IS_DRAFT", true);
        intent.putExtra("com.axonator.ARG_MODIFY", "ACTION_MODIFY".equals(getActionMode()));


        if (subFormField == null || masterRecord == null) {
            return;
        }

        intent.putExtra("com.axonator.extras.FORM_ID", subFormField.getFieldId());
        intent.putExtra("com.axonator.extras.PARENT_ASSET_OBJECT_UID", masterRecord.getUniqueId());
        intent.putExtra("com.axonator.extras.GUID_AS_PARENT_GUID", guidAsParent);
        // Validations are shown in the child when the selection is not enabled.
        intent.putExtra("com.axonator.extras.SHOW_VALIDATIONS", !selection.isEnabled());
        intent.putExtra("ASSET_FORM_OBJECT", selection.getSource());
        intent.putExtra("com.axonator.EXTRA_CHILD_WIDGET_POSITION", position);
        intent.putExtra("com.axonator.EXTRA_CHILD_ITEM_POSITION", itemPosition);
        try {

            Widget currentWidget = (widgetListManager.getWidgetArrayList().get(position));
            intent.putExtra("com.axonator.extras.CHILD_IDENTIFIER", currentWidget.getIdentifier());
            if (currentWidget instanceof ChildFormWidget) {
                intent.putExtra("com.axonator.extras.IS_AUTO_SUBMIT", ((ChildFormWidget) currentWidget).isAutoSubmit());
                intent.putExtra("com.axonator.extras.IS_AUTO_REOPEN", ((ChildFormWidget) currentWidget).isAutoReopen());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Request code 2101 is shared with onWidgetSelected, so both child paths return to the
        // same result handling.
        startActivityForResult(intent, 2101);
    }

    public boolean checkFileSize() {
        DataStore store = new DataStore(ActForm.this);
        store.useHelper();

        JSONArray diary = store.getItemsByName(assetFormObject.getUniqueId());
        store.reset();
        long fileSize = WidgetUtils.fileSizeKb(DataSyncHelper.collectAllFilePaths(diary, new JSONArray()));
        int configuredSize = new AppPrefs(ActForm.this).getWorkFlowSize();
        // The configured size is multiplied by 1000 before comparing with the size in KB. A
        // setting of 5 allows 5000 KB, so 5200 KB shows the dialog and returns false.
        if (fileSize > (configuredSize * 1000)) {
            DialogUtils.showDialog(ActForm.this, getString(R.string.title_exceed_size), getString(R.string.msg_workflow_file_size, configuredSize), getString(R.string.ok), false);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onImagePicked(AnnotatedPhoto photo, PickerConfig config) {
        // The picker mode carries the widget position that receives the photo.
        Widget imageWidget = widgetListManager.getWidgetArrayList().get(config.getMode());
        JSONArray photos = new JSONArray();
        try {
            photos = new JSONArray(imageWidget.getValue2().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        photos.put(photo.toJson());
        String val = photos.toString();
        imageWidget.setValue(val);

        onItemSelected(config.getMode());
        imageWidget.validate(); // refreshes the widget's validation state
        widgetAdapter.notifyItemChanged(config.getMode());
        // The result only drives the dialog; the photo stays appended to the widget value either
        // way.
        checkFileSize();
    }


    /**
     * This opens the child as a new record (IS_DRAFT false), using the tapped widget's guid as the
     * parent guid. It needs a saved master record.
     */
    @Override
    public void onWidgetSelected(FormField subFormField, int position, int itemPosition) {

        DataStore store = new DataStore(ActForm.this);
        store.useHelper();

        FormRecord masterRecord = store.findRecordById(assetFormObject.getSavedId());

        store.reset();

        Intent intent = new Intent(ActForm.this, ActForm.class);
        intent.putExtra("IS_DRAFT", false);
        intent.putExtra("com.axonator.extras.FORM_ID", subFormField.getFieldId());
        intent.putExtra("com.axonator.extras.PARENT_ASSET_OBJECT_UID", masterRecord.getUniqueId());
        try {

            Widget currentWidget = (widgetListManager.getWidgetArrayList().get(position));
            intent.putExtra("com.axonator.extras.GUID_AS_PARENT_GUID", currentWidget.getGuid());
            intent.putExtra("com.axonator.extras.CHILD_IDENTIFIER", currentWidget.getIdentifier());
            if (currentWidget instanceof ChildFormWidget) {
                intent.putExtra("com.axonator.extras.IS_AUTO_SUBMIT", ((ChildFormWidget) currentWidget).isAutoSubmit());
                intent.putExtra("com.axonator.extras.IS_AUTO_REOPEN", ((ChildFormWidget) currentWidget).isAutoReopen());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("com.axonator.extras.SHOW_VALIDATIONS", showValidations);
        intent.putExtra("com.axonator.EXTRA_CHILD_WIDGET_POSITION", position);
        intent.putExtra("com.axonator.EXTRA_CHILD_ITEM_POSITION", itemPosition);

        intent.setAction("com.axonator.ACTION_ADD_CHILD_RECORD");

        startActivityForResult(intent, 2101);


    }

    /**
     * Id 0 and forms other than the one shown are ignored; only the current form is reloaded from
     * the store.
     */
    @Override
    public void onFormCached(long formId) {
        if (formId != 0 && formId == formData.getFieldId()) {
            DataStore store = new DataStore(ActForm.this);
            store.useHelper();
            formData = store.findFormDataById(formId);
            store.reset();

            releaseConnectionRequest();
            loadWidgetsAsync();

        }
    }

    @Override
    public void updateVisibility(int[] elementsVisible) {
        // Item notifications are not allowed during a layout pass, so a full refresh is posted to
        // run after it.
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(() -> refreshWidgets());
        } else {
            for (int i = 0; i < elementsVisible.length; i++) {
                int pos = elementsVisible[i];
                widgetAdapter.notifyItemChanged(pos);
            }
        }
    }

    /**
     * Negative positions are ignored. Any accepted change marks the form as loaded, which later
     * decides whether leaving asks to save.
     */
    @Override
    public void onItemSelected(int position) {


        if (position < 0) {
            return;
        }
        formLoaded = true;
        Widget widget = widgetListManager.getWidgetArrayList().get(position);
        String groupGuid = assetFormObject.getUniqueId();
        // Dependent widgets are recomputed before the change event is raised, so event handlers
        // see the updated values.
        List<Integer> recomputed = WidgetUtils.updateDependentWidgets(assetFormObject.getFormId(), groupGuid, true, widget, widgetListManager.getWidgetArrayList(), widgetListManager, showValidations);


        if (widget.isSaveable()) {
            try {
                widgetListManager.raiseEvent(widget.getChangeEvent());
            } catch (WidgetServiceException e) {
                e.printStackTrace();
                widgetListManager.handleWidgetServiceException(e);
            }
        }
        // The draft is saved only outside a layout pass. A change that arrives during layout
        // updates the widgets but is not saved here.
        if (!recyclerView.isComputingLayout()) {
            for (int elem : recomputed) {
                widgetAdapter.notifyItemChanged(elem);
            }

            if (assetFormObject == null) {
                assetFormObject = buildRecordFromWidgets();
            } else {
                refreshRecord(assetFormObject);
            }

            // Child records get their parent id and have their widgets written into the form data
            // before saving.
            if ("com.axonator.ACTION_ADD_CHILD_RECORD".equals(action)) {
                assetFormObject.setParentId(parentId);
                WidgetUtils.submitWidgets(formData, widgetListManager.getWidgetArrayList());
            }

            // The returned id is stored and isDraft is set, so later saves update the same draft
            // row.
            long draftId = DraftStore.saveDraftRecord(ActForm.this, assetFormObject, isDraft, assetFormObject.getSavedId(), hasPendingChildRecord);
            assetFormObject.setSavedId(draftId);
            isDraft = true;

        }
        // Repopulating widgets also store their value, keyed by app id, form id and identifier.
        if (widget.isRepopulate()) {
            GridCell gridCell = new GridCell(formData.getFormAppId(), formData.getFieldId(), widget.getIdentifier(), widget.getValue2());
            DataStore store = new DataStore(this);
            store.useHelper();
            store.saveDetail(gridCell);
            store.reset();

        }
    }

}
