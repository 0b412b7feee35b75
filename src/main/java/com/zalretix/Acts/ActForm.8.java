package com.zalretix.Acts;

import app.actions.ActionListener;
import base.BaseActivity;
import app.bluetooth.BluetoothService;
import app.clone.ObjectCloner;
import app.collection.ListFilter;
import app.imagepicker.BaseImagePicker;
import app.imagepicker.ImagePickListener;
import app.json.JsonWriter;
import app.permission2.PhotoCapturePrompt;
import app.ui2.FormAdapter;
import app.form.ui.InlineEditTextHolder;
import app.form.ui.InlineTextWidgetHolder;
import app.form.ui.TextFieldHolder;
import app.form.ui.TextFieldViewHolder;
import app.form.ui.TextValueWidgetHolder;
import app.form.ui.EditTextWidget2;
import app.form.ui.WidgetViewHolder;
import ui.list.FormEventListener;
import app.forms.CacheProvider;
import app.forms.FormCacheListener;
import app.prefs.UserPrefs;
import app.model.AppSettings;
import app.model.Contact;
import app.model.DataSyncSettings;
import app.model.FormField;
import app.model.FormRecord;
import app.model.FormSummary;
import app.model.GridCell;
import app.db2.DataStore;
import app.form.Widget;
import app.form.TextFieldWidget;
import app.widget.ChildRecordFragment;
import app.widget3.WidgetVisibilityListener;
import app.widget3.WidgetValidationListener;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.AnswerMerger;
import app.util.AppLog;
import app.api3.ScriptEventHandler;
import app.onboarding.OnboardingFlow;
import app.onboarding.OnboardingPrefs;
import form.FormSubmitter;
import livetracking.LocationJson;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;
import com.zalretix.ble.BluetoothLeService;
import com.zalretix.digitalclipboard.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ActForm extends BaseActivity
        implements PopupMenu.OnMenuItemClickListener, ActionListener, FormAdapter.SelectionListener,
        ImagePickListener, FormSubmitter, WidgetVisibilityListener, FormEventListener,
        ScriptEventHandler, WidgetValidationListener, FormCacheListener {
    private static final String logTag;

    public String getActionMode(){
        // The mode string follows hasPendingChildRecord, as isModifyMode does.
        return (hasPendingChildRecord) ? "ACTION_MODIFY" : "ACTION_DISPLAY";
    }

    /**
     * Marks the last page when the position lies before the highest child position.
     */
    private void checkFormLimit(int newPosition) {
        int priorPosition = ChildRecordFragment.maxChildPosition;
        // -1 means no child position was recorded, so the page is never last. Example: with max 5,
        // position 3 gives true and position 5 gives false.
        isLastPage = priorPosition != -1 && newPosition < priorPosition;
    }

    @Override
    public void scheduleItemRefresh(int index) {
        // new Handler() binds to the calling thread's Looper. On a thread without one the
        // constructor throws, the catch swallows it, and no refresh is scheduled.
        try {
            Handler handler = new Handler();
            // The item is redrawn 500 ms later, not immediately.
            handler.postDelayed(() -> refreshItemView(index), 500);
        } catch (Exception exception) {
        }
    }

    public void removePendingCallbacks() {
        try {
            mainHandler.removeCallbacks(timeoutRunnable);
        } catch (Exception exception) {
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_form;
    }

    @Override
    public void onSubmit(boolean z) {
        this.allowEdits = z;
    }

    @Override
    public boolean isModifyMode() {
        return this.hasPendingChildRecord;
    }

    @Override
    public Activity getCurrentActivity() {
        return this;
    }

    @Override
    public void validateAndSubmit() {
        submitAfterValidation();
    }

    @Override
    public void requestSubmit(boolean submit) {
        autoMode = submit;
        hasAutoModeExtra = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This key is the one setupActivity reads back through getSavedState.
        outState.putSerializable("OUT.PARAM.ASSET_FORM_OBJECT", assetFormObject);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onReset() {
    }

    private String action;
    private String parentAssetUid;
    private boolean autoReopen = false;
    private boolean showValidations;
    private String guidAsParent = "";
    private String childIdentifier = "";
    private boolean inlineMode = false;
    private boolean autoMode = false;
    private boolean hasAutoModeExtra = false;
    private boolean allowEdits = true;
    private boolean showDefects = false;

    private PhotoCapturePrompt connectionChecker;
    private BluetoothService actionListener;
    BluetoothLeService bluetoothService;
    boolean bleConnected = false;
    SharedPreferences preferences;
    private boolean torqueConnected;
    String sylvacDeviceName;
    String sylvacDeviceAddress;
    private String connectedDeviceName;
    private String pendingDeviceAddress;
    private int focusedWidgetPosition;
    private int sylvacWidgetPosition = -1;
    boolean connectBusy = false;
    private boolean isLastPage = false;
    HashMap<String, String> parameterMap;
    private String lastKey;
    private ArrayList<Contact> pendingErrors = new ArrayList<>();
    private  Handler mainHandler =  new Handler(Looper.getMainLooper());
    private Runnable timeoutRunnable;
    private final BroadcastReceiver broadcastReceiver;

    /**
     * Widget and adapter updates are posted to the UI thread, since the caller may be a Bluetooth
     * callback thread. Any exception drops the whole update, including the saved device list.
     */
    private void updateConnectionState(int statusResId, boolean connected) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(logTag, "updateConnectionState result=");
                try {
                    String deviceKey = "";
                    if (widgetListManager != null && widgetListManager.getWidgetArrayList().size() > 0) {
                        // This indexes by sylvacWidgetPosition, which starts at -1. Until it is
                        // set, get throws and the catch ends the update.
                        Widget widget = widgetListManager.getWidgetArrayList().get(sylvacWidgetPosition);
                        deviceKey = widget.getFieldKey();
                        if (widget instanceof TextFieldWidget) {
                            ((TextFieldWidget) widget).setConnected(connected);
                        }
                        widgetAdapter.refreshItem(sylvacWidgetPosition);
                    }
                    // The device is persisted only when the BLE link is up and this call reports
                    // connected.
                    if (bleConnected && connected) {
                        preferences.edit().putString("sylvacDeviceName", sylvacDeviceName)
                                .putString("sylvacDeviceAddress", sylvacDeviceAddress).apply();
                        String address = sylvacDeviceAddress;
                        String name = sylvacDeviceName;
                        String finalDeviceKey = deviceKey;
                        // pendingErrors holds at most one Contact per widget key. An existing
                        // entry for this key is removed before the new one is added.
                        ArrayList<Contact> existing = (ArrayList<Contact>) ListFilter.filter(pendingErrors,
                                contact -> contact.getWidgetKey().equals(finalDeviceKey));
                        if (existing.size() <= 0) {
                            Contact updatedContact = new Contact();
                            updatedContact.setDeviceAddress(address);
                            updatedContact.setDeviceName(name);
                            updatedContact.setWidgetKey(deviceKey);
                            pendingErrors.add(updatedContact);
                        } else {
                            pendingErrors.removeAll(existing);
                            Contact updatedContact = new Contact();
                            updatedContact.setDeviceAddress(address);
                            updatedContact.setDeviceName(name);
                            updatedContact.setWidgetKey(deviceKey);
                            pendingErrors.add(updatedContact);
                        }
                        // The whole list is re-serialised and stored under "sylvacDevices" each
                        // time, replacing the previous value.
                        String serialized = new JsonWriter().toJson(pendingErrors);
                        preferences.edit().putString("sylvacDevices", serialized).apply();
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void setWidgetEnabled(boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (widgetListManager != null && widgetListManager.getWidgetArrayList().size() > 0) {
                        if (focusedWidgetPosition > -1) {
                            Widget widget = widgetListManager.getWidgetArrayList().get(sylvacWidgetPosition);
                            if (widget instanceof TextFieldWidget) {
                                // The row is refreshed only when the connected flag actually
                                // changes, which avoids needless rebinds.
                                if (((TextFieldWidget) widget).isConnected() != enabled) {
                                    ((TextFieldWidget) widget).setConnected(enabled);
                                    widgetAdapter.refreshItem(sylvacWidgetPosition);
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        });
    }

    private void updateTorqueStatus(int statusResId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppLog.log("Torque", "CrashInfo: set status Widget:");
                    if (torqueConnected) {
                        preferences.edit().putString("torqueDeviceName", connectedDeviceName).apply();
                    }
                    if (widgetListManager != null && widgetListManager.getWidgetArrayList().size() > 0) {
                        // Torque status applies to the focused widget, unlike Sylvac status, which
                        // uses sylvacWidgetPosition.
                        Widget widget = widgetListManager.getWidgetArrayList().get(focusedWidgetPosition);
                        if (widget instanceof TextFieldWidget) {
                            ((TextFieldWidget) widget).setConnected(torqueConnected);
                            if (torqueConnected){
                                // lastKey and parameterMap record which parameter key the pending
                                // device address was bound to.
                                lastKey = ((TextFieldWidget) widget).getParameterKey();
                                parameterMap.put(((TextFieldWidget) widget).getParameterKey(), pendingDeviceAddress);
                            }
                        }
                        AppLog.log("Torque", "CrashInfo: set status Widget:" + widget.getTitle() + " Type: " + getString(statusResId));
                        widgetAdapter.refreshItem(focusedWidgetPosition);
                    }
                    if (torqueConnected) {
                        saveTorqueDeviceAddress();
                    }
                } catch (Exception exception) {
                }
            }
        });
    }

    /**
     * Despite the name, this compares the contact's widget key with the argument, not a device
     * address.
     */
    private static boolean matchesDeviceAddress(String address, Contact contact) {
        return contact.getWidgetKey().equals(address);
    }

    private static boolean matchesDeviceIdentifier(String deviceId, Contact contact) {
        return contact.getWidgetKey().equals(deviceId);
    }

    /**
     * Matches a stored contact to a widget by the widget's field key.
     */
    private static boolean matchesWidgetDeviceId(Widget widget, Contact contact) {
        return contact.getWidgetKey().equals(widget.getFieldKey());
    }

    private static boolean matchesWidgetDevice(Widget widget, Contact contact) {
        return contact.getWidgetKey().equals(widget.getFieldKey());
    }

    private void refreshAllWidgets() {
        widgetAdapter.refreshAll();
    }

    private void refreshWidgetsOnLayout() {
        widgetAdapter.refreshAll();
    }

    private void runPendingAction() {
        performPendingAction();
    }

    private void onPositiveChoiceClicked(DialogInterface dialogInterface, int which) {
        handlePositiveChoice();
    }

    private void onOtherChoiceClicked(DialogInterface dialogInterface, int which) {
        handleOtherChoice();
    }

    @Override
    protected void onResume() {
        applyFullscreen();
        // The coach mark is prepared only when help is globally allowed, enabled in user prefs,
        // the form is loaded, and its help has not been shown yet.
        boolean showCoachMark = !AppUtils.isHelpSuppressed()
                && new UserPrefs(Axonator.getContext()).isHelpEnabled()
                && formData != null
                && !formData.isHelpShown();
        if (showCoachMark) {
            initHelpBroadcaster();
        }
        super.onResume();
        // RECEIVER_NOT_EXPORTED exists from API 33. It limits this receiver to broadcasts sent
        // from within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(broadcastReceiver, BluetoothLeService.createUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(broadcastReceiver, BluetoothLeService.createUpdateIntentFilter());
        }
        if (bluetoothService != null) {
            updateSylvacStatus();
            // connectBusy is cleared before reconnecting to the remembered Sylvac address so the
            // new attempt is not blocked.
            connectBusy = false;
            boolean result = bluetoothService.connect(sylvacDeviceAddress);
            Log.d(logTag, "onResume Connect request result=" + result);
        }
    }

    @Override
    protected void onPause() {
        // The current field is committed only when the activity is not finishing.
        if (!isFinishing()) {
            commitCurrentWidget();
        }
        releaseConnectionRequest();
        super.onPause();
        // Unregistering here pairs with the registration in onResume. Both must stay in these two
        // callbacks, or the receiver is registered twice or leaks.
        unregisterReceiver(broadcastReceiver);
        // Pending timeout callbacks are dropped so they do not fire while paused.
        removePendingCallbacks();
    }

    @Override
    protected void onDestroy() {
        widgetCallback = null;
        if (widgetListManager != null) {
            widgetListManager.free();
            widgetListManager = null;
        }
        unbindBluetoothService();
        if (actionListener != null) {
            actionListener.sendCommandIfConnected(this, "$WP");
            actionListener.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_disable_inline_mode:
                // The open field is committed before edits are locked so its typed value is kept.
                commitCurrentWidget();
                applyEditLock(false);
                return true;
            case R.id.menu_enable_inline_mode:
                applyEditLock(true);
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (hasPendingChildRecord) {
            getMenuInflater().inflate(R.menu.form_menu, menu);
            // The prompt is anchored on the save item's view and is posted 200 ms later, after the
            // menu has been built.
            new android.os.Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    OnboardingFlow.showFillFormPrompt(ActForm.this, findViewById(R.id.menu_save));

                }
            },200);

            // For a child record the save item reads "Done". onPrepareOptionsMenu copies this
            // title into the action view.
            if ("com.axonator.ACTION_ADD_CHILD_RECORD".equals(action)){
                MenuItem item = menu.findItem(R.id.menu_save);
                item.setTitle("Done");
            }
            UserPrefs userPrefs = new UserPrefs(this);
            MenuItem menuItem = menu.findItem(R.id.menu_settings);
            if (!userPrefs.isSettingsMenuEnabled()){
                menuItem.setVisible(false);
            }else {
                menuItem.setVisible(true);
            }
        } else {
            // In display mode, child and reference records get the defects menu only with
            // ACTION_SHOW_DEFECTS. Otherwise they get no menu at all.
            if ("com.axonator.ACTION_ADD_CHILD_RECORD".equals(action)) {
                if (showDefects){
                    getMenuInflater().inflate(R.menu.menu_defects, menu);
                }
            }else if ("com.axonator.ACTION_ADD_REFERENCE_RECORD".equals(action)){
                if (showDefects){
                    getMenuInflater().inflate(R.menu.menu_defects, menu);
                }
            }else {
                getMenuInflater().inflate(R.menu.menu_edit_form_object, menu);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.item_defect:
                if (recyclerView != null) {
                    recyclerView.post(ActForm.this::showDefectView);
                }
                break;
            case R.id.menu_save: {
                // While the fill-form onboarding can show, the save tap only updates onboarding
                // state and does not submit.
                if (OnboardingPrefs.canShowFillForm(this)) {
                    OnboardingPrefs.setAppSyncSeen(this, false);
                    break;
                }
                submitForm();
                break;
            }
            case R.id.menu_edit_form_object: {
                // Entering edit mode saves the record as DRAFT first, then rebuilds the menu in
                // modify mode.
                assetFormObject.setSaveState("DRAFT");
                assetFormObject.saveTree(Axonator.getContext());

                hasPendingChildRecord = true;
                invalidateOptionsMenu();
                updateFormMode();
                break;
            }
            case android.R.id.home: {
                initFormState();
                break;
            }
            case R.id.menu_settings: {
                showSettingsMenu();
                break;
            }
        }
        // super is called for every item, including those already handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (hasPendingChildRecord) {
            final MenuItem menuItem = menu.findItem(R.id.menu_save);
            // The save item uses a custom action view that takes the clicks itself. Taps are
            // routed back through onOptionsItemSelected.
            FrameLayout frameLayout = (FrameLayout) menuItem.getActionView();
            TextView textView = frameLayout.findViewById(R.id.view_alert_count_textview);
            textView.setText(menuItem.getTitle());
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onOptionsItemSelected(menuItem);
                }
            });
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && !AppUtils2.isBlank(intent.getAction())) {
            if (intent.getAction().equals("android.intent.action.SEND.FORM")) {
                // A SEND.FORM intent is handled as if it were an activity result for request code
                // 127.
                onActivityResult(127, RESULT_OK, intent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 117 is the request code given to PhotoCapturePrompt in setupActivity.
        if (requestCode == 117 && connectionChecker.isGranted()) {
            if (dataHelper != null) {
                dataHelper.onPermissionGranted(this);
            }
        }
    }


    FormRecord assetFormCopy;
    FormRecord assetFormObject;
    FormField formData;
    Button actionButton;
    private TextView alertMessage;
    RecyclerView recyclerView;
    private boolean hasPendingChildRecord;
    BaseImagePicker dataHelper;
    boolean autoAdvance = true;
    JSONArray childRecordsJson;
    private DataSyncSettings assetInfo;
    WidgetListManagerImp widgetListManager;
    private AppSettings displayMode;
    private RelativeLayout relativeLayout;

    private Dialog dialog = null;
    boolean isDraft;
    FormAdapter widgetAdapter;

    @Override
    public void setMode(int modeIndex){
        // RecyclerView does not allow adapter changes while it is computing layout. In that case
        // the whole list is refreshed after the pass instead of the single item.
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(() -> refreshWidgetsOnLayout());
        } else {
            widgetAdapter.refreshItem(modeIndex);
        }
    }

    @Override
    public void setNotSavedItemsToModelBeforeVisibility(String id){
        if (widgetAdapter != null) {
            WidgetViewHolder viewHolder;
            int pos = widgetAdapter.getActivePosition();
            // The save runs only when the active row is in range and holds the widget with this
            // id, compared ignoring case.
            if (pos >= 0 && pos < widgetListManager.getWidgetArrayList().size() &&
                    widgetListManager.getWidgetArrayList().get(pos).getWidgetId().equalsIgnoreCase(id)){
                viewHolder = ((WidgetViewHolder)recyclerView.findViewHolderForAdapterPosition(pos));
                // The first matching holder type wins. Each type has its own saveValueToModel, so
                // an unsaved edit reaches the model before visibility changes.
                if (viewHolder != null && viewHolder instanceof TextFieldHolder) {
                    ((TextFieldHolder)viewHolder).saveValueToModel();
                }else if (viewHolder != null && viewHolder instanceof TextValueWidgetHolder) {
                    ((TextValueWidgetHolder)viewHolder).saveValueToModel();
                }else if (viewHolder != null && viewHolder instanceof InlineEditTextHolder) {
                    ((InlineEditTextHolder)viewHolder).saveValueToModel();
                }else if (viewHolder != null && viewHolder instanceof InlineTextWidgetHolder) {
                    ((InlineTextWidgetHolder)viewHolder).saveValueToModel();
                }else if (viewHolder != null && viewHolder instanceof EditTextWidget2) {
                    ((EditTextWidget2)viewHolder).saveValueToModel();
                }
                else if (viewHolder != null && viewHolder instanceof TextFieldViewHolder) {
                    ((TextFieldViewHolder)viewHolder).saveValueToModel();
                }
            }
        }
    }


    @Override
    protected void setupActivity() {
        // Mode 0 is Context.MODE_PRIVATE.
        preferences = getSharedPreferences("kept_prefs", 0);

        dialog = new Dialog(this, R.style.ErrorDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_error_dialogbox);
        alertMessage = dialog.findViewById(R.id.alert_msg);
        actionButton = dialog.findViewById(R.id.btnok);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {

            // With no ARG_MODIFY extra the form opens in modify mode, because the default is true.
            hasPendingChildRecord = intent.getBooleanExtra("com.axonator.ARG_MODIFY", true);
        }
        isDraft = intent.getBooleanExtra("IS_DRAFT", false);
        action = intent.getAction();
        autoAdvance = intent.getBooleanExtra("com.axonator.extras.IS_AUTO_SUBMIT", false);
        // FORM_ID is read as a double here, but child-record intents read it again as an int
        // below. A Bundle lookup returns the default 0 when the stored type differs, so each
        // caller must put the extra with the matching type.
        double formId = intent.getDoubleExtra("com.axonator.extras.FORM_ID", 0);
        showDefects = intent.getBooleanExtra("ACTION_SHOW_DEFECTS", false);
        if ("com.axonator.ACTION_ADD_CHILD_RECORD".equals(intent.getAction())) {
            autoReopen = intent.getBooleanExtra("com.axonator.extras.IS_AUTO_REOPEN", false);

            // Child records must pass FORM_ID as an int. A double extra here yields 0.
            formId = intent.getIntExtra("com.axonator.extras.FORM_ID", 0);
            parentAssetUid = intent.getStringExtra("com.axonator.extras.PARENT_ASSET_OBJECT_UID");
            showValidations = intent.getBooleanExtra("com.axonator.extras.SHOW_VALIDATIONS", false);
            guidAsParent = intent.getStringExtra("com.axonator.extras.GUID_AS_PARENT_GUID");

            childIdentifier = intent.getStringExtra("com.axonator.extras.CHILD_IDENTIFIER");
            Log.d("***"+logTag, "open Child");

        }
        DataStore dataStore = new DataStore(this);
        dataStore.useHelper();
        // Every useHelper call is paired with reset once the lookups are done.
        formData = dataStore.findTaskByValue(formId);

        displayMode = new AppSettings(formData.getFormMarkup());

        dataStore.reset();

        FormSummary taskInstance = loadRecordFromDb();
        if (taskInstance != null) {
            assetInfo = new DataSyncSettings(taskInstance.getHam());
        }
        inlineMode = isInlineActive();
        if (isDraft) {
            assetFormObject = (FormRecord) intent.getSerializableExtra("ASSET_FORM_OBJECT");
            // The deep copy is taken only once, so a repeated setup keeps the first snapshot of
            // the draft.
            if (assetFormCopy == null) {
                assetFormCopy = ObjectCloner.deepCopy(assetFormObject);
            }
            if (formData.getFieldFormat() != null) {
                // Saved answers are merged into the form's field format only when a format exists.
                childRecordsJson = AnswerMerger.mergeAnswerValues(formData.getFieldFormat(), assetFormObject.getFieldsJson());
            }
        } else {
            try {
                childRecordsJson = new JSONArray(formData.getFieldFormat());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A new record is built and saved as DRAFT only on first creation. After recreation
            // the record comes from the key written in onSaveInstanceState.
            if (getSavedState() == null) {
                assetFormObject = this.buildRecordFromWidgets();
                if ("com.axonator.ACTION_ADD_CHILD_RECORD".equals(action)) {
                    assetFormObject.setParentId(parentAssetUid);

                }
                assetFormObject.setSaveState("DRAFT");
                assetFormObject.saveTree(this);

                // The parent link is cached by the record's unique id, so child lookups can find
                // the parent.
                CacheProvider.getFormObjectCache().setParent(assetFormObject.getUniqueId(), parentAssetUid);

            } else {
                assetFormObject = (FormRecord) getSavedState().get("OUT.PARAM.ASSET_FORM_OBJECT");
            }
            dataStore.useHelper();
            ArrayList<GridCell> nameAndHintValuesMap = dataStore.getDrafts(formData.getFieldId());
            dataStore.reset();

            // Each draft pair is cached under the record id, keyed by label, with its hint as the
            // value.
            for (GridCell pair : nameAndHintValuesMap) {
                CacheProvider.getFormObjectCache().putValue(assetFormObject.getUniqueId(), pair.getLabel(), pair.getHint());
            }
            // A location is stored only when the extra is a LatLng and the form names a target
            // field.
            if (getIntent().getParcelableExtra("com.axonator.extras.ASSET_ASSET_LOCATION") != null &&
                    getIntent().getParcelableExtra("com.axonator.extras.ASSET_ASSET_LOCATION") instanceof LatLng) {
                LatLng currentLocation = getIntent().getParcelableExtra("com.axonator.extras.ASSET_ASSET_LOCATION");
                if (formData.getLastValueDate() != null) {
                    CacheProvider.getFormObjectCache().putValue(assetFormObject.getUniqueId(), formData.getLastValueDate(), LocationJson.buildLocationArray(currentLocation.latitude, currentLocation.longitude).toString().toString());
                }
            }
        }

        setupViews();
        applyOrientation();

        // The same request code 117 is checked in onRequestPermissionsResult.
        connectionChecker = new PhotoCapturePrompt(this, recyclerView, 117);
        connectionChecker.request();
    }

    @Override
    protected void onPreCreate() {
        super.onPreCreate();
        Intent intent = getIntent();

        isDraft = intent.getBooleanExtra("IS_DRAFT", false);
        action = intent.getAction();
        // The double extra is truncated to int here. Child records again take the int extra.
        int formId = (int) intent.getDoubleExtra("com.axonator.extras.FORM_ID", 0);
        if ("com.axonator.ACTION_ADD_CHILD_RECORD".equals(intent.getAction())) {
            formId = intent.getIntExtra("com.axonator.extras.FORM_ID", 0);

        }
        DataStore dataStore = new DataStore(this);
        dataStore.useHelper();
            formData = dataStore.findTaskByValue(formId);
        displayMode = new AppSettings(formData.getFormMarkup());
        dataStore.reset();
        // Fullscreen is decided here from the form markup. For that reason the form is also looked
        // up here, not only in setupActivity.
        if (displayMode.isFullScreen()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

}
