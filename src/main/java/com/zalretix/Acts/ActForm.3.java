package com.zalretix.Acts;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.BaseBundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.action.ActionListener;
import app.analytics.AnalyticsTracker;
import app.api3.ScriptEventHandler;
import app.bluetooth.BluetoothService;
import app.db2.DataStore;
import app.forms.FormCacheListener;
import app.forms.FormCacheReceiver;
import app.form.ui.TextValueWidgetHolder;
import app.form.ui.WidgetViewHolder;
import app.imagepicker.ImagePickListener;
import app.model.AppSettings;
import app.model.Contact;
import app.model.FormField;
import app.model.FormRecord;
import app.permission4.SylvacLocationPrompt;
import app.ui2.FormAdapter;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.DeviceNavigator;
import app.widget3.WidgetValidationListener;
import app.widget3.WidgetVisibilityListener;
import app.widget4.WeakWidgetLookup;
import app.widget4.WidgetUtils;
import base.BaseActivity;
import collection.ListUtils;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;
import com.zalretix.ble.BluetoothLeService;
import com.zalretix.bluetooth.DeviceListActivity;
import com.zalretix.custom.DefectView;
import com.zalretix.custom.ValidationErrorView;
import com.zalretix.digitalclipboard.R;
import com.google.gson.reflect.TypeToken;
import form.FormSubmitter;
import json.JsonConverter;
import app.form.TextFieldWidget;
import model.Widget;
import ui.list.FormEventListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Form screen
 */

public class ActForm extends BaseActivity implements PopupMenu.OnMenuItemClickListener, ActionListener,
        FormAdapter.SelectionListener, ImagePickListener, FormSubmitter, WidgetVisibilityListener,
        FormEventListener, ScriptEventHandler, WidgetValidationListener, FormCacheListener {

    private static final String logTag;
    FormRecord assetFormCopy;
    HashMap<String, String> parameterMap;
    BluetoothLeService bluetoothService;
    FormRecord assetFormObject;
    FormField formData;
    WidgetListManagerImp widgetListManager;
    RecyclerView recyclerView;
    FormAdapter widgetAdapter;
    SharedPreferences preferences;
    String sylvacDeviceName;
    String sylvacDeviceAddress;
    boolean bleConnected = false;
    boolean connectBusy = false;
    boolean isDraft;
    private AppSettings displayMode;
    private String formKey;
    private SylvacLocationPrompt bluetoothScanner;
    private FormCacheReceiver connectionRequest;
    /**
     * -1 means no device widget is tracked.
     */
    private int sylvacWidgetPosition = -1;
    private int focusedWidgetPosition;
    /**
     * True once bindService has accepted the bind request.
     */
    private boolean bluetoothConnected = false;
    private BluetoothAdapter bluetoothAdapter;
    private String pendingDeviceAddress;
    private ValidationErrorView validationErrorView;
    private DefectView defectView;
    private boolean torqueConnected;
    private boolean autoAdvance;
    private ImageButton helpArrowButton;
    private final ServiceConnection serviceConnection;
    private RelativeLayout relativeLayout;
    private String action;
    private boolean inlineMode = false;
    private ArrayList<Contact> pendingErrors = new ArrayList<>();
    private BluetoothService actionListener;

    private void applyFullscreen() {
        // Fullscreen flags and the hidden action bar apply only in kiosk mode.
        if (displayMode.isKioskMode()) {
            Window window = this.getWindow();
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    private void showConnectionIssueDialog(Widget widget) {
        // Any progress dialog closes first. The warning appears only when the service reports no
        // connection, and bluetoothService must be non-null.
        dismissProgressDialog();
        if (!bluetoothService.isConnected()) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
            dlgAlert.setIcon(R.drawable.ic_warning_yellow_24dp);
            dlgAlert.setPositiveButton("Disconnect", new DisconnectClickListener(widget));
            dlgAlert.setNegativeButton("Cancel", null);
            dlgAlert.setTitle("Connection Issue");
            dlgAlert.setMessage("There is an issue with the connection to the temperature device. Please try again after disconnecting and reconnecting.");
            dlgAlert.show();
        }
    }

    private void applyOrientation() {
        if (displayMode.isKioskMode()) {
            // Any orientation other than exactly "landscape" gives portrait.
            if (displayMode.getOrientation().equals("landscape"))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void startSylvacMeasurement(int position, int sylvacWidgetPosition, String sylvacDeviceName, long measurementTime) {
        // The BLE service is unbound before leaving for the measurement screen.
        unbindBluetoothService();
        DeviceNavigator.getInstance().openMeasurement(this, widgetListManager, position, sylvacWidgetPosition, sylvacDeviceName,
                formData.getFormName(), isDraft, formData.getFormId(), measurementTime, autoAdvance, sylvacDeviceName, inlineMode);
        // Analytics logs the widget at sylvacWidgetPosition, not the one at position.
        AnalyticsTracker.getInstance().trackWidget((Widget) widgetListManager.getWidgetArrayList().get(sylvacWidgetPosition));
    }

    private void bindBleService() {
        Intent bindIntent = new Intent(this, BluetoothLeService.class);
        // This records whether the bind request was accepted, not whether a device is connected.
        // BIND_AUTO_CREATE starts the service if it is not running.
        bluetoothConnected = bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void showDefectView() {
        defectView.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the error view's space in the layout.
        validationErrorView.setVisibility(View.INVISIBLE);
        if (widgetAdapter != null) {
            widgetAdapter.setDefectMode(true);
        }
        defectView.refresh();
    }

    private void updateHeaderLayout() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) relativeLayout.getLayoutParams();
        // Position "b" pins the help panel to the bottom of the parent; any other value places it
        // under the toolbar.
        if (displayMode.getHelpSettings().getPosition().equals("b")) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            params.addRule(RelativeLayout.BELOW, R.id.form_toolbar_with_save_option);
        }
        // The density factor is applied twice. With density 2 and a help height of 150, the height
        // is 2 * (150 * 2) / 3 = 200 px, truncated to int.
        float density = getResources().getDisplayMetrics().density;
        params.height = (int) (density * (displayMode.getHelpSettings().getHeight() * density) / 3.0f);
        relativeLayout.setLayoutParams(params);
        helpArrowButton.setImageResource(R.drawable.ic_arrow_down_form_help);
    }

    private void sendPendingCommands() {
        // -1 means no widget has focus. The focused widget must be a TextFieldWidget, because it
        // is cast without a check.
        if (focusedWidgetPosition > -1) {
            final Widget widget = (Widget) widgetListManager.getWidgetArrayList().get(focusedWidgetPosition);
            if (!AppUtils.isEmpty(((TextFieldWidget) widget).getWrenchMode())) {
                actionListener.sendCommand(this, "!W2," + ((TextFieldWidget) widget).getWrenchMode());
            }
            if (!AppUtils.isEmpty(((TextFieldWidget) widget).getUnit())) {
                // The unit command is posted 50 ms after the wrench mode command is sent, which
                // keeps this order when both are set.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        actionListener.sendCommand(ActForm.this, "!B0," + BluetoothService.toUnitCode(((TextFieldWidget) widget).getUnit()));
                    }
                }, 50);
            }
        }
    }

    private void sendProgramCommands(final TextFieldWidget widget) {
        try {
            // The program string holds fixed-order fields: unit, algorithm, direction, threshold,
            // cycle time, then a constant tail. A missing field falls back to a two-character
            // default, so later fields keep their positions.
            String programString = "";
            String algoNumber = "1";
            if (!AppUtils.isEmpty(widget.getUnit())) {
                programString = programString + toHexString(BluetoothService.toUnitCode(widget.getUnit()));
            } else {
                programString = programString + "00";
            }
            if (!AppUtils.isEmpty(widget.getAlgorithm())) {
                programString = programString + toHexString(BluetoothService.toAlgorithmCode(widget.getAlgorithm()));
                algoNumber = BluetoothService.toAlgorithmCode(widget.getAlgorithm());
            } else {
                programString = programString + "01";
            }
            if (!AppUtils.isEmpty(widget.getDirection())) {
                if (widget.getDirection().equals("CCW")) {
                    programString = programString + "01";
                } else {
                    programString = programString + "00";
                }
            } else {
                programString = programString + "00";
            }
            // Algorithm code "5" always sends threshold "64" and ignores the widget's threshold.
            // 0x64 is 100, the same value the step-by-step path sends for this algorithm.
            if (algoNumber.equals("5")) {
                programString = programString + "64";
            } else {
                if (!AppUtils.isEmpty(widget.getThreshold())) {
                    programString = programString + toHexString(widget.getThreshold());
                } else {
                    programString = programString + "32";
                }
            }
            if (!AppUtils.isEmpty(widget.getCycleTime())) {
                programString = programString + toHexString(widget.getCycleTime());
            } else {
                programString = programString + "3C";
            }
            programString = programString + "01190000";

            // One byte per character, so the array is as long as the string. Every byte falls in
            // 0x30-0x3F, so new String() yields plain ASCII text.
            final byte[] byteArray = new byte[programString.length()];
            for (int i = 0; i < programString.length(); i++) {
                // Each character c becomes the byte 0x3c. Digits 0-9 keep their own ASCII code and
                // A-F become ':' through '?'; for example "3C" becomes bytes 0x33 0x3C, sent as
                // "3<". A character that is not a hex digit makes Integer.decode throw, which
                // lands in the catch below.
                byteArray[i] = Integer.decode("0x" + "3" + programString.charAt(i)).byteValue();
            }
            // The program command goes out 500 ms later and the progress dialog closes 5.5 s
            // later, both on the main looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    actionListener.sendCommand(ActForm.this, "!S6," + new String(byteArray));
                }
            }, 500);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                }
            }, 5500);
        } catch (Exception exp) {
            // Any failure while building the program string happens before the two handlers below
            // are posted. In that case nothing from the program path is sent, and the settings go
            // out one by one instead.
            sendDeferredCommands(widget);
        }
    }

    private void refreshItemView(int position) {
        WidgetViewHolder viewHolder = (WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        // The holder is null when the item has no laid-out view, and then nothing is refreshed.
        if (viewHolder != null) {
            if (viewHolder instanceof TextValueWidgetHolder) {
                ((TextValueWidgetHolder) viewHolder).refreshValue();
            } else {
                viewHolder.refresh();
            }
        }
    }

    /**
     * Each setting is posted with its own delay, from 300 ms to 1400 ms in 100 ms steps. The
     * device therefore receives them in this fixed order, with "$WI" first and the timestamp last.
     * A skipped setting leaves a gap but does not reorder the rest. The runnables read the
     * widget's values when they run, not when they are posted.
     */
    private void sendDeferredCommands(final TextFieldWidget widget) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                actionListener.sendCommand(ActForm.this, "$WI");
            }
        }, 300);

        if (!AppUtils.isEmpty(widget.getAlgorithm())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    actionListener.sendCommand(ActForm.this, "!B1," + BluetoothService.toAlgorithmCode(widget.getAlgorithm()));
                }
            }, 600);
        }
        if (!AppUtils.isEmpty(widget.getUnit())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    actionListener.sendCommand(ActForm.this, "!B0," + BluetoothService.toUnitCode(widget.getUnit()));
                }
            }, 700);
        }
        if (!AppUtils.isEmpty(widget.getCycleTime())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    actionListener.sendCommand(ActForm.this, "!B9," + widget.getCycleTime());
                }
            }, 800);
        }
        if (!AppUtils.isEmpty(widget.getThreshold())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With algorithm code "5" the threshold is always sent as 100, whatever the
                    // widget holds.
                    if (BluetoothService.toAlgorithmCode(widget.getAlgorithm()).equals("5"))
                        actionListener.sendCommand(ActForm.this, "!B5,100");
                    else
                        actionListener.sendCommand(ActForm.this, "!B5," + widget.getThreshold());
                }
            }, 900);
        }
        if (!AppUtils.isEmpty(widget.getDirection())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only "CCW" sends a direction command; any other direction sends nothing.
                    if (widget.getDirection().equals("CCW")) {
                        actionListener.sendCommand(ActForm.this, "!B4," + "1");
                    }
                }
            }, 1000);
        }
        if (!AppUtils.isEmpty(widget.getMinValue())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    actionListener.sendCommand(ActForm.this, "!F0," + widget.getMinValue());
                }
            }, 1100);
        }
        if (!AppUtils.isEmpty(widget.getMaxValue())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    actionListener.sendCommand(ActForm.this, "!F1," + widget.getMaxValue());
                }
            }, 1200);
        }
        if (!AppUtils.isEmpty(widget.getWrenchMode())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    actionListener.sendCommand(ActForm.this, "!W2," + widget.getWrenchMode());
                }
            }, 1300);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                actionListener.sendCommand(ActForm.this, "$WK," + AppUtils2.currentTimestamp());
            }
        }, 1400);
    }

    /**
     * Action for ok callback for user confirmation
     */
    private void onExitAddChildConfirmed(DialogInterface dialog, int which) {
        commitCurrentWidget();
        // The draft is saved only for the add-child action; the edited widget is committed first
        // in either case.
        if ("com.axonator.ACTION_ADD_CHILD_RECORD".equals(action)) {
            saveDraftDevice();
        }
        finishWithResult(1);
        this.finish();
    }

    private void connectFromIntent(Intent initIntent, boolean recursively) {
        // The torque connection is restarted even when the intent carries no extras or no address.
        restartTorqueConnection();
        BaseBundle extras = initIntent.getExtras();
        if (extras == null) {
            return;
        }
        String deviceAddress = extras.getString(DeviceListActivity.DEVICE_ADDRESS_EXTRA);
        // pendingDeviceAddress is overwritten, with null when the extra is missing.
        pendingDeviceAddress = extras.getString(DeviceListActivity.DEVICE_ADDRESS_EXTRA);
        if (deviceAddress == null) {
            return;
        }
        // The next two lines dereference bluetoothAdapter and actionListener, so both must be
        // non-null once enableBluetooth returns.
        if (bluetoothAdapter == null || actionListener == null) {
            enableBluetooth();
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        actionListener.connect(device, recursively);
    }

    private void connectToDeviceAddress(String deviceAddress, boolean recursively) {
        if (deviceAddress == null) {
            return;
        }
        // Unlike connectFromIntent, a null address returns before the torque connection is
        // restarted.
        restartTorqueConnection();
        pendingDeviceAddress = deviceAddress;
        if (bluetoothAdapter == null || actionListener == null) {
            enableBluetooth();
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        actionListener.connect(device, recursively);
    }

    private void onDialogDismissed(DialogInterface dialog, int which) {
        commitCurrentWidget();
        dialog.dismiss();
    }

    private void scheduleSylvacRefresh() {
        connectBusy = false;
        // connectBusy is cleared now, and connectIfFocused runs 500 ms later.
        new Handler().postDelayed(this::connectIfFocused, 500);
    }

    /**
     * Action for ok callback for user confirmation
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        commitCurrentWidget();
        finishWithResult(1);
        this.finish();
    }

    private void restoreSylvacConnection() {
        // Saved devices are stored as a JSON list of Contact. When the preference is absent, the
        // current pendingErrors list is kept.
        String sylvacPreferences = this.preferences.getString("sylvacDevices", null);
        if (sylvacPreferences != null) {
            JsonConverter converter = new JsonConverter();
            Type type = new TypeToken<ArrayList<Contact>>() {
            }.getType();
            pendingErrors = (ArrayList) converter.fromJson(sylvacPreferences, type);
        }
        // Restoring happens only when the tracked device widget is at index 0; otherwise
        // connectBusy is set and nothing connects.
        if (sylvacWidgetPosition == 0) {
            // Without scan permission, the permission is requested and the method stops here with
            // connectBusy set.
            if (bluetoothScanner != null && !bluetoothScanner.isGranted()) {
                bluetoothScanner.request();
                connectBusy = true;
                return;
            }
            sylvacDeviceName = this.preferences.getString("sylvacDeviceName", null);
            sylvacDeviceAddress = this.preferences.getString("sylvacDeviceAddress", null);
            if (pendingErrors.size() > 0) {
                final Widget widget = (Widget) widgetListManager.getWidgetArrayList().get(sylvacWidgetPosition);
                ArrayList<Contact> errorsWithSylvacSerial = (ArrayList) ListUtils
                        .filter(pendingErrors, pendingError -> ActForm.matchesWidgetDevice(widget, pendingError));
                if (errorsWithSylvacSerial.size() > 0) {
                    // A saved entry matching this widget overrides the name and address read from
                    // preferences.
                    Contact pendingError = errorsWithSylvacSerial.get(errorsWithSylvacSerial.size() - 1);
                    sylvacDeviceName = pendingError.getName();
                    sylvacDeviceAddress = pendingError.getAddress();
                }
            }
            // Connect directly when the service is bound or no address is known; otherwise bind
            // first.
            if (bluetoothService != null && (bluetoothConnected || AppUtils.isEmpty(sylvacDeviceAddress))) {
                if (bluetoothService != null && sylvacWidgetPosition >= 0) {
                    boolean result = bluetoothService.connect(sylvacDeviceAddress);
                    Log.d(logTag, "Connect request result=" + result);
                }
            } else {
                bindBleService();
            }
        } else {
            connectBusy = true;
        }
    }

    private void connectPendingSylvac() {
        // Only the widget at index 0 is handled.
        if (focusedWidgetPosition == 0) {
            if (bluetoothScanner != null && !bluetoothScanner.isGranted()) {
                bluetoothScanner.request();
            } else {
                if (!torqueConnected) {
                    final Widget widget = (Widget) widgetListManager.getWidgetArrayList().get(focusedWidgetPosition);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This runs 300 ms later and reads parameterMap at that time. The map
                            // links a widget's device key to a device address.
                            if (parameterMap.containsKey(((TextFieldWidget) widget).getDeviceKey())) {
                                if (actionListener != null) {
                                    // An established connection is left alone; only a disconnected
                                    // or connecting state triggers a new connect.
                                    if (actionListener.getState() == BluetoothProfile.STATE_DISCONNECTED
                                            || actionListener.getState() == BluetoothProfile.STATE_CONNECTING) {
                                        connectToDeviceAddress(parameterMap.get(((TextFieldWidget) widget).getDeviceKey()), true);
                                    }
                                }
                            }
                        }
                    }, 300);
                }
            }
        }
    }

    /**
     * Action for cancel callback for user confirmation
     */
    private void onCancelDismissed(DialogInterface dialog, int which) {
        commitCurrentWidget();
        dialog.dismiss();
    }

    private void onWidgetFocusObtained(final int position, boolean disconnected) {
        // Sylvac widgets which might need to be reconnected.
        if (sylvacWidgetPosition >= 0 && widgetListManager != null && widgetListManager.getWidgetArrayList().size() > 0
                && position < widgetListManager.getWidgetArrayList().size() && position != -1) {
            // This runs only when a device widget is tracked and position is a valid index; -1 and
            // out-of-range positions are ignored.
            final Widget widget = (Widget) widgetListManager.getWidgetArrayList().get(position);
            final Widget sylvacWidget = (Widget) widgetListManager.getWidgetArrayList().get(sylvacWidgetPosition);
            if (widget instanceof TextFieldWidget) {
                if (widget.getDeviceType().equals("sylvac")
                        || widget.getDeviceType().toLowerCase(Locale.ROOT).equals("sylvac".toLowerCase(Locale.ROOT))
                        || widget.getDeviceType().equals("TeGamTemperature")
                        || widget.getDeviceType().toLowerCase(Locale.ROOT).equals("TeGamTemperature".toLowerCase(Locale.ROOT))) {
                    Log.d(logTag, "onFocusObtained has sylvac" + position);
                    // Moving to a widget of another device type drops the current link first.
                    if (!widget.getDeviceType().equals(sylvacWidget.getDeviceType())) {
                        disconnectSylvac();
                    }
                    // && binds tighter than ||. This branch runs when focus moved to a different
                    // device widget, or when the same widget reports a disconnect while no BLE
                    // link is up.
                    if (sylvacWidgetPosition != position || disconnected && !bleConnected) {
                        Log.d(logTag, "onFocusObtained has sylvac " + position + " widgetPositionSylvac " + sylvacWidgetPosition);
                        ArrayList<Contact> errorsWithSylvacSerial = (ArrayList) ListUtils
                                .filter(pendingErrors, pendingError -> ActForm.matchesWidgetDeviceId(widget, pendingError));
                        if (errorsWithSylvacSerial.size() > 0) {
                            sylvacDeviceName = this.preferences.getString("sylvacDeviceName", null);
                            sylvacDeviceAddress = this.preferences.getString("sylvacDeviceAddress", null);
                            Log.d(logTag, "onFocusObtained has sylvac " + sylvacDeviceAddress);
                            // When several saved devices match this widget, the last one in the
                            // list wins.
                            Contact pendingError = errorsWithSylvacSerial.get(errorsWithSylvacSerial.size() - 1);
                            // disconnectSylvac clears the cached name and address, so the new ones
                            // are assigned only after it returns.
                            if (!pendingError.getAddress().equals(sylvacDeviceAddress)) {
                                Log.d(logTag, "onFocusObtained has sylvac no same address" + sylvacDeviceAddress + pendingError.getAddress());
                                disconnectSylvac();
                                sylvacDeviceAddress = pendingError.getAddress();
                                sylvacDeviceName = pendingError.getName();
                                if (((TextFieldWidget) sylvacWidget).isDeviceConnected()) {
                                    ((TextFieldWidget) sylvacWidget).setDeviceConnected(false);
                                    if (!recyclerView.isComputingLayout())
                                        widgetAdapter.refreshItem(sylvacWidgetPosition);
                                }
                                sylvacWidgetPosition = position;
                                scheduleSylvacRefresh();
                            } else if (bleConnected) {
                                Log.d(logTag, "onFocusObtained has sylvac same address connected" + bleConnected);
                                ((TextFieldWidget) widget).setDeviceConnected(bleConnected);
                                ((TextFieldWidget) sylvacWidget).setDeviceConnected(false);
                                // The two refreshes and the move of sylvacWidgetPosition happen
                                // together. While the RecyclerView is computing a layout none of
                                // them run, because notifying the adapter then throws.
                                if (!recyclerView.isComputingLayout()) {
                                    widgetAdapter.refreshItem(sylvacWidgetPosition);
                                    sylvacWidgetPosition = position;
                                    widgetAdapter.refreshItem(position);
                                }
                                saveSylvacDevice(widget.getIdentifier());
                            } else if (!bleConnected) {
                                Log.d(logTag, "onFocusObtained has sylvac same address connected" + bleConnected);
                                if (((TextFieldWidget) sylvacWidget).isDeviceConnected()) {
                                    ((TextFieldWidget) sylvacWidget).setDeviceConnected(false);
                                    if (!recyclerView.isComputingLayout())
                                        widgetAdapter.refreshItem(sylvacWidgetPosition);
                                }
                                sylvacWidgetPosition = position;
                                scheduleSylvacRefresh();
                            }
                        } else {
                            // The widget asks before switching. Connect drops the current link and
                            // opens the device picker; Cancel keeps the previously connected
                            // device and moves its connected flag to this widget.
                            if (((TextFieldWidget) widget).shouldAskForDevice()) {
                                sylvacDeviceName = this.preferences.getString("sylvacDeviceName", null);
                                sylvacDeviceAddress = this.preferences.getString("sylvacDeviceAddress", null);
                                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this,
                                        R.style.AlertDialogTheme);
                                dlgAlert.setPositiveButton("Connect",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                disconnectSylvac();
                                                if (((TextFieldWidget) sylvacWidget).isDeviceConnected()) {
                                                    ((TextFieldWidget) sylvacWidget).setDeviceConnected(false);
                                                    if (!recyclerView.isComputingLayout()) {
                                                        widgetAdapter.refreshItem(sylvacWidgetPosition);
                                                    }
                                                }
                                                // The picker opens when there is no permission
                                                // prompt or permission is already granted; otherwise
                                                // permission is requested and no picker is shown.
                                                if (bluetoothScanner == null
                                                        || bluetoothScanner.isGranted()) {
                                                    boolean isTegam = isTemperatureWidget(widget);
                                                    DeviceNavigator.getInstance().openDevicePicker(ActForm.this, position, isTegam);
                                                } else {
                                                    bluetoothScanner.request();
                                                }
                                            }
                                        });
                                dlgAlert.setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                if (bleConnected) {
                                                    ((TextFieldWidget) widget).setDeviceConnected(bleConnected);
                                                    ((TextFieldWidget) sylvacWidget).setDeviceConnected(false);
                                                    if (!recyclerView.isComputingLayout()) {
                                                        widgetAdapter.refreshItem(sylvacWidgetPosition);
                                                        sylvacWidgetPosition = position;
                                                        widgetAdapter.refreshItem(position);
                                                    }
                                                    saveSylvacDevice(widget.getIdentifier());
                                                }
                                            }
                                        });
                                dlgAlert.setTitle("Connect to other Sylvac Device");
                                dlgAlert.setMessage("do you want to connect to other sylvac device?\nBy doing " +
                                        "cancel you can continue with previously connected device.");

                                dlgAlert.show();
                            } else if (bleConnected) {
                                ((TextFieldWidget) widget).setDeviceConnected(bleConnected);
                                ((TextFieldWidget) sylvacWidget).setDeviceConnected(false);
                                if (!recyclerView.isComputingLayout()) {
                                    widgetAdapter.refreshItem(sylvacWidgetPosition);
                                    sylvacWidgetPosition = position;
                                    widgetAdapter.refreshItem(position);
                                }
                                saveSylvacDevice(widget.getIdentifier());
                            } else if (sylvacDeviceAddress == null) {
                                if (bluetoothScanner == null || bluetoothScanner.isGranted()) {
                                    boolean isTegam = isTemperatureWidget(widget);
                                    DeviceNavigator.getInstance().openDevicePicker(this, position, isTegam);
                                } else {
                                    bluetoothScanner.request();
                                }
                            } else {
                                // A device address is known. The old widget is marked
                                // disconnected, tracking moves to this widget, and a reconnect
                                // follows 500 ms later.
                                if (((TextFieldWidget) sylvacWidget).isDeviceConnected()) {
                                    ((TextFieldWidget) sylvacWidget).setDeviceConnected(false);
                                    if (!recyclerView.isComputingLayout())
                                        widgetAdapter.refreshItem(sylvacWidgetPosition);
                                }
                                sylvacWidgetPosition = position;
                                scheduleSylvacRefresh();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the summary of the current widget values into formField; the form id comes from
     * formData.
     */
    private void fillFormSettings(FormRecord formField) {
        WidgetUtils.WidgetSummary summary = WidgetUtils
                .summarize(new WeakWidgetLookup(widgetListManager.getWidgetIdentifierMap()), formData);
        formField.setLeftValue(summary.leftValue);
        formField.setRightValue(summary.rightValue);
        formField.setFormId(formData.getFormId());
        formField.setLatitude(summary.latitude);
        formField.setLongitude(summary.longitude);
        formField.setImageUrl(summary.imageUrl);
        formField.setSelectedImage(summary.selectedImage);
        formField.setSelectedImageName(summary.selectedImageName);
    }

    private void exitWithResult() {
        commitCurrentWidget();
        // The edited widget is committed before the record is updated; result code 3.
        saveFormRecord();
        finishWithResult(3);
        finish();
    }

    private void closeFormAndFinish() {
        // The copy is bound to this activity before delete(); result code 4.
        assetFormCopy.bindContext(this);
        assetFormCopy.delete();
        finishWithResult(4);
        finish();
    }

    private void saveFormRecord() {
        DataStore db = new DataStore(Axonator.getContext());
        // The store is opened and closed around a single update.
        db.open();
        db.updateRecord(assetFormObject.getRecordId());
        db.close();
    }

    private void disconnectSylvac() {
        Log.d(logTag, "onFocusObtained disconnectSylvac method call");
        if (bluetoothService != null) {
            sylvacDeviceName = null;
            sylvacDeviceAddress = null;
            bleConnected = false;
            Log.d(logTag, "onFocusObtained before calling disconnect ");
            bluetoothService.disconnect();
            Log.d(logTag, "onFocusObtained actually disconnectSylvac");
        }
        // connectBusy is set even when there is no service; the cached name and address are
        // cleared only when there is one.
        connectBusy = true;
    }

    private void initHelpBroadcaster() {
        connectionRequest = FormCacheReceiver.getInstance();
        // Listening is tied to the current form id, so formData must be set first.
        connectionRequest.startListening(this, this, formData.getFormId());
    }

    private void sendWakeCommand() {
        try {
            if (actionListener != null) {
                actionListener.writeCommand(this, "$WP");
                // The listener is stopped and reinitialised 300 ms after "$WP" is written.
                // actionListener is checked again because it may be cleared in between.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (actionListener != null)
                            actionListener.stop();
                        initTorqueConnection();
                    }
                }, 300);
            }
        } catch (Exception exp) {
        }
    }
}
