package com.zalretix.Acts;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import action.ActionListener;
import app.analytics.AnalyticsKeys;
import app.analytics.AnalyticsTracker;
import base.BaseActivity;
import app.bluetooth.BluetoothService;
import app.forms.FormCacheListener;
import app.forms.FormCacheReceiver;
import app.widget3.WidgetValidationListener;
import app.widget3.WidgetVisibilityListener;
import app.widget.ChildRecordFragment;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;
import com.zalretix.ble.BluetoothLeService;
import com.zalretix.custom.DefectView;
import com.zalretix.custom.ValidationErrorView;
import com.zalretix.digitalclipboard.R;
import com.google.android.material.snackbar.Snackbar;

import app.db2.DataStore;
import ui.list.FormEventListener;
import form.FormSubmitter;
import app.widget4.WidgetUtils;
import app.imagepicker.ImagePickListener;
import app.model.AppSettings;
import app.model.DataSyncSettings;
import app.model.FormField;
import app.model.FormRecord;
import app.permission2.PhotoCapturePrompt;
import app.prefs.AppPrefs;
import app.prefs.LocationPrefs;
import app.prefs.UserPrefs;
import app.permission4.SylvacLocationPrompt;
import app.api3.ScriptEventHandler;
import app.sync2.SyncStarter;
import app.tracking.TrackingReporter;
import app.ui2.FormAdapter;
import app.util.AppUtils;
import app.util.ErrorDialogs;
import app.util.SnackbarUtils;
import app.util.WidgetJsonBuilder;
import app.validation.ElementInfo;
import app.form.GpsWidget;
import app.form.TextFieldWidget;
import widget.Widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Screen for editing one form record. It lists the widgets, validates them, saves or submits the
 * record, and handles Bluetooth connections for some widget subtypes while open.
 */
public class ActForm extends BaseActivity implements PopupMenu.OnMenuItemClickListener, ActionListener,
        FormAdapter.SelectionListener,
        ImagePickListener,
        FormSubmitter,
        WidgetVisibilityListener,
        FormEventListener,
        ScriptEventHandler,
        WidgetValidationListener,
        FormCacheListener {


    private static final String logTag;
    boolean isDraft;
    private String recordKey;

    private ImageButton helpArrowButton;
    private RelativeLayout relativeLayout;
    private WebView helpView;
    private ProgressBar progressBar;
    private boolean helpExpanded = false;
    FormField formData;
    JSONArray formFields;
    private ValidationErrorView validationErrorView;
    private DefectView defectView;
    private AppSettings displayMode;
    RecyclerView recyclerView;
    FormAdapter widgetAdapter;
    FormRecord assetFormObject;
    private String action;
    private boolean showValidations;
    private boolean inlineMode = false;
    private boolean autoMode = false;
    private boolean hasAutoModeExtra = false;
    WidgetListManagerImp widgetListManager;
    Snackbar snackbar;
    private DataSyncSettings assetInfo;

    private boolean isSubmitting = false;
    private boolean isLastPage = false;

    private boolean autoReopen = false;
    /**
     * -1 means no child count is known, and the title is not numbered from it.
     */
    private int childCount = -1;
    private FormCacheReceiver connectionRequest;
    private HashMap<String, ArrayList<String>> childRecordsByParent = new HashMap<>();

    private SylvacLocationPrompt bluetoothScanner;
    private PhotoCapturePrompt connectionChecker;
    private boolean bluetoothConnected = false;
    private BluetoothService actionListener;
    private int focusedWidgetPosition;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * -1 means no Sylvac widget is on the form. connectIfFocused only connects for values of 0 or
     * more.
     */
    private int sylvacWidgetPosition = -1;
    BluetoothLeService bluetoothService;
    String sylvacDeviceAddress;
    boolean bleConnected = false;

    /**
     * Posts to the main looper, so the timeout runnable runs on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private long timeoutMillis = 15 * 1000;
    private Runnable timeoutRunnable;
    private final ServiceConnection serviceConnection;

    // Sends the command that follows the given one in the device's command chain.
    private void advanceState(String cmd) {
        // Commands starting with "$" are matched as given; every other reply arrives without its
        // "?" prefix, which is added below. For example, "T0" becomes "?T0", and that sends "?T1".
        if (cmd.startsWith("$")) {
            switch (cmd) {
                case "$WO":
                    actionListener.sendCommandOrToast(this, "$WV");
                    break;
                case "$WV":
                    actionListener.sendCommandOrToast(this, "?M8");
                    break;
                default:
                    break;
            }
        } else {
            // Each call sends at most one command: the successor of the one given. Starting from
            // "?B1", the chain runs through "?B0", "?F1", "$WO", "$WV", "?M8" and so on until
            // "?C192", "?T0", "?T1" and "?R0". "?R0" has no case, so the chain stops there. To
            // insert a step, change its predecessor's case. The order of the cases does not
            // matter.
            String defectCommand = "?" + cmd;
            switch (defectCommand) {
                case "?T0":
                    actionListener.sendCommandOrToast(this, "?T1");
                    break;
                case "?T1":
                    actionListener.sendCommandOrToast(this, "?R0");
                    break;
                case "?M8":
                    actionListener.sendCommandOrToast(this, "?M40");
                    break;
                case "?S4":
                    actionListener.sendCommandOrToast(this, "?M108");
                    break;
                case "?B0":
                    actionListener.sendCommandOrToast(this, "?F0");
                    break;
                case "?F0":
                    actionListener.sendCommandOrToast(this, "?F1");
                    break;
                case "?F1":
                    actionListener.sendCommandOrToast(this, "$WO");
                    break;
                case "?B1":
                    actionListener.sendCommandOrToast(this, "?B4");
                    break;
                case "?B4":
                    actionListener.sendCommandOrToast(this, "?B5");
                    break;
                case "?B5":
                    actionListener.sendCommandOrToast(this, "?B9");
                    break;
                case "?B9":
                    actionListener.sendCommandOrToast(this, "?B0");
                    break;
                case "?S2":
                    actionListener.sendCommandOrToast(this, "?S3");
                    break;
                case "?S3":
                    actionListener.sendCommandOrToast(this, "?S5");
                    break;
                case "?S5":
                    actionListener.sendCommandOrToast(this, "?U40");
                    break;

                case "?W2":
                    actionListener.sendCommandOrToast(this, "?W5");
                    break;
                case "?W5":
                    actionListener.sendCommandOrToast(this, "?S2");
                    break;
                case "?U40":
                    actionListener.sendCommandOrToast(this, "?U41");
                    break;
                case "?U41":
                    actionListener.sendCommandOrToast(this, "?U42");
                    break;
                case "?U42":
                    actionListener.sendCommandOrToast(this, "?U43");
                    break;
                case "?U43":
                    actionListener.sendCommandOrToast(this, "?U44");
                    break;
                case "?U44":
                    actionListener.sendCommandOrToast(this, "?C192");
                    break;
                case "?C192":
                    actionListener.sendCommandOrToast(this, "?T0");
                    break;
                case "?M40":
                    actionListener.sendCommandOrToast(this, "?M56");
                    break;
                case "?F3":
                    actionListener.sendCommandOrToast(this, "?F4");
                    break;
                case "?F4":
                    actionListener.sendCommandOrToast(this, "?F5");
                    break;
                case "?F5":
                    actionListener.sendCommandOrToast(this, "?F6");
                    break;
                case "?F6":
                    actionListener.sendCommandOrToast(this, "?F7");
                    break;
                case "?F7":
                    actionListener.sendCommandOrToast(this, "?W2");
                    break;
                case "?B10":
                    actionListener.sendCommandOrToast(this, "?B11");
                    break;
                case "?B11":
                    actionListener.sendCommandOrToast(this, "?B12");
                    break;
                case "?B12":
                    actionListener.sendCommandOrToast(this, "?B18");
                    break;
                case "?B18":
                    actionListener.sendCommandOrToast(this, "?B26");
                    break;
                case "?B26":
                    actionListener.sendCommandOrToast(this, "?F3");
                    break;
                case "?M56":
                    actionListener.sendCommandOrToast(this, "?S4");
                    break;
                case "?B6":
                    actionListener.sendCommandOrToast(this, "?B8");
                    break;
                case "?B8":
                    actionListener.sendCommandOrToast(this, "?B10");
                    break;
                case "?M76":
                    actionListener.sendCommandOrToast(this, "?B6");
                    break;
                case "?M108":
                    actionListener.sendCommandOrToast(this, "?M92");
                    break;
                case "?M92":
                    actionListener.sendCommandOrToast(this, "?M76");
                    break;
                // An unknown command sends nothing, which ends the chain quietly.
                default:
                    break;
            }
        }
    }

    /**
     * Any snackbar already shown is dismissed first, so the field holds only the current one.
     */
    private void showConnectingSnackbar() {
        try {
            dismissSnackbar();
            snackbar = SnackbarUtils.make(recyclerView, R.string.title_connecting);
            snackbar.Q();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Subtypes are compared ignoring case, and only the first matching TextFieldWidget is used.
     */
    private void findDmTorqueWidget() {
        bluetoothScanner = new SylvacLocationPrompt(this, recyclerView, 116);
        ArrayList<Widget> widgetItemList = widgetListManager.getWidgetArrayList();
        for (int index = 0; index < widgetItemList.size(); index++) {
            Widget itemWidget = widgetItemList.get(index);
            if (itemWidget instanceof TextFieldWidget) {
                if (itemWidget.getSubType().equals("DMTorque") || itemWidget.getSubType().toLowerCase(Locale.ROOT)
                        .equals("DMTorque".toLowerCase(Locale.ROOT))) {
                    focusedWidgetPosition = index;
                    break;
                }
            }
        }
        if (bluetoothScanner != null && focusedWidgetPosition > -1 && !bluetoothScanner.isRunning()) {
            enableBluetooth();
        }
    }

    private void showValidationErrors() {
        AppUtils.showAlertDialog(this,
                "Validation Errors Found!",
                "There are errors/warnings. please check and submit again.",
                "Ok");
    }

    /**
     * The flag becomes false only at maxChildPosition and beyond. With min 2 and max 5: position 3
     * gives true, 5 gives false, 1 gives true and 7 gives false. When both bounds are -1, the flag
     * is always true.
     */
    private void updateLastPageFlag(int postion) {
        int minChildPos = ChildRecordFragment.minChildPosition;
        int maxChildPos = ChildRecordFragment.maxChildPosition;
        if (minChildPos != -1 && maxChildPos != -1) {
            if (postion >= minChildPos && postion <= maxChildPos) {
                if (postion == maxChildPos) {
                    isLastPage = false;
                } else isLastPage = true;
            } else {
                isLastPage = postion < maxChildPos;
            }
        } else if (maxChildPos != -1 && postion == maxChildPos) {
            isLastPage = false;
        } else isLastPage = true;
    }

    /**
     * A latitude and longitude of exactly 0 are treated as "no location". The dialog then blocks
     * the submit and returns false. Its positive button submits anyway without checking again. A
     * null widget list always allows the submit.
     */
    private boolean confirmForceSubmit(FormRecord newRecord) {
        if (widgetListManager.getWidgetArrayList() == null)
            return true;
        LocationPrefs locationPreferences = new LocationPrefs(this);
        if (locationPreferences.getLatitude() == 0 && locationPreferences.getLongitude() == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_force_submit_title)
                    .setMessage(R.string.dialog_force_submit_message)
                    .setPositiveButton(R.string.dialog_force_submit_force_submit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            widgetListManager.requestSubmit(ActForm.this, "com.axonator.args.SUBMIT_TASK");
                        }
                    })
                    .setNegativeButton(R.string.dialog_force_submit_no, null)
                    .show();
            return false;
        }
        return true;
    }

    /**
     * saveState is "SAVED" when data sync is disabled and "DONE" otherwise. Only "DONE" records
     * get a sync attempt below.
     */
    private void saveAndFinish(FormRecord newRecord) {
        WidgetUtils.submitWidgets(formData, widgetListManager.getWidgetArrayList());
        DataSyncSettings syncSettings = assetInfo;
        boolean formDataSyncDisabled = syncSettings != null && syncSettings.getDisableDataSync();
        String saveState = formDataSyncDisabled ? "SAVED" : "DONE";
        // A draft, or a record whose draft already exists, keeps its savedId and is saved on its
        // own with saveSelf. A new record is written with saveTree.
        if (isDraft || FormRecord.isDraftSaved(assetFormObject.getUniqueId())) {
            newRecord.setSavedId(assetFormObject.getSavedId());
            newRecord.setSaveState(saveState);
            newRecord.setFieldsJson(WidgetJsonBuilder.toWidgetJson(widgetListManager.getWidgetArrayList(), "").toString());
            newRecord.saveSelf(this);
        } else {
            newRecord.setSaveState(saveState);
            newRecord.setFieldsJson(WidgetJsonBuilder.toWidgetJson(widgetListManager.getWidgetArrayList(), "").toString());
            newRecord.saveTree(this);
        }
        // The result is set here, but with code 2 the activity stays open until one of the dialogs
        // below, or the plain finish(), closes it.
        finishWithResult(2);
        if (!formDataSyncDisabled) {
            syncRecordData();
            AppPrefs appPrefs = new AppPrefs(this);
            if (appPrefs.isOnlineMode()) {
                if (AppUtils.isNetworkAvailable()) {
                    boolean feedBackMessage = displayMode.isFeedbackEnabled();
                    if (feedBackMessage) {
                        Dialog dialog = new Dialog(this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        // The dialog cannot be cancelled, so its button is the only way to finish.
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.custom_feedback_dailog);
                        dialog.getWindow().getAttributes().windowAnimations = R.style.PopUpPopOutAnimationWindowStyle;
                        Button customdialogbtn = dialog.findViewById(R.id.btn_dialog);
                        customdialogbtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                        dialog.show();
                    } else {
                        finish();
                    }
                } else {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                    builder.setTitle("Can't connect to Internet");
                    builder.setMessage("Record has been saved successfully and is Ready to Sync. It will be synced when device connects to Internet");
                    builder.setPositiveButton(getString(R.string.alert_dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    // This dialog also cannot be cancelled, so the user must confirm with OK
                    // before the activity closes.
                    builder.setCancelable(false);
                    Dialog dialog = builder.show();
                    dialog.setCanceledOnTouchOutside(false);

                }
            } else {
                ErrorDialogs.showOfflineModeDialog(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent settingsIntent = new Intent(ActForm.this, ActSettings.class);
                        startActivity(settingsIntent);
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            }
        } else {
            boolean feedbackenable = displayMode.isFeedbackEnabled();
            if (feedbackenable) {

                Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.custom_feedback_dailog);
                dialog.getWindow().getAttributes().windowAnimations = R.style.PopUpPopOutAnimationWindowStyle;
                Button customdialogbtn = dialog.findViewById(R.id.btn_dialog);
                customdialogbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        finish();
                    }
                });
                dialog.show();
            } else {
                finish();
            }
        }

    }

    /**
     * This is true only when some GPS widget captures on submit. Only then does submitRecord check
     * for a stored location. A null list gives false.
     */
    private boolean hasSubmitWidget() {
        if (widgetListManager.getWidgetArrayList() == null)
            return false;


        for (Widget item : widgetListManager.getWidgetArrayList()) {
            if (item instanceof GpsWidget) {
                GpsWidget gpsWidget = (GpsWidget) item;
                boolean onSubmit = GpsWidget.CaptureMode.ON_SUBMIT.equals(gpsWidget.getCaptureMode());
                if (onSubmit) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The widget being edited is committed first, so its latest value is part of the file-size
     * check and the validation.
     */
    private void submitRecord() {//submit
        commitCurrentWidget();
        if (!checkFileSize()) {
            return;
        }
        showValidations = true;
        loadSavedDraftDevices();
        ArrayList<String> childRecords = childRecordsByParent.get(assetFormObject.getUniqueId());
        // Child records that are still drafts block the submit, unless this screen was opened to
        // add a child record.
        if (!"com.axonator.ACTION_ADD_CHILD_RECORD".equals(action) && childRecords != null && !childRecords.isEmpty()) {
            AppUtils.showAlertDialog(this, "Error", "Childs are saved as draft, Please make it ready for submittion.", "Ok");
            return;
        }
        ElementInfo widgetHandler = WidgetUtils.findFirstIncomplete(widgetListManager.getWidgetArrayList());
        // Only kind 1 goes on to submit. Any other kind scrolls to the index held in width and
        // shows the validation alert.
        if (!(widgetHandler.kind != 1)) {
            if (assetFormObject == null)
                assetFormObject = buildRecordFromWidgets();
            else refreshRecord(assetFormObject);
            if (hasSubmitWidget()) {
                boolean ok = confirmForceSubmit(assetFormObject);
                if (!ok) {
                    return;
                }
            }
            widgetListManager.requestSubmit(this, "com.axonator.args.SUBMIT_TASK");
        } else {
            int incompleteIndex = widgetHandler.width;
            showValidations = true;
            widgetAdapter.setLiveUpdates(true);
            widgetAdapter.refresh();
            recyclerView.smoothScrollToPosition(incompleteIndex);
            // resetError is posted, so it runs after this method returns and not in the middle of
            // the refresh and scroll requests.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    validationErrorView.resetError();
                }
            });
            showValidationErrors();
        }
    }

    /**
     * Exceptions are caught, so a failure here never stops the caller.
     */
    private void dismissSnackbar() {
        try {
            if (snackbar != null && snackbar.H()) {
                snackbar.t();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void syncRecordData() {
        AnalyticsTracker.getInstance().trackFormSaved(AnalyticsKeys.submitted, assetFormObject.getSavedId());
        TrackingReporter.getInstance().submitAsset(assetFormObject.getUniqueId());
        SyncStarter syncHelper = new SyncStarter();
        // The toast appears only when a sync actually started.
        boolean synced = syncHelper.startDataSyncIfReady();
        if (synced) {
            AppUtils.showToastIfAttached(this, "Syncing Data");
        }
    }


    /**
     * If Bluetooth is off, the result comes back with request code 303, and no connection starts
     * here. If it is on, a connection starts only when there is no listener yet, so repeated calls
     * do not open a second one.
     */
    private void enableBluetooth() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBluetoothIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetoothIntent,
                    303);
        } else {
            if (actionListener == null) {
                initTorqueConnection();
            }
        }
    }



    /**
     * Removing pending callbacks first keeps at most one timeout queued, so each call restarts the
     * full 15000 ms window.
     */
    private void startTimeout() {
        try {
            removePendingCallbacks();
            mainHandler.postDelayed(timeoutRunnable, timeoutMillis);
        } catch (Exception e) {

        }
    }

    /**
     * Codes other than RESULT_OK only set the result and leave the activity open. saveAndFinish
     * relies on this when it passes 2 and then shows its own dialogs before calling finish.
     */
    private void finishWithResult(int resultCode2) {
        final Intent resultIntent2 = buildResultIntent();
        Log.e(logTag,"***ReadData ACT: initFinishActivity");
        if (this.actionListener != null) {
            Log.e(logTag,"***ReadData ACT: unarmed");
            // "$WP" is sent before the service is stopped. The 100 ms delay gives it time to go
            // out before stop() runs.
            this.actionListener.sendCommandIfConnected(this, "$WP");
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (actionListener != null) {
                        actionListener.stop();
                    }
                    if (resultIntent2 != null) {
                        if (hasAutoModeExtra) {
                            resultIntent2.putExtra("com.axonator.AUTO_MODE", autoMode);
                        }
                        // The reopen flag goes only with code 3 or RESULT_OK. The AUTO_MODE extra
                        // is added only if the launching intent carried it.
                        if (resultCode2 == 3 || resultCode2 == RESULT_OK) {
                            resultIntent2.putExtra("com.axonator.DATA_CHILD_RECORD_REOPEN", true);
                        }
                        setResult(resultCode2, resultIntent2);
                    } else {
                        setResult(resultCode2);
                    }
                    if (resultCode2 == RESULT_OK) {
                        // This reads IS_DRAFT from the launching intent, not the isDraft field. A
                        // record opened as a draft is never reopened automatically.
                        boolean isDraft = getIntent().getBooleanExtra("IS_DRAFT", false);
                        if (autoReopen && isLastPage && !isDraft) {
                            reopenRecord();
                        } else {
                            finish();
                        }
                    }
                }
            }, 100);
        } else {
            if (resultIntent2 != null) {
                if (hasAutoModeExtra) {
                    resultIntent2.putExtra("com.axonator.AUTO_MODE", autoMode);
                }
                if (resultCode2 == 3 || resultCode2 == RESULT_OK) {
                    resultIntent2.putExtra("com.axonator.DATA_CHILD_RECORD_REOPEN", true);
                }
                setResult(resultCode2, resultIntent2);
            } else {
                setResult(resultCode2);
            }
            if (resultCode2 == RESULT_OK) {
                boolean isDraft = getIntent().getBooleanExtra("IS_DRAFT", false);
                if (autoReopen && isLastPage && !isDraft) {
                    reopenRecord();
                } else {
                    finish();
                }
            }
        }

    }

    /**
     * Unbinding is skipped when no binding was made. Android throws IllegalArgumentException for
     * an unbound connection. Clearing the flag makes a second call skip it as well.
     */
    private void unbindBluetoothService() {
        if(bluetoothConnected) {
            unbindService(serviceConnection);
            bluetoothConnected = false;
        }
        disconnectSylvac();
        bluetoothService = null;
    }

    private void setupViews() {
        Toolbar toolbar = findViewById(R.id.form_toolbar_with_save_option);
        setSupportActionBar(toolbar);
        getSupportActionBar().t(true);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        // The position is 0-based and shown 1-based: position 0 gives "1. " followed by the field
        // name. The default of -1 means no prefix.
        int position = getIntent().getIntExtra("com.axonator.EXTRA_CHILD_ITEM_POSITION", -1);
        String title;
        if (position > -1) {
            title = String.valueOf(position + 1) + ". " + formData.getFieldName();
        } else {
            title = formData.getFieldName();
        }
        setTitle(title);

        // With autoReopen, the title shown is numbered from childCount instead. For example,
        // childCount 2 gives "3. " followed by the field name.
        if (childCount > -1 && autoReopen) {
            if (childCount > -1) {
                title = String.valueOf(childCount + 1) + ". " + formData.getFieldName();
            } else {
                title = formData.getFieldName();
            }
            getSupportActionBar().x(title);
        }
        recyclerView = findViewById(R.id.RecyclerActForm);
        relativeLayout = findViewById(R.id.helpViewContainer);
        progressBar = findViewById(R.id.progressBar4);
        helpView = findViewById(R.id.helpView);
        helpArrowButton = findViewById(R.id.btn_help_expand);
        validationErrorView = findViewById(R.id.validation_view);
        defectView = findViewById(R.id.defect_view);
        defectView.setDefectErrorViewListner(new DefectView.DefectErrorListener() {
            @Override
            public void onErrorHidden() {
                widgetAdapter.setHighlighted(false);
            }

            @Override
            public void onErrorShown() {
                widgetAdapter.setHighlighted(true);
            }
        });
        validationErrorView.setValidationErrorViewListner(new ValidationErrorView.ValidationErrorListener() {
            @Override
            public void onErrorHidden() {
                // The current widget is committed before the list is expanded or collapsed, so its
                // latest input is counted. Expansion happens only while at least one widget is
                // invalid.
                commitCurrentWidget();
                widgetAdapter.setExpanded(false);
            }

            @Override
            public void onErrorShown() {
                commitCurrentWidget();
                if (widgetListManager.getInvalidWidgetIdentifierMap().size() > 0) {
                    widgetAdapter.setExpanded(true);
                }
            }
        });
        String fieldHelp = formData.getFieldHelp();
        // Help that is null or empty hides the help container and loads an empty page.
        if (fieldHelp == null || fieldHelp.equals("")) {
            relativeLayout.setVisibility(View.GONE);
            helpView.loadData("", "text/html", "utf-8");
        } else {
            updateHeaderLayout();
            helpView.loadData(formData.getFieldHelp(), "text/html", "utf-8");
            relativeLayout.setVisibility(View.VISIBLE);
        }
        helpArrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The CHANGING transition is enabled so that the container's change in size is
                // animated when help is expanded or collapsed.
                relativeLayout.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
                if (!helpExpanded) {
                    expandHelpPanel();
                } else {
                    updateHeaderLayout();
                }
                helpExpanded = !helpExpanded;
            }
        });
        UserPrefs userPrefs = new UserPrefs(Axonator.getContext());
        // Exactly one path loads the widgets: either via the cache broadcaster or right away.
        if (!AppUtils.isEnabled() && userPrefs.isFormCachingEnabled() && !formData.isActive()) {
            initHelpBroadcaster();
        } else {
            loadWidgetsAsync();
        }
    }

    /**
     * Setting the field to null after stopping makes a repeated call do nothing.
     */
    private void releaseConnectionRequest() {
        if (connectionRequest != null) {
            connectionRequest.stopListening(this);
            connectionRequest = null;
        }
    }

    /**
     * Matching ignores case. Any exception, including a null subtype, gives false.
     */
    private boolean isTemperatureWidget(Widget itemWidget) {
        try {
            return itemWidget.getSubType().equals("TeGamTemperature") || itemWidget.getSubType().toLowerCase(Locale.ROOT)
                    .equals("TeGamTemperature".toLowerCase(Locale.ROOT));
        }catch (Exception e){
        }
        return false;
    }

    /**
     * Settings are filled in before the fields JSON is rebuilt from the current widgets.
     */
    private void refreshRecord(FormRecord form) {
        fillFormSettings(form);
        form.setFieldsJson(WidgetJsonBuilder.toWidgetJson(widgetListManager.getWidgetArrayList(), "").toString());
    }

    /**
     * The service is bound when it is missing or not bound. A device connection is requested only
     * once a Sylvac widget position is known.
     */
    private void connectIfFocused() {
        if (bluetoothService == null || !bluetoothConnected) {
            bindBleService();
        } else if (bluetoothService != null && sylvacWidgetPosition >= 0) {
            boolean result = bluetoothService.connect(sylvacDeviceAddress);
            Log.d(logTag, " onFocusObtained Connect request result= " + result + " widgetPositionSylvac " + sylvacWidgetPosition);
        }
    }

    /**
     * updateConnectionState is called only when the device state differs from bleConnected.
     * Without a service or address, the last known bleConnected is used.
     */
    private void updateSylvacStatus() {
        Log.d(logTag, "updateChildSylvacStatus= "+bleConnected);
        if (bluetoothService != null && sylvacDeviceAddress != null) {
            boolean isConnected = bluetoothService.isDeviceConnected(sylvacDeviceAddress);
            if (isConnected != bleConnected) {
                bleConnected = isConnected;
                updateConnectionState(R.string.connected, isConnected);
            } else {
                setWidgetEnabled(isConnected);
            }
        } else
            setWidgetEnabled(bleConnected);
    }


    /**
     * The lock flag is stored for this field's id before the adapter reflects the new state.
     */
    private void applyEditLock(boolean status) {
        DataStore dataStore = new DataStore(this);
        dataStore.useHelper();
        dataStore.setValueFlag(formData.getFieldId(), status);
        dataStore.reset();
        this.inlineMode = status;
        widgetAdapter.setSortable(status);
        widgetAdapter.refresh();
    }
}
