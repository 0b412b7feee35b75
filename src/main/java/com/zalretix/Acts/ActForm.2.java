package com.zalretix.Acts;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import action.ActionListener;
import app.ui2.FormAdapter;
import base.BaseActivity;
import app.bluetooth.BluetoothService;
import app.forms.FormCacheListener;
import collection.CollectionUtils;
import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;
import com.zalretix.ble.BluetoothLeService;
import com.zalretix.custom.DefectView;
import com.zalretix.digitalclipboard.R;
import app.model.Contact;
import app.model.DataSyncSettings;
import app.model.FormField;
import ui.list.FormEventListener;
import app.form.ui.FocusRequestListener;
import app.form.ui.TextValueHolder2;
import formview.WidgetActionListener;
import app.form.ui.WidgetViewHolder;
import app.form.AudioCaptureWidget;
import app.form.BarcodeWidget;
import app.form.ChoiceListWidget;
import app.form.ComputedValueWidget;
import app.form.DatePickerWidget;
import app.form.FileUploadWidget;
import app.form.ImageCaptureWidget;
import model.MediaCaptureWidget;
import model.QrScannerWidget;
import app.form.StaticMediaWidget;
import app.form.SwitchElement;
import app.form.TextFieldWidget;
import app.form.TimestampWidget;
import app.form.VideoCaptureWidget;
import model.Widget;
import app.onboarding.OnboardingPrefs;
import app.permission4.SylvacLocationPrompt;
import app.imagepicker.ImagePickListener;
import app.api3.ScriptEventHandler;
import form.FormSubmitter;
import app.util.AppLog;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.ReferenceManager;
import app.widget3.WidgetValidationListener;
import app.widget3.WidgetVisibilityListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ActForm extends BaseActivity implements PopupMenu.OnMenuItemClickListener, ActionListener, FormAdapter.SelectionListener, ImagePickListener, FormSubmitter,
        WidgetVisibilityListener, FormEventListener, ScriptEventHandler, WidgetValidationListener, FormCacheListener {

    private static final String logTag = ActForm.class.getSimpleName();
    BluetoothLeService bluetoothService;
    FormField formData;
    private DataSyncSettings dataSyncSettings;
    WidgetListManagerImp widgetListManager;
    RecyclerView recyclerView;
    FormAdapter widgetAdapter;

    private DefectView defectView;

    private String lastKey;
    private String formUid;

    private RelativeLayout relativeLayout;

    private ProgressBar progressBar;
    private String action;
    private SylvacLocationPrompt bluetoothScanner;
    SharedPreferences preferences;
    String sylvacDeviceName;
    String sylvacDeviceAddress;

    boolean autoAdvance = true;
    private boolean inlineMode = false;

    boolean hasUnsavedChanges = false;
    private boolean autoReopen = false;

    /**
     * Remembered device per widget guid, with the address in last name and the name in first name.
     */
    private ArrayList<Contact> pendingErrors = new ArrayList<>();
    /**
     * -1 means no Sylvac widget yet, and onFocusObtained ignores focus changes until it is set.
     */
    private int sylvacWidgetPosition = -1;

    /**
     * Tracks the BLE link from GATT broadcasts. Focus hand-off and auto-focus decisions read it.
     */
    boolean bleConnected = false;

    /**
     * Set while paused and consumed by the next service bind, which then skips the automatic
     * connect.
     */
    private boolean isPaused = false;

    boolean connectBusy = false;

    private Runnable timeoutRunnable = () -> onConnectTimeout();
    private long connectStartTime = System.currentTimeMillis();

    /**
     * Binding the BLE service starts a connect to the remembered Sylvac address. When the bind
     * comes after a pause, the pause flag is only cleared and no connect is made.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bluetoothService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            if (!bluetoothService.initialize()) {
                Log.e(logTag, "Unable to initialize Bluetooth");
            } else {
                if(isPaused){
                    isPaused = false;
                }else {
                    updateSylvacStatus();

                    // Cleared before connect() so a new request is not seen as still busy.
                    connectBusy = false;
                    boolean status1 = bluetoothService.connect(sylvacDeviceAddress);
                    Log.d(logTag, "onServiceConnected Connect request result=" + status1);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(logTag, "onServiceDisconnected request result= " + componentName);
        }

    };

    /**
     * Every broadcast except a disconnect clears connectBusy, so a new connect can be attempted
     * after any other GATT event.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.i(logTag, "GATT server. " + action);
            if ("com.zalretix.ble.ACTION_GATT_CONNECTED".equals(action)) {
                dismissProgressDialog();
                connectBusy = false;
                bleConnected = true;
                AppUtils.showToastIfAttached(ActForm.this, "Device is " + getString(R.string.connected));
                // The connect time is reset on each successful connection. Before the first one it
                // holds the activity creation time.
                connectStartTime = System.currentTimeMillis();
                updateConnectionState(R.string.connected, true);

            } else if ("com.zalretix.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
                dismissProgressDialog();
                bleConnected = false;
                updateConnectionState(R.string.disconnected, false);

            } else if ("com.zalretix.ble.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                dismissProgressDialog();
                connectBusy = false;

            } else if ("com.zalretix.ble.ACTION_DATA_AVAILABLE".equals(action)) {
                connectBusy = false;
                // The reading is passed on as-is. getStringExtra returns null when the extra is
                // missing.
                String data = intent.getStringExtra("com.zalretix.ble.EXTRA_DATA");

                pushSylvacValue(data);

            } else if ("com.zalretix.ble.ACTION_GATT_START_PROGRESS".equals(action)) {
                connectBusy = false;
                // The timeout starts before the progress dialog, so a connect that never reports
                // back still ends.
                startTimeout();
                showProgress("Device is connecting...Please wait...");

            }else {
                connectBusy = false;
                dismissProgressDialog();
            }


        }
    };

    WidgetActionListener formSettings = new WidgetActionListener() {
        @Override
        public void onAction(int position) {
            try {
                Log.d("***" + logTag, "onChangedFocus");
                // Only positions before the last widget are handled, so a change on the final
                // widget never moves focus or auto-submits. With 5 widgets, positions 0 to 3 act
                // and position 4 does nothing.
                if (widgetListManager != null && widgetListManager.getWidgetArrayList().size() > 0 && position < widgetListManager.getWidgetArrayList().size() - 1) {

                    Widget widget = widgetListManager.getWidgetArrayList().get(position);
                    // The delay grows as views need time to settle: 10 ms by default, 300 after
                    // focusing a video widget, plus 300 more if the target row must be scrolled
                    // into view (up to 600 ms).
                    long delayms = 10;
                    if (widget.isAutoFocusNext()) {

                        // The search only starts when the very next widget is a video, static
                        // media or hidden widget. If no later widget qualifies, widgetPosition
                        // stays at position + 1 and focus goes to that skipped widget.
                        int widgetPosition = position + 1;
                        Widget activeWidget = widgetListManager.getWidgetArrayList().get(widgetPosition);
                        // Skip media and hidden widgets to find the next widget that can take focus
                        if (activeWidget instanceof VideoCaptureWidget || activeWidget instanceof StaticMediaWidget || !activeWidget.isVisible()) {
                            // A visible video widget still gets focus first, and the delay rises
                            // to 300 ms so that focus change settles before the next one.
                            WidgetViewHolder holder = (WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(widgetPosition);
                            if (holder != null && activeWidget instanceof VideoCaptureWidget) {
                                holder.requestFocus();
                                delayms = 300;
                            }
                            for (int i = widgetPosition + 1; i < widgetListManager.getWidgetArrayList().size(); i++) {
                                Widget nextWidget = widgetListManager.getWidgetArrayList().get(i);
                                if (!(nextWidget instanceof VideoCaptureWidget) && !(nextWidget instanceof StaticMediaWidget) && nextWidget.isVisible()) {
                                    widgetPosition = i;
                                    break;
                                }
                            }
                        }

                        Widget finalActiveWidget = widgetListManager.getWidgetArrayList().get(widgetPosition);

                        // Device hand-off only happens when focus lands on a non-text widget and
                        // the field being left passed validation. Sylvac and TeGam fields drop the
                        // BLE link, and DMTorque fields get a wake command.
                        if (finalActiveWidget instanceof ChoiceListWidget || finalActiveWidget instanceof ImageCaptureWidget || finalActiveWidget instanceof FileUploadWidget || finalActiveWidget instanceof MediaCaptureWidget || finalActiveWidget instanceof AudioCaptureWidget || finalActiveWidget instanceof SwitchElement || finalActiveWidget instanceof TimestampWidget || finalActiveWidget instanceof ComputedValueWidget || finalActiveWidget instanceof DatePickerWidget) {
                            if (widget instanceof TextFieldWidget && !AppUtils2.isBlank(((TextFieldWidget) widget).getValidationStatus()) && ((TextFieldWidget) widget).getValidationStatus().equals("pass")) {
                                if (bleConnected) {
                                    // The plain equals is covered by the lowercase comparison, so
                                    // in effect the device type is matched case-insensitively. The
                                    // same pattern repeats below.
                                    if (widget.getDeviceType().equals("sylvac") || widget.getDeviceType().toLowerCase(Locale.ROOT).equals("sylvac".toLowerCase(Locale.ROOT))) {
                                        disconnectSylvac();
                                    }
                                }

                                if (bleConnected) {
                                    if (widget.getDeviceType().equals("TeGamTemperature") || widget.getDeviceType().toLowerCase(Locale.ROOT).equals("TeGamTemperature".toLowerCase(Locale.ROOT))) {
                                        // TeGam temperature devices share the Sylvac BLE link, so
                                        // they are disconnected the same way.
                                        disconnectSylvac();
                                    }
                                }

                                if (torqueConnected) {
                                    if (widget.getDeviceType().equals("DMTorque") || widget.getDeviceType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT))) {
                                        sendWakeCommand();
                                    }
                                }
                            }
                        }


                        if (widgetListManager != null && widgetListManager.getWidgetArrayList().size() > 0 && widgetPosition < widgetListManager.getWidgetArrayList().size()) {
                            try {

                                WidgetViewHolder holder = (WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(widgetPosition);
                                // A null holder means the target row is not laid out yet. Scroll
                                // to it and wait longer so it can be bound before focus is
                                // requested.
                                if (holder == null) {
                                    recyclerView.scrollToPosition(widgetPosition);
                                    delayms = delayms + 300;
                                }

                                final int finalWidgetPosition = widgetPosition;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Look the holder up again after the delay, because
                                            // scrolling may have bound a different holder to this
                                            // position.
                                            WidgetViewHolder holder = (WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(finalWidgetPosition);

                                            // Text-value holders are skipped unless the target is
                                            // a child-records widget. In that case no focus change
                                            // happens here.
                                            if (holder != null && (!(holder instanceof TextValueHolder2) || "childrecords-widget".equals(finalActiveWidget.getType()))) {
                                                // For numeric text fields and device-bound fields,
                                                // focus moves on only after a "pass" validation. A
                                                // failing non-device field keeps focus where it is.
                                                // A failing device field offers a new reading
                                                // instead.
                                                if (widget instanceof TextFieldWidget && (widget.getDeviceType().equals("sylvac") || ((TextFieldWidget) widget).getInputType().equals("numeric") || ((TextFieldWidget) widget).getInputType().equals("number") || ((TextFieldWidget) widget).getInputType().equals("decimal") || widget.getDeviceType().equals("DMTorque") || widget.getDeviceType().equals("TeGamTemperature") || widget.getDeviceType().toLowerCase(Locale.ROOT).equals("sylvac".toLowerCase(Locale.ROOT))|| widget.getDeviceType().toLowerCase(Locale.ROOT).equals("TeGamTemperature".toLowerCase(Locale.ROOT))  || widget.getDeviceType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT)))) {
                                                    if (!AppUtils2.isBlank(((TextFieldWidget) widget).getValidationStatus()) && ((TextFieldWidget) widget).getValidationStatus().equals("pass")) {
                                                        holder.requestFocus();
                                                        return;
                                                    }
                                                    if (!(widget.getDeviceType().equals("sylvac") || widget.getDeviceType().equals("DMTorque") || widget.getDeviceType().equals("TeGamTemperature") || widget.getDeviceType().toLowerCase(Locale.ROOT).equals("sylvac".toLowerCase(Locale.ROOT)) || widget.getDeviceType().toLowerCase(Locale.ROOT).equals("TeGamTemperature".toLowerCase(Locale.ROOT)) || widget.getDeviceType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT)))) {
                                                        return;
                                                    }

                                                    // Device reading failed validation: offer to take it again
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(ActForm.this, R.style.AlertDialogTheme);
                                                    builder.setIcon(R.drawable.ic_warning_yellow_24dp);
                                                    builder.setPositiveButton("Re-take", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int index) {
                                                            if (actionListener != null){
                                                                // Re-take asks the Bluetooth service for a new
                                                                // reading. Nothing happens when the service was
                                                                // never created.
                                                                actionListener.requestReading(ActForm.this, "$WS");
                                                            }

                                                        }
                                                    });
                                                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int index) {
                                                            // Cancel still moves focus to the next widget and
                                                            // keeps the failed value.
                                                            holder.requestFocus();
                                                        }
                                                    });
                                                    builder.setTitle("Out of spec limit");
                                                    builder.setMessage("do you want to take a reading again?");
                                                    builder.show();
                                                    return;
                                                }
                                                holder.requestFocus();
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }, delayms);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                        }


                    }


                    // Runs for every handled position, not only auto-focus ones. The extra 200 ms
                    // lets the focus runnable above finish before the form may be submitted.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Ends as the index of the last visible widget at or after
                                // position. With widgets 3 to 5 where only 3 is visible and
                                // position is 3, it stays 3.
                                int lastVisiblePosition = position;
                                for (int i = position; i < widgetListManager.getWidgetArrayList().size(); i++) {
                                    Widget foo = widgetListManager.getWidgetArrayList().get(i);
                                    if (foo.isVisible()) {
                                        lastVisiblePosition = i;
                                    }
                                }

                                // Auto-submit fires only when autoAdvance is on, the form was
                                // opened to add a child record, and no widget after this one is
                                // visible. Because the last position is excluded above, this means
                                // every later widget must be hidden.
                                if (autoAdvance && (position == lastVisiblePosition) && "com.axonator.ACTION_ADD_CHILD_RECORD".equals(action)) {
                                    // Barcode and QR widgets always qualify for auto-submit. Any
                                    // other widget qualifies only if it is a text field bound to a
                                    // Sylvac, DMTorque or TeGam device.
                                    if (!(widget instanceof BarcodeWidget) && !(widget instanceof QrScannerWidget)) {
                                        if (!(widget instanceof TextFieldWidget)) {
                                            return;
                                        }
                                        if (!(widget.getDeviceType().equals("sylvac") || widget.getDeviceType().equals("DMTorque") || widget.getDeviceType().equals("TeGamTemperature") || widget.getDeviceType().toLowerCase(Locale.ROOT).equals("sylvac".toLowerCase(Locale.ROOT)) || widget.getDeviceType().toLowerCase(Locale.ROOT).equals("TeGamTemperature".toLowerCase(Locale.ROOT)) || widget.getDeviceType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT)))) {
                                            return;
                                        }
                                    }
                                    // A text field submits only after its value passed validation.
                                    // While the fill-form onboarding can still show, the sync flag
                                    // is reset instead and nothing is submitted.
                                    if (widget instanceof TextFieldWidget) {
                                        if (!AppUtils2.isBlank(((TextFieldWidget) widget).getValidationStatus()) && ((TextFieldWidget) widget).getValidationStatus().equals("pass")) {
                                            if (OnboardingPrefs.canShowFillForm(ActForm.this)) {
                                                OnboardingPrefs.setAppSyncSeen(ActForm.this, false);
                                            } else {
                                                // Unsaved-changes is cleared and the torque service
                                                // disarmed before submitting, so the saved child is
                                                // not treated as dirty while the form reopens.
                                                hasUnsavedChanges = false;
                                                if (actionListener != null) {
                                                    Log.e(logTag, "***ReadData ACT: unarmed");
                                                    actionListener.disarm(ActForm.this, "$WP");
                                                }
                                                Log.d("***" + logTag, "Saved Child and re-open");
                                                submitForm();
                                            }
                                        }
                                    } else if (OnboardingPrefs.canShowFillForm(ActForm.this)) {
                                        OnboardingPrefs.setAppSyncSeen(ActForm.this, false);
                                    } else {
                                        submitForm();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, delayms + 200);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Moves the Sylvac or TeGam connection marker to whichever device field gains focus.
        // Nothing happens until a Sylvac widget position has been recorded.
        @Override
        public void onFocusObtained(int position, boolean hasFocus) {
            Log.d(logTag, "onFocusObtained " + position);
            if (hasFocus && sylvacWidgetPosition >= 0) {
                if (widgetListManager != null && widgetListManager.getWidgetArrayList().size() > 0 && position < widgetListManager.getWidgetArrayList().size() && position != -1) {
                    Widget active_childssssWidget = widgetListManager.getWidgetArrayList().get(position);

                    Widget widget = widgetListManager.getWidgetArrayList().get(sylvacWidgetPosition);
                    if (active_childssssWidget instanceof TextFieldWidget && (active_childssssWidget.getDeviceType().equals("sylvac") ||
                            active_childssssWidget.getDeviceType().toLowerCase(Locale.ROOT).equals("sylvac".toLowerCase(Locale.ROOT))||
                            active_childssssWidget.getDeviceType().equals("TeGamTemperature")||
                            active_childssssWidget.getDeviceType().toLowerCase(Locale.ROOT).equals("TeGamTemperature".toLowerCase(Locale.ROOT)))) {
                        Log.d(logTag, "onFocusObtained has sylvac" + position);
                        // A different device type on the newly focused field cannot reuse the
                        // current link, so it is dropped first.
                        if (!active_childssssWidget.getDeviceType().equals(widget.getDeviceType())) {
                            disconnectSylvac();
                        }

                        if (sylvacWidgetPosition != position) {
                            // Reload the last remembered device, since an earlier branch may have
                            // overwritten these fields for another widget.
                            sylvacDeviceName = preferences.getString("sylvacDeviceName", null);
                            sylvacDeviceAddress = preferences.getString("sylvacDeviceAddress", null);
                            Log.d(logTag, "onFocusObtained has sylvac focus" + position + " widgetPositionSylvac " + sylvacWidgetPosition);

                            // pendingErrors holds one Contact per widget guid: last name is the
                            // device address and first name the device name. When several match,
                            // the newest entry wins.
                            ArrayList<Contact> listContacts = (ArrayList<Contact>) CollectionUtils.filter(pendingErrors, item -> matchesGuid(active_childssssWidget, item));


                            if (listContacts.size() > 0) {
                                Log.d(logTag, "onFocusObtained has remember sylvac " + sylvacDeviceAddress);

                                Contact item = listContacts.get(listContacts.size() - 1);
                                // If the remembered address differs from the current one,
                                // disconnect and switch to this widget's device. A same address
                                // keeps the link and only moves the connected marker.
                                if (!item.getLastName().equals(sylvacDeviceAddress)) {
                                    Log.d(logTag, "onFocusObtained has sylvac no same address " + sylvacDeviceAddress + " item address " + item.getLastName());
                                    disconnectSylvac();
                                    sylvacDeviceAddress = item.getLastName();
                                    sylvacDeviceName = item.getFirstName();
                                    if (((TextFieldWidget) widget).isDeviceConnected()) {
                                        Log.d(logTag, "onFocusObtained has sylvac is previously connected ");
                                        ((TextFieldWidget) widget).setDeviceConnected(false);
                                        // RecyclerView throws if notified while computing a
                                        // layout, so each refresh is skipped in that state.
                                        if (!recyclerView.isComputingLayout()) {
                                            widgetAdapter.refreshItem(sylvacWidgetPosition);
                                        }
                                    }
                                    // Switching devices leaves this field unmarked. The scheduled
                                    // refresh handles connecting to the new address.
                                    sylvacWidgetPosition = position;
                                    scheduleSylvacRefresh();
                                } else {
                                    if (bleConnected) {
                                        Log.d(logTag, "onFocusObtained has sylvac same address connected " + bleConnected);
                                        ((TextFieldWidget) active_childssssWidget).setDeviceConnected(bleConnected);
                                        ((TextFieldWidget) widget).setDeviceConnected(false);
                                        if (!recyclerView.isComputingLayout()) {
                                            Log.d(logTag, "onFocusObtained has sylvac same address previous connected " + ((TextFieldWidget) widget).isDeviceConnected());

                                            // sylvacWidgetPosition only moves when the refresh can
                                            // run. During a layout pass the old position is kept.
                                            widgetAdapter.refreshItem(sylvacWidgetPosition);
                                            sylvacWidgetPosition = position;
                                            widgetAdapter.refreshItem(position);
                                            Log.d(logTag, "onFocusObtained has sylvac same address recently connected " + ((TextFieldWidget) active_childssssWidget).isDeviceConnected());
                                        }
                                        saveSylvacDevice(active_childssssWidget.getGuid());
                                    } else if (!bleConnected) {
                                        Log.d(logTag, "onFocusObtained has sylvac same address not connected" + bleConnected);
                                        if (((TextFieldWidget) widget).isDeviceConnected()) {
                                            ((TextFieldWidget) widget).setDeviceConnected(false);
                                            if (!recyclerView.isComputingLayout()) {
                                                widgetAdapter.refreshItem(sylvacWidgetPosition);
                                                Log.d(logTag, "onFocusObtained has sylvac same address previous connected " + ((TextFieldWidget) widget).isDeviceConnected());
                                            }
                                        }
                                        Log.d(logTag, "onFocusObtained has sylvac same address recently connected " + ((TextFieldWidget) active_childssssWidget).isDeviceConnected() + " widgetPositionSylvac " + sylvacWidgetPosition + " position " + position);
                                        sylvacWidgetPosition = position;
                                        scheduleSylvacRefresh();
                                    }
                                }


                            } else {
                                // With no remembered device for this widget, a multi-device field
                                // asks whether to connect to another device. Any other field
                                // inherits the current link.
                                if (((TextFieldWidget) active_childssssWidget).isMultiDevice()) {
                                    Log.d(logTag, "onFocusObtained is multi sylvac ");
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ActForm.this, R.style.AlertDialogTheme);
                                    builder.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int index) {
                                            disconnectSylvac();
                                            Log.d(logTag, "onFocusObtained is multi sylvac disconnect previous");
                                            if (((TextFieldWidget) widget).isDeviceConnected()) {
                                                ((TextFieldWidget) widget).setDeviceConnected(false);
                                                if (!recyclerView.isComputingLayout()) {
                                                    widgetAdapter.refreshItem(sylvacWidgetPosition);
                                                }
                                            }

                                            // Without the location or Bluetooth grant, only the
                                            // permission is requested. The device picker opens on
                                            // a later Connect.
                                            if (bluetoothScanner != null && !bluetoothScanner.isGranted()) {
                                                bluetoothScanner.requestPermission();
                                            } else {
                                                final boolean isTempratureWidget = isTemperatureWidget(active_childssssWidget);
                                                ReferenceManager.getInstance().openReference(ActForm.this, position, isTempratureWidget);
                                            }
                                        }
                                    });

                                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int index) {
                                            // Cancel keeps the existing link only when it is up.
                                            // When disconnected, nothing changes and the marker
                                            // stays on the old widget.
                                            if (bleConnected) {
                                                Log.d(logTag, "onFocusObtained is multi sylvac connect cancel");

                                                ((TextFieldWidget) active_childssssWidget).setDeviceConnected(bleConnected);
                                                Log.d(logTag, "onFocusObtained is multi sylvac previous connected " + ((TextFieldWidget) widget).isDeviceConnected() + sylvacWidgetPosition);
                                                ((TextFieldWidget) widget).setDeviceConnected(false);
                                                if (!recyclerView.isComputingLayout()) {
                                                    Log.d(logTag, "onFocusObtained is multi sylvac previous connected " + ((TextFieldWidget) widget).isDeviceConnected());
                                                    widgetAdapter.refreshItem(sylvacWidgetPosition);
                                                    sylvacWidgetPosition = position;
                                                    widgetAdapter.refreshItem(position);
                                                    Log.d(logTag, "onFocusObtained is multi sylvac recently connected " + ((TextFieldWidget) active_childssssWidget).isDeviceConnected() + sylvacWidgetPosition);
                                                }

                                                saveSylvacDevice(active_childssssWidget.getGuid());
                                            }
                                        }
                                    });
                                    builder.setTitle("Connect to other Sylvac Device");
                                    builder.setMessage("do you want to connect to other sylvac device?\nBy doing cancel you can continue with previously connected device.");
                                    builder.show();


                                } else {
                                    Log.d(logTag, "onFocusObtained is not a multi sylvac");

                                    if (bleConnected) {
                                        Log.d(logTag, "onFocusObtained is not a multi sylvac device connected " + bleConnected);
                                        ((TextFieldWidget) active_childssssWidget).setDeviceConnected(bleConnected);
                                        Log.d(logTag, "onFocusObtained is not a multi sylvac previous connected " + ((TextFieldWidget) widget).isDeviceConnected() + sylvacWidgetPosition);
                                        ((TextFieldWidget) widget).setDeviceConnected(false);
                                        if (!recyclerView.isComputingLayout()) {
                                            Log.d(logTag, "onFocusObtained is not a multi sylvac previous connected " + ((TextFieldWidget) widget).isDeviceConnected());
                                            widgetAdapter.refreshItem(sylvacWidgetPosition);
                                            sylvacWidgetPosition = position;
                                            widgetAdapter.refreshItem(position);
                                            Log.d(logTag, "onFocusObtained is not a multi sylvac recently connected " + ((TextFieldWidget) active_childssssWidget).isDeviceConnected() + sylvacWidgetPosition);
                                        }

                                        saveSylvacDevice(active_childssssWidget.getGuid());
                                    } else if (!bleConnected) {
                                        Log.d(logTag, "onFocusObtained is not a multi sylvac device not connected " + bleConnected);

                                        if (((TextFieldWidget) widget).isDeviceConnected()) {
                                            Log.d(logTag, "onFocusObtained is not a multi sylvac previous connected " + ((TextFieldWidget) widget).isDeviceConnected());
                                            ((TextFieldWidget) widget).setDeviceConnected(false);
                                            if (!recyclerView.isComputingLayout()) {
                                                widgetAdapter.refreshItem(sylvacWidgetPosition);
                                            }
                                        }
                                        Log.d(logTag, "onFocusObtained is not a multi sylvac recently connected " + ((TextFieldWidget) active_childssssWidget).isDeviceConnected() + " widgetPositionSylvac " + sylvacWidgetPosition + " position " + position);
                                        sylvacWidgetPosition = position;
                                        scheduleSylvacRefresh();
                                    }
                                }
                            }

                        } else {
                            Log.d(logTag, "onFocusObtained is same position prev widget " + ((TextFieldWidget) widget).isDeviceConnected() + " focus widget " + ((TextFieldWidget) active_childssssWidget).isDeviceConnected() + " widgetPositionSylvac " + sylvacWidgetPosition + " position " + position);
                            // Refocusing the same widget retries the connection only while
                            // disconnected, passing whether a connect is already in progress.
                            if (!bleConnected) {
                                onWidgetFocusObtained(position, connectBusy);
                            }

                        }
                    } else {
                        // Focus moved to a field with no Sylvac or TeGam device, so the BLE link
                        // is released.
                        disconnectSylvac();
                    }

                }

            }


        }

        // Compares guids, so the Contact's guid must be non-null.
        private boolean matchesGuid(Widget widget, Contact item) {
            return item.getGuid().equals(widget.getGuid());
        }
    };
    /**
     * The torque counterpart of the Sylvac hand-off above. It tracks the DMTorque field by
     * focusedWidgetPosition and looks up addresses in parameterMap by device key.
     */
    FocusRequestListener itemListener = new FocusRequestListener() {
        @Override
        public void onFocusRequest(int position, boolean requestFocusImmediately) {
            AppLog.log("Torque", "CrashInfo: onFocusObtained:" + position);
            if (requestFocusImmediately && focusedWidgetPosition >= 0) {
                if (widgetListManager != null && widgetListManager.getWidgetArrayList().size() > 0 && position < widgetListManager.getWidgetArrayList().size() && position > -1) {
                    Widget active_childssssWidget = widgetListManager.getWidgetArrayList().get(position);
                    Widget widget = widgetListManager.getWidgetArrayList().get(focusedWidgetPosition);
                    if (active_childssssWidget instanceof TextFieldWidget && (active_childssssWidget.getDeviceType().equals("DMTorque") || active_childssssWidget.getDeviceType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT)))) {
                        if (focusedWidgetPosition == position) {
                            // Refocusing the same torque field reconnects only when not connected,
                            // when its key has a known address, and when the service is idle or
                            // listening.
                            if (torqueConnected != true && parameterMap.containsKey(((TextFieldWidget) active_childssssWidget).getDeviceKey())) {
                                // 0 and 1: torque service is idle or listening
                                if (actionListener != null && (actionListener.getState() == 0 || actionListener.getState() == 1)) {
                                    connectToDeviceAddress(parameterMap.get(((TextFieldWidget) active_childssssWidget).getDeviceKey()), true);
                                }
                            }
                        } else {
                            if (parameterMap.containsKey(((TextFieldWidget) active_childssssWidget).getDeviceKey())) {
                                // Keep the link when the current key contains this field's key and
                                // the wrench is connected: just move the marker and resend the
                                // wrench settings. Otherwise connect to this field's address.
                                if (lastKey != null && lastKey.contains(((TextFieldWidget) active_childssssWidget).getDeviceKey()) && torqueConnected == true) {
                                    ((TextFieldWidget) active_childssssWidget).setDeviceConnected(torqueConnected);
                                    ((TextFieldWidget) widget).setDeviceConnected(false);
                                    if (!recyclerView.isComputingLayout()) {
                                        widgetAdapter.refreshItem(focusedWidgetPosition);
                                        focusedWidgetPosition = position;
                                        widgetAdapter.refreshItem(position);
                                    }
                                    configureWrench();
                                } else {
                                    ((TextFieldWidget) widget).setDeviceConnected(false);
                                    if (!recyclerView.isComputingLayout()) {
                                        widgetAdapter.refreshItem(focusedWidgetPosition);
                                        focusedWidgetPosition = position;
                                    }
                                    connectToDeviceAddress(parameterMap.get(((TextFieldWidget) active_childssssWidget).getDeviceKey()), true);
                                }
                            } else {
                                ((TextFieldWidget) widget).setDeviceConnected(false);
                                if (!recyclerView.isComputingLayout()) {
                                    widgetAdapter.refreshItem(focusedWidgetPosition);
                                    focusedWidgetPosition = position;
                                }
                                sendWakeCommand();
                            }
                        }
                    } else {
                        // Leaving a DMTorque field for any other widget while connected sends a
                        // wake command.
                        if (torqueConnected && widget instanceof TextFieldWidget && (widget.getDeviceType().equals("DMTorque") || widget.getDeviceType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT)))) {
                            sendWakeCommand();
                        }
                    }
                }

            }

        }
    };

    /**
     * -1 until a torque field is focused, and onFocusRequest ignores requests until then.
     */
    private int focusedWidgetPosition = -1;
    private boolean torqueConnected = false;
    private int retryLimit = 5;
    private String connectedDeviceName = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothService actionListener = null;
    /**
     * Maps a torque device key to the address passed to connectToDeviceAddress.
     */
    HashMap<String, String> parameterMap = new HashMap<>();
    ArrayList<String> deviceAddresses = new ArrayList<>();
    private boolean firstFocus = true;
    /**
     * Receives torque service events: 1 state change, 2 reading, 3 write echo, 4 device name, 5
     * toast. Other codes are ignored.
     */
    private final Handler mainHandler2 = new Handler() {
        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1: // connection state changed
                    switch (msg.arg1) {
                        case 3: // connected
                            torqueConnected = true;
                            dismissSnackbar();
                            updateTorqueStatus(R.string.title_connected_to);
                            break;
                        case 2: // connecting
                            torqueConnected = false;
                            showConnectingSnackbar();
                            updateTorqueStatus(R.string.title_connecting);
                            break;
                        case 1:
                        case 0:
                            torqueConnected = false;
                            dismissSnackbar();
                            updateTorqueStatus(R.string.title_not_connected);
                            break;
                        // Unknown states only hide the snackbar and leave torqueConnected
                        // unchanged.
                        default:
                            dismissSnackbar();
                            break;
                    }
                    break;
                case 3: // data written
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                    break;
                case 2: // data read

                    String readBuff = String.valueOf(msg.obj);
                    // Readings arrive with a CRLF terminator that is stripped before parsing, so
                    // "12.5\r\n" becomes "12.5".
                    String readMessage = readBuff.replace("\r\n", "");
                    parseReadData(readMessage);

                    break;

                case 4: // device name
                    // save the connected device's name
                    torqueConnected = true;
                    // A device-name message also means connected, so the wrench is configured here
                    // too.
                    connectedDeviceName = msg.getData().getString("device_name");
                    AppUtils.showToastIfAttached(ActForm.this, "Connected to " + connectedDeviceName);

                    updateTorqueStatus(R.string.title_connected_to);
                    configureWrench();
                    dismissSnackbar();

                    break;
                case 5: // toast
                    AppUtils.showToastIfAttached(ActForm.this, msg.getData().getString("toast"));
                    dismissSnackbar();
                    break;
            }
        }
    };

}
