/*
 * Shows the child widgets of one sub-form in a RecyclerView and feeds readings from two kinds of
 * Bluetooth instruments into text widgets: a BLE device, through a bound BluetoothLeService and a
 * broadcast receiver, and a classic Bluetooth torque device, through BluetoothService and a
 * message Handler. setupView builds the list, finds the first widget of each instrument kind,
 * binds or creates the matching service and restores device addresses saved in SharedPreferences.
 * Focus callbacks from the adapter move the active instrument position, connecting or
 * disconnecting as the user walks the list, and incoming readings are written into the view holder
 * at that position. Value changes go through onItemSelected, which recomputes dependent widgets,
 * raises change events and rewrites the sub-form's answer JSON. Child records open in ActForm
 * under request code 2101, and their results are merged back in onActivityResult.
 */
package app.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.Acts.ActForm;
import com.zalretix.Acts.ActTraverseWidgets;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;
import com.zalretix.ble.BluetoothLeService;
import com.zalretix.ble.DeviceScanActivity;
import com.zalretix.bluetooth.DeviceListActivity;
import com.zalretix.custom.DefectView;
import com.zalretix.custom.ValidationErrorView;
import com.zalretix.digitalclipboard.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.reflect.TypeToken;

import app.ui2.FormAdapter;

import app.imagepicker.BaseImagePicker;
import app.imagepicker.ImagePickListener;
import app.imagepicker.PickerConfig;

import app.bluetooth.BluetoothService;
import app.permission2.PhotoCapturePrompt;
import app.input.Selection;

import app.model.AppSettings;
import app.model.Contact;
import app.model.FormField;
import app.model.FormRecord;
import app.model.FormSummary;
import app.model.GridCell;

import app.db2.DataStore;
import app.forms.CacheProvider;
import app.jobs.ElementState;
import app.listener.ActionListener;
import app.listener.FormCellListHandler;
import app.listener.ReferenceHost;
import app.host.FormStyle;
import app.widget3.WidgetEventListener;
import com.google.gson.Gson;
import collection.CollectionUtils;

import app.form.AnnotatedPhoto;
import app.form.AudioCaptureWidget;
import app.form.ChoiceListWidget;
import app.form.ComputedValueWidget;
import app.form.CounterHolder;
import app.form.DatePickerWidget;
import app.form.FileUploadWidget;
import app.form.ImageCaptureWidget;
import app.form.StaticMediaWidget;
import app.form.SubformElement;
import app.form.SwitchElement;
import app.form.TextFieldWidget;
import app.form.TimestampWidget;
import app.form.VideoCaptureWidget;
import app.form.Widget;

import app.form.ui.ChildRecordHolder;
import app.form.ui.EditTextWidget2;
import app.form.ui.FocusRequestListener;
import app.form.ui.InlineTextWidgetHolder;
import app.form.ui.TextFieldHolder;
import app.form.ui.TextFieldViewHolder;
import app.form.ui.TextValueWidgetHolder;
import app.form.ui.ValueEntryHolder;
import app.form.ui.WidgetActionListener;
import app.form.ui.WidgetViewHolder;

import app.widget3.WidgetManager;
import app.widget3.WidgetServiceException;
import app.widget3.WidgetValidationListener;

import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.ToastHelper;
import app.util.SnackbarUtils;
import app.util.WidgetFactory;
import app.util.ReferenceManager;
import app.util.WidgetJsonBuilder;
import app.util.ActionRegistry;
import app.util.DeviceNavigator;

import app.widget4.WidgetUtils;

import ui.list.FormEventListener;

import form.FormSubmitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The widget field inherited from the base class is the SubformElement whose elements are listed
 * here. The implemented interfaces let FormAdapter, the image picker, the widget manager and the
 * submit flow call back into this fragment, mostly through onItemSelected and the refresh methods.
 */
public class SubFormFragment extends BaseWidgetFragment<SubformElement>
        implements FormAdapter.SelectionListener, ImagePickListener, FormEventListener, FormSubmitter, WidgetValidationListener, FormCellListHandler {

    /**
     * Set in setupView from formProvider, and replaced from ActionRegistry after a traversal
     * result. getWidgetList reads the child list from it on every call, so the list always comes
     * from whichever manager is current.
     */
    WidgetListManagerImp widgetManager;
    private boolean submitValue = false;
    private boolean submitRequested = false;
    private boolean submitted = true;
    /**
     * True when the action passed to the fragment is "ACTION_MODIFY". onActivityResult merges
     * child-record results for request 2101 only while this is true.
     */
    private boolean modifyAction;
    /**
     * Read from the ACTION_SHOW_DEFECTS argument in setupView. It adds the defects options menu
     * and makes the defect view visible after the first layout.
     */
    private boolean showDefects = false;
    /**
     * A one-shot flag for refreshFocusedWidget: a list holding a single static-media widget gets
     * one onItemSelected(0) call, and later refreshes skip it.
     */
    private boolean firstFocusPending = true;
    private DefectView defectViewRef;

    /**
     * The BLE device currently targeted. It is filled from the global preference keys, from the
     * widget's saved Contact, or from a scan result, and disconnectSylvac clears it back to null.
     */
    String sylvacDeviceName ;
    String sylvacDeviceAddress ;
    /**
     * Assigned in onServiceConnected and set back to null by releaseBleService. Every use checks
     * it for null because binding is asynchronous.
     */
    BluetoothLeService bluetoothService;
    /**
     * The hosting activity, cast in onAttach. An activity that does not implement ReferenceHost
     * makes that cast throw ClassCastException.
     */
    ReferenceHost formHost;
    /**
     * Created in onConfigReady. Request code 1 results and a granted permission 117 are forwarded
     * to it.
     */
    BaseImagePicker activityResultHandler;
    /**
     * Loaded lazily by loadFormDefinition, both for on-open defaults in setupView and for
     * repopulate values in onItemSelected.
     */
    private FormSummary formDefinition;
    private PhotoCapturePrompt permissionChecker;
    /**
     * The "kept_prefs" store opened in setupView. It holds the last BLE device name and address,
     * the per-widget BLE device list as JSON under "sylvacDevices", the wrench-size-to-address map
     * under "torqueDeviceAddress" and the last torque device name.
     */
    SharedPreferences prefs;
    /**
     * Despite the name, updateTitle stores the wrench size of the connected torque widget here.
     * torqueFocusListener compares it with the wrench size of a newly focused widget to decide
     * whether the open connection can be reused.
     */
    String lastTorqueAddress;
    /**
     * The address of the torque device being connected. Once the connection is up, updateTitle
     * files it in torqueAddressMap under the widget's wrench size.
     */
    private String pendingDeviceAddress;
    ProgressDialog progressDialog;
    Snackbar snackbar;
    /**
     * Passed to the adapter for row clicks. setupView also calls it directly in wizard mode to
     * open the first child widget.
     */
    private ActionListener widgetListener = new WidgetActionHandler(this);
    RecyclerView recyclerView;
    FormAdapter widgetAdapter;
    private LinearLayoutManager layoutManager;
    private ValidationErrorView validationView;
    /**
     * Index in getWidgetList of the BLE widget that receives readings and carries the verified
     * mark; -1 means the list has none. findSylvacWidget sets it first, and focus handling and
     * device-scan results move it.
     */
    int sylvacWidgetPosition = -1;
    /**
     * Mirrors the GATT state reported by broadcasts and by syncConnectionState. setSylvacConnected
     * persists the device only when this flag and its argument are both true.
     */
    boolean sylvacConnected =false;

    /**
     * The return value of bindService. connectSylvac uses it to choose between connecting and
     * binding, and releaseBleService clears it after unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Set by findSylvacWidget before the first bind so that the first onServiceConnected does not
     * connect. loadSylvacDevices, or the first focus, starts the connection later.
     */
    private boolean skipNextConnect = false;
    // set after a disconnect so that the next focus on the same widget reconnects
    boolean reconnectNeeded=false;
    /**
     * One Contact per widget guid, holding the device last connected for that widget. It is
     * replaced wholesale by loadSylvacDevices and written back as JSON after every change.
     */
    private ArrayList<Contact> savedSylvacDevices = new ArrayList<>();

    /**
     * Bound to the main looper. It is used only to post and cancel dismissProgressTask.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private long progressTimeout = 15000L; // 15 seconds
    /**
     * Scheduled by startProgressTimeout and removed by cancelProgressTimeout. Keeping a single
     * Runnable instance is what lets removeCallbacks find the pending post.
     */
    private Runnable dismissProgressTask = () -> {
        dismissProgress();
    };

    /**
     * Refreshed on every GATT connected broadcast.
     */
    long lastConnectTime = System.currentTimeMillis();

    /**
     * The connection callback for binding BluetoothLeService. When initialize fails, it returns
     * without connecting, so bluetoothService is set but no connect request is made.
     */
    private final ServiceConnection bleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                Log.e("TAG", "Unable to initialize Bluetooth");
                return;
            }
            // The flag is consumed here, so only the first connection after findSylvacWidget is
            // skipped. A later rebind from connectSylvac connects normally.
            if (skipNextConnect) {
                skipNextConnect = false;
                return;
            }

            // Syncing first brings sylvacConnected and the widget's verified mark in line with the
            // service before the connect request, which uses the current address even when it is
            // null.
            syncConnectionState();
            reconnectNeeded=false;
            final boolean result = bluetoothService.connect(sylvacDeviceAddress);
            Log.d("FragForm", "Connect request result=" + result);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Do nothing
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
     * fragment is resumed. Each branch clears reconnectNeeded, apart from the disconnected one.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // On connection, the progress dialog closes and setSylvacConnected marks the active
            // widget as verified, then saves the device both as the global last device and as that
            // widget's Contact.
            if ("com.zalretix.ble.ACTION_GATT_CONNECTED".equals(action)) {
                dismissProgress();
                reconnectNeeded=false;
                sylvacConnected=true;
                AppUtils.showToastIfAttached(getContext(), "Device is "+getString(R.string.connected));
                lastConnectTime = System.currentTimeMillis();
                setSylvacConnected(R.string.connected, true);

            } else if ("com.zalretix.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
                // On disconnection, the verified mark is cleared. setSylvacConnected saves nothing
                // here because both of its flags are false.
                dismissProgress();

                sylvacConnected=false;
                setSylvacConnected(R.string.disconnected, false);
            } else if ("com.zalretix.ble.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Service discovery only clears the reconnect flag.
                reconnectNeeded=false;
            } else if ("com.zalretix.ble.ACTION_DATA_AVAILABLE".equals(action)) {
                // Data broadcasts carry the reading in an extra, which handleBleData writes into
                // the active row.
                dismissProgress();

                reconnectNeeded=false;
                String data = intent.getStringExtra("com.zalretix.ble.EXTRA_DATA");
                handleBleData(data);
            } else if ("com.zalretix.ble.ACTION_GATT_START_PROGRESS".equals(action)){
                // The dialog shown here closes on the next connected, disconnected or data
                // broadcast, or when the 15-second timeout from startProgressTimeout fires.
                reconnectNeeded=false;
                startProgressTimeout();
                showProgress("Device is connecting...Please wait...");
            }else{
                // Any other action in the service's intent filter only clears the flag and closes
                // the dialog.
                reconnectNeeded=false;
                dismissProgress();
            }
        }
    };

    /**
     * Auto-connects the torque device when the torque widget is the first row. For other rows, the
     * connection waits for torqueFocusListener.
     */
    private void autoConnectFirstTorque(){
        // findTorqueWidget records only TextFieldWidget positions, so the cast to TextFieldWidget
        // inside the Runnable holds.
        if (torqueWidgetPosition == 0) {
            if(!torqueConnected) {
                Widget widget = getWidgetList().get(torqueWidgetPosition);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Connects after 300 ms only when the widget's wrench size has a saved
                        // address and the controller is idle, in STATE_NONE or STATE_LISTEN. An
                        // ongoing connection attempt is left alone.
                        if (torqueAddressMap.containsKey(((TextFieldWidget) widget).getWrenchSize()) && torqueController != null && (torqueController.getState() == BluetoothService.STATE_NONE || torqueController.getState() == BluetoothService.STATE_LISTEN)) {
                            connectTorque(torqueAddressMap.get(((TextFieldWidget) widget).getWrenchSize()), true);
                        }
                    }
                }, 300);
            }
        }
    }

    /**
     * Called from both onDestroyView and onDestroy. On the second call serviceBound is already
     * false, so unbinding is skipped, and disconnectSylvac does nothing more than set
     * reconnectNeeded because bluetoothService is already null.
     */
    private void releaseBleService() {
        if (serviceBound) {
            getActivity().unbindService(bleServiceConnection);
            serviceBound = false;
        }
        disconnectSylvac();
        bluetoothService = null;
    }

    /**
     * Reached from onFocusRequest when the already active BLE row regains focus while
     * disconnected, with reconnect set to reconnectNeeded. In that case position equals
     * sylvacWidgetPosition, so the body runs only when reconnect is true.
     */
    final void connectSylvacFor(final int position, boolean reconnect) {
        // Rejects an empty or missing list, an out-of-range position and a list with no BLE
        // widget, before either get call can throw.
        if (sylvacWidgetPosition < 0 || getWidgetList() == null || getWidgetList().size() <= 0 || position >= getWidgetList().size() || position == -1)
            return;
        final Widget widget = getWidgetList().get(position);
        final Widget oldWidget = getWidgetList().get(sylvacWidgetPosition);
        if (!(widget instanceof TextFieldWidget)) return;
        // The case-insensitive comparisons also cover the exact ones, so any casing of the two BLE
        // subtypes passes.
        if (!(widget.getSubType().equals("sylvac") || widget.getSubType().toLowerCase(Locale.ROOT).equals("sylvac".toLowerCase(Locale.ROOT)) || widget.getSubType().equals("TeGamTemperature")  || widget.getSubType().toLowerCase(Locale.ROOT).equals("TeGamTemperature".toLowerCase(Locale.ROOT))))
            return;

        Log.d(logTag, "onFocusObtained has sylvac"+position);
        // When the focused widget has the same subtype as the active one, the current link is
        // dropped first. onFocusRequest uses the opposite test.
        if (widget.getSubType().equals(oldWidget.getSubType()))
            disconnectSylvac();

        // Proceeds when focus moved to another BLE row, or when a reconnect is due for a
        // disconnected device.
        if (sylvacWidgetPosition != position || (reconnect && !sylvacConnected)){
            Log.d(logTag, "onFocusObtained has sylvac "+position+" widgetPositionSylvac "+sylvacWidgetPosition);

            // Collects the saved Contacts whose widget key is this widget's guid. saveSylvacDevice
            // keeps at most one per guid, so the last entry is the current one.
            ArrayList<Contact> widgetGuids = (ArrayList<Contact>) CollectionUtils.filter(savedSylvacDevices, device -> {
                return device.getWidgetKey().equals(widget.getGuid());
            });
            // The global last-device preferences are reloaded so that the comparison below checks
            // the widget's saved device against the most recently connected one.
            if(widgetGuids.size() > 0){
                 sylvacDeviceName = prefs.getString("sylvacDeviceName", null);
                 sylvacDeviceAddress = prefs.getString("sylvacDeviceAddress", null);
                Log.d(logTag, "onFocusObtained has sylvac "+sylvacDeviceAddress);
                Contact last_ = widgetGuids.get(widgetGuids.size()-1);
                // The widget was last paired with a different device. The fragment disconnects,
                // adopts the saved address, clears the verified mark on the previously active row,
                // and connects 500 ms later through scheduleSylvacConnect.
                if(!last_.getDeviceAddress().equals(sylvacDeviceAddress)){
                    Log.d(logTag, "onFocusObtained has sylvac no same address"+sylvacDeviceAddress+last_.getDeviceAddress());
                    disconnectSylvac();
                    sylvacDeviceAddress =last_.getDeviceAddress();
                    sylvacDeviceName = last_.getDeviceName();
                    // The previously active row loses its verified mark. The refresh is skipped
                    // while RecyclerView computes layout, because notifying the adapter then is
                    // not allowed.
                    if (((TextFieldWidget) oldWidget).isVerificationDone()) {
                        ((TextFieldWidget) oldWidget).setVerificationDone(false);
                        if(!recyclerView.isComputingLayout()) {
                            widgetAdapter.notifyItemChanged(sylvacWidgetPosition);
                        }
                    }
                    sylvacWidgetPosition = position;
                    scheduleSylvacConnect();
                }else{
                        // The same device is already connected, so the verified mark moves to the
                        // new row and the pairing is saved. sylvacWidgetPosition moves only inside
                        // the layout check, so while layout is computing the active row stays
                        // where it was.
                        if(sylvacConnected) {
                            Log.d(logTag, "onFocusObtained has sylvac same address connected" + sylvacConnected);
                            ((TextFieldWidget) widget).setVerificationDone(sylvacConnected);
                            ((TextFieldWidget) oldWidget).setVerificationDone(false);
                            if(!recyclerView.isComputingLayout()) {
                                widgetAdapter.notifyItemChanged(sylvacWidgetPosition);
                                sylvacWidgetPosition = position;
                                widgetAdapter.notifyItemChanged(position);
                            }
                            saveSylvacDevice(widget.getGuid());
                        }else  if(!sylvacConnected){
                            // Same device, but not connected: the active position moves and a
                            // connect is scheduled.
                            Log.d(logTag, "onFocusObtained has sylvac same address connected" + sylvacConnected);
                            if (((TextFieldWidget) oldWidget).isVerificationDone()) {
                                ((TextFieldWidget) oldWidget).setVerificationDone(false);
                                if(!recyclerView.isComputingLayout()) {
                                    widgetAdapter.notifyItemChanged(sylvacWidgetPosition);
                                }
                            }
                            sylvacWidgetPosition = position;
                            scheduleSylvacConnect();
                        }
                }

            }else{
                // No device is saved for this widget. A widget flagged multi-device asks whether
                // to pick another device; otherwise the current connection, or the global last
                // address, is reused.
                if (((TextFieldWidget) widget).isMultiSylvac()) {
                    sylvacDeviceName = prefs.getString("sylvacDeviceName", null);
                    sylvacDeviceAddress = prefs.getString("sylvacDeviceAddress", null);

                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                    // "Connect" drops the current link and, after 500 ms, opens DeviceScanActivity
                    // with the row position and the temperature flag. The scan result returns
                    // under REQUEST_PICK_DEVICE and sets the new device and position in
                    // onActivityResult.
                    builder.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            disconnectSylvac();
                            if (((TextFieldWidget) oldWidget).isVerificationDone()) {
                                ((TextFieldWidget) oldWidget).setVerificationDone(false);
                                if(!recyclerView.isComputingLayout()) {
                                    widgetAdapter.notifyItemChanged(sylvacWidgetPosition);
                                }
                            }
                           boolean isTemp = isTemperatureWidget(widget);
                            new Handler().postDelayed(() -> launchScanner(position, isTemp), 500);
                        }

                        private void launchScanner(int i, boolean isTemp) {
                            Intent intent = new Intent(getActivity(), DeviceScanActivity.class);
                            intent.putExtra("com.axonator.extras.POSITION", i);
                            intent.putExtra("com.axonator.extras.IS_TEMP", isTemp);
                            startActivityForResult(intent, DeviceNavigator.REQUEST_PICK_DEVICE);
                        }
                    });
                    // "Cancel" keeps the current device. When it is connected, the verified mark
                    // and the pairing move to this widget; when it is not, nothing changes.
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(sylvacConnected){
                                ((TextFieldWidget) widget).setVerificationDone(sylvacConnected);
                                ((TextFieldWidget) oldWidget).setVerificationDone(false);
                                if(!recyclerView.isComputingLayout()) {
                                    widgetAdapter.notifyItemChanged(sylvacWidgetPosition);
                                    sylvacWidgetPosition = position;
                                    widgetAdapter.notifyItemChanged(position);
                                }
                                saveSylvacDevice(widget.getGuid());
                            }
                        }
                    });
                    builder.setTitle("Connect to other Sylvac Device");
                    builder.setMessage("do you want to connect to other sylvac device?\nBy doing cancel you can continue with previously connected device.");
                    builder.show();
                }else{
                    // Single-device widget: a connected device is adopted by this row. Otherwise
                    // the known address is reconnected, and without any address a device scan
                    // opens after 500 ms.
                    if(sylvacConnected){
                        ((TextFieldWidget) widget).setVerificationDone(sylvacConnected);
                        ((TextFieldWidget) oldWidget).setVerificationDone(false);
                        if(!recyclerView.isComputingLayout()) {
                            widgetAdapter.notifyItemChanged(sylvacWidgetPosition);
                            sylvacWidgetPosition = position;
                            widgetAdapter.notifyItemChanged(position);
                        }
                        saveSylvacDevice(widget.getGuid());
                    }else{
                        if (sylvacDeviceAddress != null) {
                            if (((TextFieldWidget) oldWidget).isVerificationDone()) {
                                ((TextFieldWidget) oldWidget).setVerificationDone(false);
                                if(!recyclerView.isComputingLayout()) {
                                    widgetAdapter.notifyItemChanged(sylvacWidgetPosition);
                                }
                            }
                            sylvacWidgetPosition = position;
                            scheduleSylvacConnect();
                        }else{
                            boolean isTemp = isTemperatureWidget(widget);
                            new Handler().postDelayed(() -> launchDeviceScan(position, isTemp), 500);
                        }
                    }
                }


            }
        }
    }

    /**
     * Reconciles the local flag with the service's view of the current address. setSylvacConnected
     * runs only when the two differ, which avoids extra row refreshes and preference writes.
     */
    private void syncConnectionState() {
        if (bluetoothService != null && sylvacDeviceAddress !=null){
            boolean connected = bluetoothService.isDeviceConnected(sylvacDeviceAddress);
            if (connected != sylvacConnected) {
                sylvacConnected = connected;
                setSylvacConnected(R.string.connected, connected);
            }
        }
    }


    /**
     * Name, address and flag are cleared only when the service exists. reconnectNeeded is set in
     * every case, so the next focus on the same BLE row tries to connect again.
     */
    final void disconnectSylvac() {
        if (bluetoothService != null) {
            sylvacDeviceName = null;
            sylvacDeviceAddress = null;
            sylvacConnected =false;
            bluetoothService.disconnect();
        }
        reconnectNeeded = true;
    }

    /**
     * Runs on the UI thread because it is called from broadcast and service callbacks. Any
     * exception is swallowed; for example, a sylvacWidgetPosition of -1 makes the get call throw,
     * and then neither the row nor the preferences are updated.
     */
    private void setSylvacConnected(final int i, boolean connected) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String guid = "";
                    if(getWidgetList() != null && getWidgetList().size()>0) {
                        // The verified mark follows the connection state, and the row at the
                        // active position is redrawn.
                        Widget widget = getWidgetList().get(sylvacWidgetPosition);
                         guid = widget.getGuid();
                        if(widget instanceof TextFieldWidget) {
                            ((TextFieldWidget) widget).setVerificationDone(connected);
                        }
                        widgetAdapter.notifyItemChanged(sylvacWidgetPosition);
                    }
                    // Persists only while both the field and the argument report a connection, so
                    // the disconnected call and syncConnectionState's false case write nothing.
                    if(sylvacConnected && connected) {
                        prefs.edit()
                                .putString("sylvacDeviceName", sylvacDeviceName)
                                .putString("sylvacDeviceAddress", sylvacDeviceAddress)
                                .apply();


                        String add = sylvacDeviceAddress;
                        String name = sylvacDeviceName ;
                        String guid_ = guid;
                        // Finds the Contacts for the active widget's guid. The guid is copied into
                        // the final local guid_ so the lambda can capture it.
                        ArrayList<Contact> widgetGuids = (ArrayList<Contact>) CollectionUtils.filter(savedSylvacDevices, device -> {
                            return device.getWidgetKey().equals(guid_);
                        });
                        // Both branches finish with exactly one Contact for this guid holding the
                        // current device. The first branch removes the stale entries before
                        // adding.
                        if(widgetGuids.size() > 0){
                            savedSylvacDevices.removeAll(widgetGuids);
                            Contact contact = new Contact();
                            contact.setDeviceAddress(add);
                            contact.setDeviceName(name);
                            contact.setWidgetKey(guid);
                            savedSylvacDevices.add(contact) ;
                        }else{
                            Contact contact = new Contact();
                            contact.setDeviceAddress(add);
                            contact.setDeviceName(name);
                            contact.setWidgetKey(guid);
                            savedSylvacDevices.add(contact) ;
                        }
                        // The whole list is rewritten to "sylvacDevices", and loadSylvacDevices
                        // reads it back in a later session.
                        String listJson = new Gson().toJson(savedSylvacDevices);
                        prefs.edit().putString("sylvacDevices", listJson).apply();
                    }
                }catch (Exception e){

                }
            }

        });
    }

    /**
     * Writes "$WP" at once, then after 300 ms stops the controller and builds a fresh one.
     * createTorqueController starts the new one while it is in STATE_NONE, so the fragment can
     * accept the next connection. Exceptions are ignored.
     */
    final void disconnectTorque() {
        Log.d("***"+logTag, "disconnetTorque");
        try {
            if (torqueController != null) {
                torqueController.writeCommand(getActivity(), "$WP");
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (torqueController != null) {
                            torqueController.stop();
                        }
                        createTorqueController();
                    }
                }, 300);


            }
        } catch (Exception e) {

        }
    }

    /**
     * Sent after the device answers "!S6" to sendTorqueConfig. Each present limit, then the clock
     * command, is posted with the same 50 ms delay, and equal delays run in the order they were
     * posted, so the commands go out in source order.
     */
    private void sendTorqueLimits() {
        if (torqueWidgetPosition > -1){
            TextFieldWidget widget = ((TextFieldWidget)getWidgetList().get(torqueWidgetPosition));
            if (!AppUtils.isEmptyString(widget.getHighLimit())) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The anonymous Runnables capture widget, the torque TextFieldWidget read
                        // before posting, so later position changes do not alter the values sent.
                        torqueController.sendCommand(getActivity(), "!F1," + widget.getHighLimit());
                    }
                }, 50);

            }
            if (!AppUtils.isEmptyString(widget.getLowLimit())) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        torqueController.sendCommand(getActivity(), "!F0," + widget.getLowLimit());
                    }
                }, 50);

            }
            if (!AppUtils.isEmptyString(widget.getExtensionLength())) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        torqueController.sendCommand(getActivity(), "!W2," + widget.getExtensionLength());
                    }
                }, 50);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    torqueController.sendCommand(getActivity(), "$WK," + AppUtils2.getCurrentDateTime());
                }
            }, 50);
        }
    }

    /**
     * Safe to call when no dialog exists or it is already closed; many response paths call it
     * without knowing which dialog is up.
     */
    final void dismissProgress() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Writes a BLE reading into the active row. BluetoothLeService.formatReading converts the raw
     * string using the widget, and the holder's setValue applies it.
     */
    private void handleBleData(String readData) {

        Widget widget;
        try {
            // A null reading or a missing BLE widget ends here. An out-of-range position throws
            // inside the try and also returns early.
            if (readData == null || sylvacWidgetPosition <= -1) {
                return;
            }
            widget = getWidgetList().get(sylvacWidgetPosition);
            if (widget instanceof TextFieldWidget) {
                ((TextFieldWidget) widget).setVerificationDone(sylvacConnected);

            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        final Widget widget_ = widget;
        try {
            // findViewHolderForAdapterPosition returns null for a row that is not laid out, so a
            // reading for an off-screen row is not shown.
            WidgetViewHolder holder = (WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(sylvacWidgetPosition);
            if (holder != null && holder instanceof InlineTextWidgetHolder) {
                ((InlineTextWidgetHolder) holder).setValue(BluetoothLeService.formatReading(readData, widget_));
                ((InlineTextWidgetHolder) holder).dismissKeyboard();
            }
            // The two holder checks are independent, so a holder matching both types gets the
            // value twice.
            if (holder != null && holder instanceof TextFieldViewHolder) {
                ((TextFieldViewHolder) holder).setValue(BluetoothLeService.formatReading(readData, widget_));
                ((TextFieldViewHolder) holder).dismissKeyboard();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the lines collected in wrenchDetails, separated by blank lines, for example "A :
     * 1\n\nB : 2".
     */
    private void showWrenchDetails(){
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
        builder.setTitle("Wrench Details");
        builder.setPositiveButton("Ok", null);
        builder.setMessage(String.join("\n\n", wrenchDetails));
        builder.show();

    }

    /**
     * The torque counterpart of handleBleData. It marks the row at torqueWidgetPosition with the
     * torque connection state and writes the formatted reading into a TextValueWidgetHolder, which
     * hides its keyboard later.
     */
    private void handleTorqueReading(String readData) {

        try {
            if (readData != null) {
                if (torqueWidgetPosition > -1) {
                    Widget widget = getWidgetList().get(torqueWidgetPosition);
                    if (widget instanceof TextFieldWidget) {
                        ((TextFieldWidget) widget).setVerificationDone(torqueConnected);
                    }

                    try {
                        WidgetViewHolder holder = (WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(torqueWidgetPosition);
                        if (holder != null && holder instanceof TextValueWidgetHolder) {
                            ((TextValueWidgetHolder)holder).setValue(BluetoothLeService.formatReading(readData, widget));
                            ((TextValueWidgetHolder)holder).scheduleHideKeyboard();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the mastering exchange that processReceivedData continues. After "$WG" or "$WG,1",
     * the reply "!WG" triggers "$WA", "!WA" triggers "$WZ", and "!WZ" sends "$WP", then the
     * alignment settings and "$WS", and closes the progress dialog.
     */
    final void startMastering(){
        torqueController.sendCommand(getActivity(), "$WP");
        showProgress("Please place the wrench motionless on a solid surface \n \n Mastering in progress...");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Widget widget = getWidgetList().get(torqueWidgetPosition);
                    // Counter-clockwise rotation selects "$WG,1". A failed lookup or cast falls
                    // through to the plain "$WG" below.
                    if(widget instanceof TextFieldWidget && ((TextFieldWidget) widget).getRotation().equals("CCW")){
                        torqueController.sendCommand(getActivity(), "$WG,1");
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                torqueController.sendCommand(getActivity(), "$WG");

            }
        }, 500);
    }

    /**
     * Collects wrench parameters for the details dialog. "?B1" sent after 300 ms starts a query
     * chain, in which every reply makes requestNextParameter send the next query. After 10 seconds
     * the dialog shows whatever replies arrived by then.
     */
    final void fetchWrenchDetails(){
        // Cleared first so that a second request does not show lines from the previous one.
        wrenchDetails.clear();
        showProgress("Fetching the details...");
        torqueController.sendCommand(getActivity(), "$WP");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                torqueController.sendCommand(getActivity(), "?B1");
            }
        }, 300);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                torqueController.sendCommand(getActivity(), "$WS");
                dismissProgress();
                showWrenchDetails();
            }
        }, 10000);
    }


    /**
     * The widget's entry mode "inline" or "wizard" overrides allowInlineEditing from the base
     * class, which applies to any other value. Inline mode makes the list sortable and skips
     * opening the first child widget.
     */
    private boolean isInlineMode() {
        if (widget.getEntryMode().equals("inline")) {
            return true;
        } else if (widget.getEntryMode().equals("wizard")) {
            return false;
        }
        return allowInlineEditing;
    }

    /**
     * Restores the wrench-size-to-address map saved by saveTorqueAddresses. With no stored JSON,
     * the empty map from the field initializer stays.
     */
    private void loadTorqueAddresses() {
        String listJson = prefs.getString("torqueDeviceAddress", null);
        if (listJson != null) {
            torqueAddressMap = (HashMap<String, String>) new Gson().fromJson(listJson, new TypeToken<HashMap<String, String>>() {
            }.getType());

        }
    }

    /**
     * Only the first BLE widget in the list is recorded. Binding starts here with skipNextConnect
     * set, so the service is ready before loadSylvacDevices or a focus event asks it to connect.
     */
    private void findSylvacWidget() {
        ArrayList<Widget> list = getWidgetList();
        for (int i = 0; i < list.size(); i++) {
            Widget widget = list.get(i);
            if (widget instanceof TextFieldWidget){
                if ((widget.getSubType().equals("sylvac") || widget.getSubType().toLowerCase(Locale.ROOT).equals("sylvac".toLowerCase(Locale.ROOT)) || widget.getSubType().equals("TeGamTemperature")  || widget.getSubType().toLowerCase(Locale.ROOT).equals("TeGamTemperature".toLowerCase(Locale.ROOT)))){
                   sylvacWidgetPosition = i;
                    break;
                }
            }
        }
        if (sylvacWidgetPosition > -1){
            skipNextConnect=true;
            bindBleService();
        }
    }

    /**
     * Each reply's field name picks the next query. Tracing from "?B1": B1, B4, B5, B9, B0, F0,
     * F1, then "$WO", whose ">K" reply leads to "$WV", whose ">V" reply leads to "?M8". That
     * continues through M40, M56, S4, M108, M92, M76, B6, B8, B10, B11, B12, B18, B26, F3 to F7,
     * W2, W5, S2, S3, S5, U40 to U44, C192, T0, T1 and ends at "?R0", which has no case.
     */
    private void requestNextParameter(String command){
        // Command names starting with "$" are matched as they are; other names get a "?" prefix,
        // so a reply field "B4" matches the case "?B4".
        if(command.startsWith("$")) {
           switch (command){
                case "$WO":
                    torqueController.sendCommand(getActivity(), "$WV");
                    break;
                case "$WV":
                    torqueController.sendCommand(getActivity(), "?M8");
                    break;
                default:
                    break;
            }
        }else {
            switch ("?" + command) {
                case "$WO":
                    torqueController.sendCommand(getActivity(), "$WV");
                    break;
                case "$WV":
                    torqueController.sendCommand(getActivity(), "?M8");
                    break;
                case "?T0":
                    torqueController.sendCommand(getActivity(), "?T1");
                    break;
                case "?T1":
                    torqueController.sendCommand(getActivity(), "?R0");
                    break;
                case "?C192":
                    torqueController.sendCommand(getActivity(), "?T0");
                    break;
                case "?S4":
                    torqueController.sendCommand(getActivity(), "?M108");
                    break;
                case "?M108":
                    torqueController.sendCommand(getActivity(), "?M92");
                    break;
                case "?M92":
                    torqueController.sendCommand(getActivity(), "?M76");
                    break;
                case "?M76":
                    torqueController.sendCommand(getActivity(), "?B6");
                    break;
                case "?B6":
                    torqueController.sendCommand(getActivity(), "?B8");
                    break;
                case "?B8":
                    torqueController.sendCommand(getActivity(), "?B10");
                    break;
                case "?B10":
                    torqueController.sendCommand(getActivity(), "?B11");
                    break;
                case "?B11":
                    torqueController.sendCommand(getActivity(), "?B12");
                    break;
                case "?B12":
                    torqueController.sendCommand(getActivity(), "?B18");
                    break;
                case "?B18":
                    torqueController.sendCommand(getActivity(), "?B26");
                    break;
                case "?M8":
                    torqueController.sendCommand(getActivity(), "?M40");
                    break;
                case "?M40":
                    torqueController.sendCommand(getActivity(), "?M56");
                    break;
                case "?M56":
                    torqueController.sendCommand(getActivity(), "?S4");
                    break;
                case "?B26":
                    torqueController.sendCommand(getActivity(), "?F3");
                    break;
                case "?F3":
                    torqueController.sendCommand(getActivity(), "?F4");
                    break;
                case "?F4":
                    torqueController.sendCommand(getActivity(), "?F5");
                    break;
                case "?F5":
                    torqueController.sendCommand(getActivity(), "?F6");
                    break;
                case "?F6":
                    torqueController.sendCommand(getActivity(), "?F7");
                    break;
                case "?F7":
                    torqueController.sendCommand(getActivity(), "?W2");
                    break;
                case "?W2":
                    torqueController.sendCommand(getActivity(), "?W5");
                    break;
                case "?W5":
                    torqueController.sendCommand(getActivity(), "?S2");
                    break;
                case "?S2":
                    torqueController.sendCommand(getActivity(), "?S3");
                    break;
                case "?S3":
                    torqueController.sendCommand(getActivity(), "?S5");
                    break;
                case "?S5":
                    torqueController.sendCommand(getActivity(), "?U40");
                    break;
                case "?U40":
                    torqueController.sendCommand(getActivity(), "?U41");
                    break;
                case "?U41":
                    torqueController.sendCommand(getActivity(), "?U42");
                    break;
                case "?U42":
                    torqueController.sendCommand(getActivity(), "?U43");
                    break;
                case "?U43":
                    torqueController.sendCommand(getActivity(), "?U44");
                    break;
                case "?U44":
                    torqueController.sendCommand(getActivity(), "?C192");
                    break;
                case "?B0":
                    torqueController.sendCommand(getActivity(), "?F0");
                    break;
                case "?F0":
                    torqueController.sendCommand(getActivity(), "?F1");
                    break;
                case "?F1":
                    torqueController.sendCommand(getActivity(), "$WO");
                    break;
                case "?B1":
                    torqueController.sendCommand(getActivity(), "?B4");
                    break;
                case "?B4":
                    torqueController.sendCommand(getActivity(), "?B5");
                    break;
                case "?B5":
                    torqueController.sendCommand(getActivity(), "?B9");
                    break;
                case "?B9":
                    torqueController.sendCommand(getActivity(), "?B0");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the first torque widget is recorded, then ensureBluetoothEnabled creates the controller
     * or asks the user to turn Bluetooth on.
     */
    private void findTorqueWidget() {
        ArrayList<Widget> list = getWidgetList();
        for (int i = 0; i < list.size(); i++) {
            Widget widget = list.get(i);
            if (widget instanceof TextFieldWidget){
                if ((widget.getSubType().equals("DMTorque") || widget.getSubType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT)))){
                    torqueWidgetPosition = i;
                    break;
                }
            }
        }
        if (torqueWidgetPosition > -1) {
            ensureBluetoothEnabled();
        }
    }

    /**
     * Exceptions from the Snackbar are only logged, because this runs from handler messages that
     * may arrive after the view is gone.
     */
    private void dismissSnackbar() {
        try {
            if (snackbar != null && snackbar.isShown()) {
                snackbar.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With Bluetooth off, the system enable dialog opens under request 303 and onActivityResult
     * creates the controller on RESULT_OK. With Bluetooth on, a controller is created only if none
     * exists.
     */
    private void ensureBluetoothEnabled() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {

            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 303);
        } else if (torqueController == null) {
            createTorqueController();
        }
    }

    /**
     * Builds the whole screen. It must run before any Bluetooth callback, since it opens prefs and
     * finds the instrument positions that the handlers index by.
     */
    private void setupView(final View view) {
        prefs = getActivity().getSharedPreferences("kept_prefs", Context.MODE_PRIVATE);
        promptMessage.setTextColor(Color.BLACK);
        view.findViewById(R.id.prompt_main_ll).setBackgroundColor(Color.WHITE);
        // A stored value that is a JSON array seeds the answer fields; anything else starts them
        // as an empty array, "[]".
        if (!AppUtils2.isBlank(widget.getValue()) && AppUtils2.isJsonArray(widget.getValue())) {
            widget.getAnswerHolder().setFieldsJson(widget.getValue());
        } else {
            widget.getAnswerHolder().setFieldsJson(new JSONArray().toString());
        }
        // The manager reports changes back to this fragment. When the host is ActTraverseWidgets,
        // the manager can also drive its next-widget actions.
        widgetManager = (WidgetListManagerImp) formProvider.getWidgetManager();
        widgetManager.setWidgetObserver(this);
        if (formHost instanceof ActTraverseWidgets) {
            widgetManager.setWidgetUpcomingAction((ActTraverseWidgets) formHost);
        }
        // On-open defaults are applied only to a sub-form that has not been loaded or that belongs
        // to a new record, so reopening a saved record keeps its values.
        if (!widget.isLoaded() || widget.isNewRecord()) {
            ElementState fl =
                    CacheProvider.getFormObjectCache()
                            ;
            boolean isApply = false;
            if (formDefinition == null) {
                loadFormDefinition();
            }
            Iterator<Widget> widgetIterator = widget.getElements().iterator();
            while (widgetIterator.hasNext()) {
                // This local widget is the child being visited and shadows the sub-form field
                // inside the loop.
                Widget widget = widgetIterator.next();
                // Every child is processed. isApply becomes true once any child reports an applied
                // default and then stays true, and that decides whether the sub-form is marked as
                // modified.
                boolean has = WidgetFactory.applyOnOpenDefaults(widget, formDefinition, formHost.getReferenceCode(), fl, null);
                if (!isApply) {
                    isApply = has;
                }
            }
            widget.setModified(isApply);

        }

        // These searches run before the adapter is built because the torque listener, the saved
        // BLE devices and the auto-connect below depend on the positions they find.
        findSylvacWidget();
        findTorqueWidget();

        recyclerView = view.findViewById(R.id.rvSubFormRecyclerView);
        validationView = view.findViewById(R.id.validation_view);
        defectViewRef = view.findViewById(R.id.defect_view);
        // The adapter's highlighting follows the defect error view being shown or hidden.
        defectViewRef.setDefectErrorViewListner(new DefectView.DefectErrorListener() {
            @Override
            public void onErrorHidden() {
                widgetAdapter.setHighlighted(false);
            }

            @Override
            public void onErrorShown() {
                widgetAdapter.setHighlighted(true);
            }
        });

        recyclerView.setHasFixedSize(false);
        // The adapter works directly on the sub-form's element list, so value changes made through
        // widgets are visible to getWidgetList where the manager holds the same list.
        widgetAdapter = new FormAdapter(widget.getElements(), action);
        // The torque focus listener is installed only when a torque widget exists, which keeps
        // torque connection logic off lists without one.
        if (torqueWidgetPosition >= 0) {
            widgetAdapter.setGridListener(torqueFocusListener);
            loadTorqueAddresses();
        }
        widgetAdapter.setItemSelectionListener(subformFocusListener);
        if (sylvacWidgetPosition >= 0) {
            loadSylvacDevices();
        }

        if(torqueWidgetPosition >= 0){
            autoConnectFirstTorque();
        }
        widgetAdapter.setSortable(isInlineMode());
        widgetAdapter.setWidgetListener(widgetListener);
        widgetAdapter.setHeaderListener(this);
        widgetAdapter.setLiveUpdates(showValidations);
        widgetAdapter.setSelectionListener(this);
        widgetAdapter.setValueStore(this );
        widgetAdapter.setActivity(getActivity());

        recyclerView.setAdapter(widgetAdapter);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);


        final boolean focusOnLast = getArguments().getBoolean("com.axonator.args.FOCUS_ON_LAST_WIDGET", false);
        showDefects = getArguments().getBoolean("ACTION_SHOW_DEFECTS", false);
        if (showDefects)
            setHasOptionsMenu(true);
        // Posted with zero delay so that it runs after the adapter has been attached and laid out.
        // The scroll then has rows to move to.
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (!recyclerView.isComputingLayout() && widget.getElements().size() > 0) {
                    recyclerView.smoothScrollToPosition(0);
                }
                if (showDefects) {
                    defectViewRef.setVisibility(View.VISIBLE);
                    if (widgetAdapter!=null)
                    widgetAdapter.setRequired(true);
                    defectViewRef.resetError();
                }

            }
        }, 0);

        // Both callbacks first commit the input of the focused row, so the error state reflects
        // typed text. The adapter expands only while this sub-form has invalid child identifiers.
        validationView.setValidationErrorViewListner(new ValidationErrorView.ValidationErrorListener() {
            @Override
            public void onErrorHidden() {
                refreshFocusedWidget();
                widgetAdapter.setExpanded(false);
            }

            @Override
            public void onErrorShown() {
                refreshFocusedWidget();
                if (((HashSet) widgetManager.getInvalidSubformIWidgetIdentifierMap().
                        get(widget.getIdentifier())).size() > 0) {
                    widgetAdapter.setExpanded(true);
                }
            }
        });
        // The prompt uses request code 117, which onRequestPermissionsResult checks before
        // starting the image picker.
        permissionChecker = new PhotoCapturePrompt(getContext(), recyclerView, 117);
        permissionChecker.requestPermission();

        // Wizard mode opens one child straight away. Starting from the first row, or from the last
        // one when FOCUS_ON_LAST_WIDGET is set, the index moves past every position for which
        // ReferenceManager.isIncompleteAt returns true.
        if (!isInlineMode()) {
            int index = 0;
            int count = getWidgetList().size();
            // For example, with 5 rows where positions 4 and 3 return true and 2 returns false,
            // the index ends at 2. When every position returns true, the index leaves the range
            // and no widget opens.
            if (focusOnLast) {
                index = count - 1;
                while (ReferenceManager.isIncompleteAt(index, getWidgetList())) {
                    index = index - 1;
                    if (index < 0)
                        break;
                }
            } else {
                while (ReferenceManager.isIncompleteAt(index, getWidgetList())) {
                    index = index + 1;
                    if (index >= count)
                        break;
                }
            }
            if (index > -1 && index < count)
                widgetListener.onWidgetClicked(widget.getElements().get(index).getTypeNameResourceId(isInlineMode()), index, "",
                        widget.getElements());
        }
        // Runs last so that the validation views match the defaults applied above.
        updateValidationView();
    }

    /**
     * Hides the header message when this sub-form has no invalid children. A missing set throws
     * inside the try and is only logged.
     */
    private void updateValidationView() {
        try {
            if (((HashSet) widgetManager.getInvalidSubformIWidgetIdentifierMap().get(widget.getIdentifier())).size() == 0) {
                validationMessage.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only while validations are shown: with invalid children both views appear, and otherwise
        // a visible validation view is hidden and then has showError called on it.
        if (showValidations)
            if (((HashSet) widgetManager.getInvalidSubformIWidgetIdentifierMap().get(widget.getIdentifier())).size() > 0) {
                validationView.setVisibility(View.VISIBLE);
                validationMessage.setVisibility(View.VISIBLE);
            } else {
                if (validationView.getVisibility() != View.GONE) {
                    validationView.setVisibility(View.GONE);
                    validationView.showError();
                }
            }
    }

    /**
     * Reports whether the widget has the temperature subtype, in any casing. A null subtype throws
     * inside the try, and the result stays false.
     */
    private boolean isTemperatureWidget(Widget widget) {
        boolean isTemperature = false;
        try {
            isTemperature =  widget.getSubType().equals("TeGamTemperature")  || widget.getSubType().toLowerCase(Locale.ROOT).equals("TeGamTemperature".toLowerCase(Locale.ROOT));
        } catch (Exception e) { }
        return isTemperature;
    }

    /**
     * Connects at once when the service is bound. Otherwise it binds, and onServiceConnected
     * connects to sylvacDeviceAddress unless skipNextConnect is still set.
     */
    private void connectSylvac() {
        if (bluetoothService != null && serviceBound) {
            if (bluetoothService != null && sylvacWidgetPosition > -1) {
                final boolean result = bluetoothService.connect(sylvacDeviceAddress);
                Log.d(logTag, " onFocusObtained Connect request result= " + result + " widgetPositionSylvac "+ sylvacWidgetPosition);
            }
        } else {
            bindBleService();
        }
    }

    /**
     * Like connectSylvac, but it also calls connect, with an empty address, when the service
     * exists and is not bound.
     */
    private void connectSavedSylvac() {
        if (bluetoothService != null && (serviceBound || AppUtils.isEmptyString(sylvacDeviceAddress))) {
            if (bluetoothService != null && sylvacWidgetPosition > -1) {
                final boolean result = bluetoothService.connect(sylvacDeviceAddress);
                Log.d(logTag, "Connect request result=" + result);
            }
        } else {
            bindBleService();
        }
    }

    /**
     * The scan result comes back under REQUEST_PICK_DEVICE with the same position extra, which
     * becomes the new sylvacWidgetPosition.
     */
    private void launchDeviceScan(int position, boolean temperature) {
        Intent intent = new Intent(getActivity(), DeviceScanActivity.class);
        intent.putExtra("com.axonator.extras.POSITION", position);
        intent.putExtra("com.axonator.extras.IS_TEMP", temperature);
        startActivityForResult(intent, DeviceNavigator.REQUEST_PICK_DEVICE);
    }

    /**
     * Opened from the defects menu item. It marks the adapter rows as required and resets the
     * defect error state.
     */
    private void showDefectView() {
        defectViewRef.setVisibility(View.VISIBLE);
        if (widgetAdapter!=null)
            widgetAdapter.setRequired(true);
        defectViewRef.resetError();
    }

    /**
     * Opens the store, looks the form up by the host's reference id and resets the store again, so
     * no helper stays open between calls.
     */
    private void loadFormDefinition() {

        DataStore dbDataStore = new DataStore(Axonator.getContext());
        dbDataStore.useHelper();
        formDefinition = dbDataStore.findFormByValue(formHost.getReferenceId());
        dbDataStore.reset();
    }

    /**
     * Removes the widget's pairing and rewrites the stored list. The list is rewritten even when
     * nothing matched.
     */
    final void removeSavedSylvacDevice(String guid) {
        ArrayList<Contact> widgetGuids = (ArrayList<Contact>) CollectionUtils.filter(savedSylvacDevices, device -> {
            return device.getWidgetKey().equals(guid);
        });
        if (!widgetGuids.isEmpty())
            savedSylvacDevices.removeAll(widgetGuids);
        String listJson = new Gson().toJson(savedSylvacDevices);
        prefs.edit().putString("sylvacDevices", listJson).apply();
    }

    /**
     * Stopping before creating keeps only one BluetoothService, and its socket, alive.
     */
    private void resetTorqueController() {
        if (torqueController != null)
            torqueController.stop();
        createTorqueController();
    }

    /**
     * Saves a pairing only while connected, so a widget cannot be paired with a device that never
     * connected. Besides the per-widget Contact, it also updates the global last-device keys.
     */
    private void saveSylvacDevice(String guid) {
        try {
            if (!sylvacConnected) {
                return;
            }
            prefs.edit()
                    .putString("sylvacDeviceName", sylvacDeviceName)
                    .putString("sylvacDeviceAddress", sylvacDeviceAddress)
                    .apply();

            String add = sylvacDeviceAddress;
            String name = sylvacDeviceName;
            ArrayList<Contact> widgetGuids = (ArrayList<Contact>) CollectionUtils.filter(savedSylvacDevices, device -> {
                return device.getWidgetKey().equals(guid);
            });

            // Both branches end with a single Contact for this guid holding the current address
            // and name.
            if (widgetGuids.isEmpty()) {
                Contact contact = new Contact();
                contact.setDeviceAddress(add);
                contact.setDeviceName(name);
                contact.setWidgetKey(guid);
                savedSylvacDevices.add(contact);
            } else {
                savedSylvacDevices.removeAll(widgetGuids);
                Contact contact = new Contact();
                contact.setDeviceAddress(add);
                contact.setDeviceName(name);
                contact.setWidgetKey(guid);
                savedSylvacDevices.add(contact);
            }

            String listJson = new Gson().toJson(savedSylvacDevices);
            prefs.edit().putString("sylvacDevices", listJson).apply();
        } catch (Exception e) {
        }
    }

    /**
     * The map is saved whole, so a wrench size connected again replaces its earlier address.
     */
    final void saveTorqueAddresses() {
        String listJson = new Gson().toJson(torqueAddressMap);
        prefs.edit().putString("torqueDeviceAddress", listJson).apply();
    }

    /**
     * A reply containing "><" makes the fragment send "$<" to the device. This check runs before
     * any other parsing of the reply.
     */
    private void handleResendRequest(String readData) {
        if (readData.contains("><")) {
            if (torqueController != null)
                torqueController.sendCommand(getActivity(), "$<");
        }
    }

    /**
     * Applies a torque state change on the UI thread. The int argument is not read.
     */
    private void updateTitle(final int i) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(() -> {
            try {
                if (torqueConnected)
                    prefs.edit()
                            .putString("torqueDeviceName", torqueDeviceName)
                            .apply();
                Widget w;
                if (getWidgetList() != null && getWidgetList().size() > 0) {
                    // A torqueWidgetPosition of -1 makes get throw inside the try, and the whole
                    // update is dropped.
                    w = getWidgetList().get(torqueWidgetPosition);
                    if (w instanceof TextFieldWidget) {
                        ((TextFieldWidget) w).setVerificationDone(torqueConnected);
                        // A successful connection links the widget's wrench size to the address in
                        // pendingDeviceAddress. For example, size "10" connected to address X
                        // stores "10" → X, so the next focus on a size "10" widget connects to X
                        // directly.
                        if (torqueConnected) {
                            lastTorqueAddress = ((TextFieldWidget) w).getWrenchSize();
                            torqueAddressMap.put(((TextFieldWidget) w).getWrenchSize(), pendingDeviceAddress);
                        }
                    }
                    widgetAdapter.notifyItemChanged(torqueWidgetPosition);
                }
                if (torqueConnected) {
                    saveTorqueAddresses();
                }
            } catch (Exception e) {
            }
        });
    }

    /**
     * BIND_AUTO_CREATE starts the service if needed. When bindService returns false, serviceBound
     * stays false and onServiceConnected never runs.
     */
    private void bindBleService() {
        final Intent bluetoothGattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
        serviceBound = getActivity().bindService(bluetoothGattServiceIntent, bleServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Used after a successful zero-angle alignment: the extension length goes out at once and the
     * unit code 50 ms later.
     */
    private void sendAlignmentSettings() {
        if (torqueWidgetPosition > -1) {
            final TextFieldWidget field = (TextFieldWidget) getWidgetList().get(torqueWidgetPosition);
            if (!AppUtils.isEmptyString(field.getExtensionLength())) {
                torqueController.sendCommand(getActivity(), "!W2," + field.getExtensionLength());
            }

            if (!AppUtils.isEmptyString(field.getUnit())) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        torqueController.sendCommand(getActivity(), "!B0," + BluetoothService.toUnitCode(field.getUnit()));
                    }
                }, 50);
            }
        }
    }

    /**
     * Runs when a torque device reports its name after connecting, and when focus moves to a
     * torque row that can reuse the connection. The dialog closes after sendTorqueConfig's
     * 5-second timer or on a "!WK" reply.
     */
    final void configureTorque() {
        showProgress("Configure the details...");
        if (torqueWidgetPosition > -1) {
            final TextFieldWidget field = (TextFieldWidget) getWidgetList().get(torqueWidgetPosition);
            torqueController.sendCommand(getActivity(), "$WP");
            sendTorqueConfig(field);
        }
    }

    /**
     * Packs the widget's settings into one "!S6" command made of two hex digits per field: unit,
     * algorithm, rotation, start threshold and delta slope, followed by a fixed suffix. The
     * device's "!S6" reply then triggers sendTorqueLimits.
     */
    private void sendTorqueConfig(final TextFieldWidget a) {
        try {

            String hexData = "";
            String algo = "1";
            // An empty unit sends "00".
            if (!AppUtils.isEmptyString(a.getUnit())) {
                hexData = hexData + toHexByte(BluetoothService.toUnitCode(a.getUnit()));
            } else {
                hexData = hexData + "00";
            }

            // The algorithm code is kept in algo because code "5" changes the threshold field
            // below. An empty algorithm sends "01".
            if (!AppUtils.isEmptyString(a.getAlgorithm())) {
                hexData = hexData + toHexByte(BluetoothService.toAlgorithmCode(a.getAlgorithm()));
                algo = BluetoothService.toAlgorithmCode(a.getAlgorithm());
            } else {
                hexData = hexData + "01";
            }

            // Only "CCW" gives "01"; any other rotation, or none, gives "00".
            if (!AppUtils.isEmptyString(a.getRotation())) {
                if (a.getRotation().equals("CCW")) {
                    hexData = hexData + "01";
                } else {
                    hexData = hexData + "00";
                }
            } else {
                hexData = hexData + "00";
            }

            // Algorithm "5" forces "64", which is 100 in hex, matching the "!B5,100" that
            // resendTorqueConfig sends for the same case.
            if (algo.equals("5")) {
                hexData = hexData + "64";
            } else if (!AppUtils.isEmptyString(a.getStartThreshold())) {
                hexData = hexData + toHexByte(a.getStartThreshold()); //Target Angle
            } else {
                hexData = hexData + "32"; //Target Angle default 50
            }

            if (!AppUtils.isEmptyString(a.getDeltaSlope())) {
                hexData = hexData + toHexByte(a.getDeltaSlope());
            } else {
                hexData = hexData + "3C"; //default 60
            }

            // For example, unit code "2", algorithm "1", rotation "CW", threshold "45" and no
            // slope give "02", "01", "00", "2D", "3C" and this suffix: "0201002D3C01190000", 18
            // characters.
            hexData = hexData + "01190000";

            byte[] lRawData = new byte[hexData.length()];

            // each hex digit is sent as the byte 0x30..0x3F
            for (int i = 0; i < hexData.length(); i++) {
                // Integer.decode parses the "0x3"-prefixed digit as hex. The digit "2" becomes
                // 0x32, the character '2', and "D" becomes 0x3D, the character '=', so "2D" goes
                // out as "2=".
                lRawData[i] = Integer.decode("0x3" + hexData.charAt(i)).byteValue();
            }
            final byte[] data = lRawData;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The bytes are all 0x30 to 0x3F, so new String gives one character per hex
                    // digit after the "!S6," prefix.
                    torqueController.sendCommand(getActivity(), "!S6," + new String(data));
                }
            }, 300);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            }, 5000);
        } catch (Exception e) {
            // A parse failure, such as a non-numeric threshold or slope in toHexByte, falls back
            // to sending each setting as its own command. The dialog then closes on the "!WK"
            // reply that follows "$WK".
            resendTorqueConfig(a);
        }

    }

    /**
     * The controller reports to torqueHandler and is started only from STATE_NONE, so that it
     * listens for connections.
     */
    private void createTorqueController() {
        torqueController = new BluetoothService(getActivity(), torqueHandler);
        if (torqueController.getState() == BluetoothService.STATE_NONE)
            torqueController.start();
    }

    /**
     * Sends the settings one per command, with delays rising in 100 ms steps from 300 to 1400 ms,
     * so they reach the device in a fixed order. An empty field is skipped but the other delays do
     * not change.
     */
    private void resendTorqueConfig(final TextFieldWidget a) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                torqueController.sendCommand(getActivity(), "$WI");
            }
        }, 300);

        if (!AppUtils.isEmptyString(a.getAlgorithm())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    torqueController.sendCommand(getActivity(), "!B1," + BluetoothService.toAlgorithmCode(a.getAlgorithm()));
                }
            }, 600);
        }
        if (!AppUtils.isEmptyString(a.getUnit())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    torqueController.sendCommand(getActivity(), "!B0," + BluetoothService.toUnitCode(a.getUnit()));
                }
            }, 700);
        }
        if (!AppUtils.isEmptyString(a.getDeltaSlope())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    torqueController.sendCommand(getActivity(), "!B9," + a.getDeltaSlope());
                }
            }, 800);

        }
        // With algorithm code "5" the target is 100, whatever threshold is set, but this command
        // is sent only when a threshold is present.
        if (!AppUtils.isEmptyString(a.getStartThreshold())) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (BluetoothService.toAlgorithmCode(a.getAlgorithm()).equals("5")) {
                        torqueController.sendCommand(getActivity(), "!B5,100"); //Target Angle
                    } else {
                        torqueController.sendCommand(getActivity(), "!B5," + a.getStartThreshold()); //Target Angle
                    }
                }
            }, 900);
        }
        // Only counter-clockwise rotation sends a command; clockwise sends nothing here.
        if (!AppUtils.isEmptyString(a.getRotation())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (a.getRotation().equals("CCW")) {
                        torqueController.sendCommand(getActivity(), "!B4," + "1");
                    }
                }
            }, 1000);

        }
        if (!AppUtils.isEmptyString(a.getHighLimit()))
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    torqueController.sendCommand(getActivity(), "!F1," + a.getHighLimit());
                }
            }, 1100);


        if (!AppUtils.isEmptyString(a.getLowLimit()))
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    torqueController.sendCommand(getActivity(), "!F0," + a.getLowLimit());
                }
            }, 1200);
        if (!AppUtils.isEmptyString(a.getExtensionLength()))
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    torqueController.sendCommand(getActivity(), "!W2," + a.getExtensionLength());
                }
            }, 1300);
        // The date-time command goes last. Its "!WK" reply makes processReceivedData send "$WS"
        // and close the progress dialog.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                torqueController.sendCommand(getActivity(), "$WK," + AppUtils2.getCurrentDateTime());
            }
        }, 1400);
    }

    /**
     * Any open dialog is closed first, so only one dialog is ever referenced. It cannot be
     * cancelled by the user and closes only through dismissProgress or the timeout task.
     */
    final void showProgress(String m) {

        dismissProgress();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(m);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Handles a device chosen in DeviceListActivity. The address is kept in pendingDeviceAddress
     * so that updateTitle can save it under the widget's wrench size once connected.
     */
    private void connectTorqueDevice(Intent data, boolean secure) {
        BaseBundle extras = data.getExtras();
        if (extras == null) {
            return;
        }
        final String address = extras.getString(DeviceListActivity.DEVICE_ADDRESS_EXTRA);
        pendingDeviceAddress = extras.getString(DeviceListActivity.DEVICE_ADDRESS_EXTRA);

        if (address == null) {
            return;
        }
        // A missing adapter or controller is created by ensureBluetoothEnabled before the device
        // lookup.
        if (bluetoothAdapter == null || torqueController == null) {
            ensureBluetoothEnabled();
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        torqueController.connect(device, secure);
    }

    private void showConnectingSnackbar() {
        try {
            snackbar = SnackbarUtils.make(recyclerView, R.string.title_connecting);
            snackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resetting first drops any current link, so switching between wrench sizes always starts from
     * a fresh controller before connecting to the new address.
     */
    final void connectTorque(final String deviceAddress, boolean secure) {
        if (deviceAddress == null) {
            return;
        }
        resetTorqueController();
        pendingDeviceAddress = deviceAddress;
        if (bluetoothAdapter == null || torqueController == null) {
            ensureBluetoothEnabled();
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
        torqueController.connect(device, secure);
    }

    /**
     * Clears reconnectNeeded at once, then calls connectSylvac 500 ms later on the current
     * thread's looper.
     */
    private void scheduleSylvacConnect() {
        reconnectNeeded=false;
        new Handler().postDelayed(() -> {
            connectSylvac();
        }, 500);

    }

    /**
     * Restores the per-widget pairings. Only when the BLE widget is the first row does it connect
     * without waiting for focus: the widget's own saved device wins over the global last device,
     * and connectSavedSylvac runs after 400 ms.
     */
    private void loadSylvacDevices() {
        String listJson = prefs.getString("sylvacDevices", null);
        if (listJson != null) {
            savedSylvacDevices = (ArrayList<Contact>) new Gson().fromJson(listJson, new TypeToken<ArrayList<Contact>>() {
            }.getType());
        }
        if (sylvacWidgetPosition == 0) {
            sylvacDeviceName = prefs.getString("sylvacDeviceName", null);
            sylvacDeviceAddress = prefs.getString("sylvacDeviceAddress", null);

            // The widget's last saved Contact overrides the global address, so a first row paired
            // with device X reconnects to X even when another widget used Y more recently.
            if (savedSylvacDevices.size() > 0) {
                final Widget widget = getWidgetList().get(sylvacWidgetPosition);
                ArrayList<Contact> widgetGuids = (ArrayList<Contact>) CollectionUtils.filter(savedSylvacDevices, device -> {
                    return device.getWidgetKey().equals(widget.getGuid());
                });

                if(widgetGuids.size() > 0){
                    Contact last_ = widgetGuids.get(widgetGuids.size()-1);
                    sylvacDeviceName = last_.getDeviceName();
                    sylvacDeviceAddress =last_.getDeviceAddress();
                }
            }
            new Handler().postDelayed(() -> {
                connectSavedSylvac();
            }, 400);
        } else {
            // For any later row, the flag makes the first focus on the active BLE row connect
            // through connectSylvacFor.
            reconnectNeeded=true;
        }

    }

    /**
     * Cancelling first means repeated progress broadcasts restart the 15-second window instead of
     * stacking several dismissals.
     */
    private void startProgressTimeout() {
        try {
            cancelProgressTimeout();
            mainHandler.postDelayed(dismissProgressTask, progressTimeout);

        } catch (Exception e) {

        }
    }

    /**
     * Opens ActForm to add a draft child record under the parent record found by the host's
     * reference value. Nothing starts when the field or the parent record is missing.
     */
    @Override
    public void onWidgetChanged(Selection selection, FormField field, int pl, int cp) {
        DataStore store2 = new DataStore(getActivity());
        store2.useHelper();
        FormRecord parentRecord = store2.findItemByName(formHost.getReferenceValue());
        store2.reset();
        final Intent intent = new Intent(getActivity(), ActForm.class);
        intent.setAction("com.axonator.ACTION_ADD_CHILD_RECORD");
        intent.putExtra("IS_DRAFT", true);
        intent.putExtra("com.axonator.ARG_MODIFY", isModifyAction());
        intent.putExtra("ACTION_SHOW_DEFECTS", widgetAdapter.isRequired());
        if(field!=null && parentRecord!=null) {
            intent.putExtra("com.axonator.extras.FORM_ID", field.getFieldId());
            intent.putExtra("com.axonator.extras.PARENT_ASSET_OBJECT_UID", parentRecord.getUniqueId());

            // Validations are shown in the child form when the selection is not enabled.
            intent.putExtra("com.axonator.extras.SHOW_VALIDATIONS", !selection.isEnabled());
            intent.putExtra("ASSET_FORM_OBJECT", selection.getSource());
            intent.putExtra("com.axonator.EXTRA_CHILD_WIDGET_POSITION", pl);
            intent.putExtra("com.axonator.EXTRA_CHILD_ITEM_POSITION", cp);
            // The widget and item positions travel with the request and come back in the result
            // for request 2101, where they locate the child-record widget to update.
            startActivityForResult(intent, 2101);
        }
    }


    /**
     * The defect view is shown on the next frame of the list. Every item is also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int i = item.getItemId();
        if (i == R.id.item_defect) {
            if (recyclerView!=null) {
                recyclerView.post(() -> {
                   showDefectView();
                });
            }
        }


        return super.onOptionsItemSelected(item);


    }

    /**
     * The picker config's mode carries the row position. The picked file path is appended to the
     * widget's JSON array value, so ["a.jpg"] becomes ["a.jpg","b.jpg"].
     */
    @Override
    public void onImagePicked(AnnotatedPhoto picture, PickerConfig conf) {
        Widget widget = getWidgetList().get(conf.getMode());
        JSONArray array = new JSONArray();
        try {
            // A value that is not a JSON array is logged and replaced by a new array holding only
            // the new path.
            array = new JSONArray(widget.getValue().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // After the value is stored, onItemSelected runs the usual change handling (dependents,
        // events, answer JSON) before the widget validates and its row redraws.
        array.put(picture.getFilePath());
        widget.setValue(array.toString());
        onItemSelected(conf.getMode());
        widget.validate();
        widgetAdapter.notifyItemChanged(conf.getMode());


    }

    /**
     * Unregistering here pairs with the registration in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(gattReceiver);

        // A pending timeout could otherwise fire while the fragment is paused.
        cancelProgressTimeout();
    }

    /**
     * Opens an existing child record (IS_DRAFT false) with the fragment's own validation setting.
     * It returns without starting anything when the parent record is missing.
     */
    @Override
    public void onWidgetSelected(FormField field, int pl, int cp) {

        DataStore store = new DataStore(getActivity());
        store.useHelper();
        FormRecord parentRecord = store.findItemByName(formHost.getReferenceValue());
        store.reset();
        if (parentRecord == null) {
            return;
        }
        final Intent intent = new Intent(getActivity(), ActForm.class);
        intent.putExtra("IS_DRAFT", false);
        intent.putExtra("com.axonator.extras.FORM_ID", field.getFieldId());
        intent.putExtra("com.axonator.extras.PARENT_ASSET_OBJECT_UID", parentRecord.getUniqueId());
        intent.putExtra("com.axonator.extras.SHOW_VALIDATIONS", showValidations);
        intent.putExtra("com.axonator.EXTRA_CHILD_WIDGET_POSITION", pl);
        intent.putExtra("com.axonator.EXTRA_CHILD_ITEM_POSITION", cp);
        intent.setAction("com.axonator.ACTION_ADD_CHILD_RECORD");
        startActivityForResult(intent, 2101);

    }

    /**
     * Request 117 comes from PhotoCapturePrompt. Once the permission is granted, the picker
     * prepared in onConfigReady starts.
     */
    @Override
    public void onRequestPermissionsResult(final int r, final String[] permissions, final int[] results) {
        super.onRequestPermissionsResult(r, permissions, results);
        if (r == 117 && permissionChecker.isGranted()) {
            activityResultHandler.startFromFragment(this);
        }
    }

    /**
     * Drops the BLE link, then starts scheduleSylvacCheck.
     */
    public void resetSylvacConnection() {
        disconnectSylvac();
        scheduleSylvacCheck();
    }

    /**
     * Registers the GATT receiver each time the fragment resumes. On API 33 and above it is
     * registered as not exported, so broadcasts from other apps do not reach it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33+
            getActivity().registerReceiver(this.gattReceiver, BluetoothLeService.createUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(this.gattReceiver, BluetoothLeService.createUpdateIntentFilter());
        }
        // After resuming, the state is synced and the current address is reconnected when the
        // service is already bound.
        if (bluetoothService != null) {
            syncConnectionState();
            reconnectNeeded=false;
            final boolean result = bluetoothService.connect(sylvacDeviceAddress);
            Log.d("FragForm", "Connect request result=" + result);
        }
        // A controller stopped back to STATE_NONE is started again so that it can accept a
        // connection.
        if (torqueController != null) {
            if (torqueController.getState() == BluetoothService.STATE_NONE)
                torqueController.start();
        }

    }

    /**
     * Returns false at once when the service is unbound or there is no BLE widget. Otherwise it
     * returns true and posts itself again every 500 ms while both conditions hold.
     */
    public boolean scheduleSylvacCheck() {
        if(!serviceBound || sylvacWidgetPosition <= -1) return false;
        new Handler().postDelayed(() -> {
            scheduleSylvacCheck();
        }, 500);

        return true;
    }

    /**
     * While the list computes layout, per-item notifications are not allowed, so a full refresh is
     * posted instead.
     */
    @Override
    public void updateVisibility(int[] position) {
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(() -> {
                widgetAdapter.notifyDataSetChanged();
            });
        } else {
            for (int i = 0; i < position.length; i++) {
                widgetAdapter.notifyItemChanged(position[i]);
            }
        }
    }

    /**
     * The central handler for a child value change. It marks the sub-form as modified, updates
     * dependent widgets, raises the widget's change event, redraws the affected rows, then writes
     * the markup and answer JSON of the whole sub-form.
     */
    @Override
    public void onItemSelected(int position) {
        if (getWidgetList() != null && position >= 0) {
            this.widget.setModified(true);
            Widget widget = getWidgetList().get(position);
            // Returns the positions of the widgets whose state changed because of this one; these
            // are redrawn below.
            List<Integer> dependentPositions = WidgetUtils.updateDependentWidgets(formHost.getReferenceId(), formHost.getReferenceCode(), true, widget, getWidgetList(), widgetManager, showValidations);

            // A WidgetServiceException from the event is passed to the manager's own handler
            // instead of being thrown to the adapter.
            if (!AppUtils2.isBlank(widget.getOnValueChange())) {
                try {
                    widgetManager.raiseEvent(widget.getOnValueChange());
                } catch (WidgetServiceException error) {
                    widgetManager.handleWidgetServiceException(error);
                }
            }
            // Dependent rows are not redrawn while layout is computing, so changes made during a
            // layout pass show up only on a later redraw.
            if(!recyclerView.isComputingLayout()) {
                for (int p : dependentPositions) {
                    widgetAdapter.notifyItemChanged(p);

                }
            }

            WidgetUtils.submitWidgets(this.widget.getMarkupHolder(), getWidgetList());
            // The answer JSON is rebuilt from every child, so it always reflects the current
            // values of the whole sub-form.
            this.widget.getAnswerHolder().setFieldsJson(WidgetJsonBuilder.toWidgetJson(getWidgetList(), "").toString());
            // refreshWidget commits the focused input and passes the new JSON to valueListener.
            refreshForm();
            // Repopulate widgets save their value as a GridCell so that the form can offer it
            // again. The form definition is loaded first because its id is part of the key.
            if (widget.isRepopulate()) {
                if (formDefinition == null) {
                    loadFormDefinition();
                }

                // Keyed like the form screen's repopulate values: app id, form id, identifier.
                GridCell cell = new GridCell(formDefinition.getId(), (int) formHost.getFormId(),
                        widget.getIdentifier(), widget.getValue());

                DataStore store = new DataStore(context);
                store.useHelper();

                store.saveDetail(cell);

                store.reset();
            }

        }
    }

    @Override
    protected void bindListeners() {
        // modifyAction has to be set before setupView, because the adapter and later results read
        // it.
        modifyAction = "ACTION_MODIFY".equals(action);
        setupView(getView());
    }

    @Override
    public void refreshWidget() {
        super.refreshWidget();
        // Pending input in the focused row is committed before the answer JSON is passed to
        // valueListener with currentWidgetIndex.
        refreshFocusedWidget();

        valueListener.onValueChanged(widget.getAnswerHolder().getFieldsJson(), currentWidgetIndex);
        widgetAdapter.setLiveUpdates(showValidations);

    }

    @Override
    public boolean showHelp() {
        return formProvider.showHelp();
    }

    @Override
    public List<Widget> getWidgets() {
        return getWidgetList();
    }

    @Override
    public Activity getCurrentActivity() {
        return getActivity();
    }

    /**
     * Reports whether the widget belongs to this sub-form's list. indexOf compares with equals.
     * When it does, the change handling in onItemSelected runs for it.
     */
    @Override
    public boolean checkField(Widget widget) {
        if (getWidgetList().indexOf(widget) < 0)
            return false;

        onItemSelected(getWidgetList().indexOf(widget));
        return true;
    }

    /**
     * Any validation change from the manager re-evaluates only the header views.
     */
    @Override
    public void notifyValidate(Widget widget) {
        updateValidationView();
    }

    /**
     * The picker is built from the config, but it starts only after the permission is granted,
     * either here or in onRequestPermissionsResult.
     */
    @Override
    public void onConfigReady(PickerConfig configuration) {
        activityResultHandler = new PickerConfig.PickerFactory(configuration).create();

        if (!permissionChecker.isGranted()) {
            permissionChecker.requestPermission();
            return;
        }
        activityResultHandler.startFromFragment(this);

    }

    /**
     * Vertical padding is 10 dp, and the top margin is 9 dp when the header is visible and 0 when
     * it is GONE. At a density of 2.0 that gives 20 px of padding and an 18 px margin.
     */
    @Override
    public void setHeaderVisibility(int visibility) {

        validationMessage.setVisibility(visibility);

        float scale = context.getResources().getDisplayMetrics().density;
        int paddingInPx = (int) (10 * scale);
        promptMessage.setPadding(promptMessage.getPaddingLeft(), paddingInPx, promptMessage.getPaddingRight(), paddingInPx);
        if (visibility == View.GONE) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) promptMessage.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            promptMessage.setLayoutParams(layoutParams);

        } else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) promptMessage.getLayoutParams();
            layoutParams.setMargins(0, (int) (9 * scale), 0, 0);
            promptMessage.setLayoutParams(layoutParams);

        }
    }


    /**
     * Dispatches results by request code. The picker, OCR, device-pick, torque-connect and
     * Bluetooth-enable results return early; traversal, child-record and any other results
     * continue to the refresh and navigation steps at the end.
     */
    @Override
    public void onActivityResult(final int r, int rc, final Intent data) {
        super.onActivityResult(r, rc, data);

        // Request code 1 belongs to the image picker, which handles the result itself.
        if (r == 1) {
            activityResultHandler.onActivityResult(r, rc, data);
            return;
        } else if (r == ReferenceManager.REQUEST_OCR && rc == Activity.RESULT_OK) {
            // The OCR text becomes the value of the row in the position extra, goes through the
            // normal change handling, and a position of -1 changes nothing.
            int position = data.getIntExtra("com.axonator.extras.POSITION", -1);
            if (position > -1) {
                Widget widget = getWidgetList().get(position);
                widget.setValue(data.getStringExtra("resultString"));
                widget.validate();
                widgetAdapter.notifyItemChanged(position);
                onItemSelected(position);
            }
            return;

        } else if (r == DeviceNavigator.REQUEST_PICK_DEVICE && rc == Activity.RESULT_OK) {
            // A device picked by a scan replaces the BLE target and the active row. Binding
            // happens only if needed; when bound, onServiceConnected connects to the new address.
            sylvacDeviceName = data.getStringExtra("DEVICE_NAME");
            sylvacDeviceAddress = data.getStringExtra("DEVICE_ADDRESS");
            sylvacWidgetPosition = data.getIntExtra("com.axonator.extras.POSITION", -1);
            if (bluetoothService ==null || !serviceBound){
                bindBleService();
            }
            return;

        } else if (r == ReferenceManager.REQUEST_CONNECT_DEVICE && rc == Activity.RESULT_OK) {
            if (rc == Activity.RESULT_OK) {
                // An existing torque link is reset before switching, and the previously active
                // torque row loses its verified mark.
                if (torqueController != null && torqueConnected) {
                    resetTorqueController();
                }
                if (widgetAdapter != null && torqueWidgetPosition > -1 && torqueWidgetPosition< getWidgetList().size()) {
                    Widget widget = getWidgetList().get(torqueWidgetPosition);
                    if (widget instanceof TextFieldWidget) {

                        if (widget.getSubType().equals("DMTorque") || widget.getSubType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT))) {
                            ((TextFieldWidget) widget).setVerificationDone(false);
                            widgetAdapter.notifyItemChanged(torqueWidgetPosition);
                        }

                    }
                }
                // The position extra moves the active torque row, then the chosen device is
                // connected over a secure socket.
                torqueWidgetPosition = data.getIntExtra("com.axonator.extras.POSITION", -1);
                connectTorqueDevice(data, true);

            }
            return;

        } else if (r == 303) {
            // A refusal leaves no controller and shows a message; on RESULT_OK the controller is
            // created.
            if (rc == Activity.RESULT_OK) {
                createTorqueController();
            } else {
                Log.d(logTag, "BT not enabled");
                Toast.makeText(getActivity(), R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
            }
            return;

        }
        else if (r == ReferenceManager.REQUEST_TRAVERSE && rc != Activity.RESULT_CANCELED) {

            // After traversing the widgets, the manager from ActionRegistry replaces the current
            // one and the adapter is rebuilt over the refreshed list, so the rows show values
            // changed during traversal.
            widgetManager = ActionRegistry.getInstance().getWidgetListManager()
;
            widgetManager.setWidgetObserver(this);
            if (formHost instanceof ActTraverseWidgets) {
                widgetManager.setWidgetUpcomingAction((ActTraverseWidgets) formHost);
            }

            if (getWidgetList() != null) {
                widget.getAnswerHolder().setFieldsJson(WidgetJsonBuilder.toWidgetJson(getWidgetList(), "").toString());
                WidgetUtils.refreshWidgets(getWidgetList(), formHost.getReferenceId(), formHost.getReferenceCode());
                // The new adapter gets the widget, header, selection and value-store listeners,
                // sortability and live updates. The item-selection and torque focus listeners set
                // in setupView are not set on it.
                widgetAdapter = new FormAdapter(getWidgetList(), action);
                widgetAdapter.setWidgetListener(widgetListener);
                widgetAdapter.setHeaderListener(this);
                recyclerView.setAdapter(widgetAdapter);
                widgetAdapter.setLiveUpdates(showValidations);
                widgetAdapter.setSortable(isInlineMode());
                widgetAdapter.setSelectionListener(this);
                widgetAdapter.setValueStore(this  );
                widgetAdapter.setActivity(getActivity());
                if (isModifyAction())
                    refreshForm();
            }

        } else if (r == 2101 && this.modifyAction && (rc == Activity.RESULT_OK || rc == Activity.RESULT_FIRST_USER)) {

            // A saved child record is added to the child-record widget at the returned position,
            // and its count is set to the returned item position.
            final int position = data.getIntExtra("com.axonator.EXTRA_CHILD_WIDGET_POSITION", -1);
            int childItemPosition = data.getIntExtra("com.axonator.EXTRA_CHILD_ITEM_POSITION", -1);

            if (position > -1) {

                final String childObjectUID = data.getStringExtra(
                        "com.axonator.DATA_CHILD_RECORD_FORM_OBJECT");
                final Widget widget = getWidgetList().get(position);


                try {
                    JSONArray childRecordCodeArray = new JSONArray();
                    if (AppUtils2.isJsonArray(widget.getValue())) {
                        childRecordCodeArray = new JSONArray(widget.getValue());
                    }

                    // Using the child UIDs as JSONObject keys drops duplicates. For example,
                    // ["a","b"] plus "b" gives ["a","b"], and plus "c" gives ["a","b","c"], since
                    // Android's JSONObject keeps keys in insertion order.
                    JSONObject fieldObject = new JSONObject();
                    for (int i = 0; i < childRecordCodeArray.length(); i++) {
                        fieldObject.put(childRecordCodeArray.optString(i), "");

                    }
                    fieldObject.put(childObjectUID, "");
                    Iterator<String> keys = fieldObject.keys();
                    JSONArray dataArray = new JSONArray();
                    while (keys.hasNext()) {
                        dataArray.put(keys.next());
                    }


                    widget.setValue(dataArray.toString());
                    widget.validate();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A widget without a layout holder gets a CounterHolder so that the count can be
                // stored.
                if (widget.getLayout() == null) {
                    widget.setLayout(new CounterHolder());
                }
                widget.getLayout().setCount(childItemPosition);


                widgetAdapter.notifyItemChanged(position);
                onItemSelected(position);

            }

        }
        // Without a validation error showing, the whole list redraws and scrolls to
        // CURRENT_ITEM_POSITION when that index is inside the list. With an error showing, the
        // adapter stays expanded.
        if (!validationView.isErrorShowing()) {
            widgetAdapter.notifyDataSetChanged();
            if (data != null) {
                int currentPosition = data.getIntExtra("com.axonator.extras.CURRENT_ITEM_POSITION", -1);
                if (currentPosition != -1) {
                    if (currentPosition < getWidgetList().size())
                        recyclerView.scrollToPosition(currentPosition);
                }
            }
        } else {
            widgetAdapter.setExpanded(validationView.isErrorShowing());
        }
        // The child screen can ask the host to move to the next or previous parent widget; the
        // next flag wins when both are set.
        if (data != null && getActivity() instanceof ActTraverseWidgets) {
            if (data.getBooleanExtra("com.axonator.out.params.NAVIGATE_PARENT_NEXT_WIDGET", false)) {
                ((ActTraverseWidgets) getActivity()).moveToNext();
            } else if (data.getBooleanExtra("com.axonator.out.params.NAVIGATE_PARENT_PREVIOUS_WIDGET", false)) {
                ((ActTraverseWidgets) getActivity()).moveToPrevious();
            }
        }
    }

    /**
     * Parses one torque reply, with CR LF already removed by torqueHandler. Replies with "#" carry
     * readings, retry states or mastering errors; replies with "!" acknowledge commands and drive
     * the next step; comma-separated replies carry readings or wrench parameters for
     * requestNextParameter. The returned string is not used by torqueHandler.
     */
    public String processReceivedData(String readData) {
        try {
            Log.e(logTag, "***ReadData: " + readData);
            handleResendRequest(readData);
            // Replies containing "#" are handled here and returned in full, after the optional
            // strip below, without reaching the parameter parsing.
            if (readData.contains("#")) {
                if (readData.contains("#WS") || readData.contains(">T")) {
                    if(readData.contains(">T,#")){
                        readData = readData.replace(">T,#,","");
                    }
                    // The reading is the element after the first one containing ">T". For example,
                    // "#WS,>T,12.50" splits into ["#WS", ">T", "12.50"], and "12.50" is written
                    // into the torque row.
                    if (readData.contains(">T") && !readData.contains(">T,#")) {
                        String[] elems = readData.split(",");
                        int position = -1;
                        for (int i = 0; i < elems.length; i++) {
                            if (elems[i].contains(">T")) {
                                position = i;
                                break;
                            }
                        }
                        if (position > -1) {
                            if (position + 1 < elems.length) {
                                handleTorqueReading(elems[position + 1]);
                            }
                        }
                    }
                    // wsRetryCount counts "#WS,6" replies and is reset by "!WS".
                    if (readData.contains("#WS,6")) {
                        wsRetryCount++;
                    }
                    // A "#WS,7" reply sends "$WS" again after 100 ms.
                    if (readData.contains("#WS,7")) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (torqueController != null)
                                    torqueController.sendCommand(getActivity(), "$WS");
                            }
                        }, 100);
                    }
                }

                // These replies show the mastering-error toast. The wrench gets "$WP" and, 500 ms
                // later, "$WS", and the mastering progress dialog closes.
                if (readData.contains("#WG") || readData.contains("#WA") || readData.contains("#WZ")) {
                    torqueController.sendCommand(getActivity(), "$WP");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (torqueController != null)
                                torqueController.sendCommand(getActivity(), "$WS");
                        }
                    }, 500);
                    new ToastHelper(getActivity()).showShortToast("Error while mastering the device, please try again after 5 to 10 seconds");
                    dismissProgress();
                }
                return readData;
            }
            // Split before the "!" branch, because the parameter parsing below needs the comma
            // fields.
            String[] replaceSplit = readData.split(",");

            // Replies containing "!" advance the command sequences, and each check is independent,
            // so one reply can match several. Every such reply returns an empty string.
            if (readData.contains("!")) {


                // Second step of mastering: after "!WA", "$WZ" is sent 50 ms later.
                if (readData.contains("!WA")) {
                    new ToastHelper(getActivity()).showShortToast("Align Zero Torque Successfully (Zero Torque)");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            torqueController.sendCommand(getActivity(), "$WZ");
                        }
                    }, 50);
                }
                // Last step of mastering: "$WP" after 100 ms, then 500 ms later the extension and
                // unit settings and "$WS", with the dialog closed and a success toast.
                if (readData.contains("!WZ")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            torqueController.sendCommand(getActivity(), "$WP");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (torqueController != null) {
                                        sendAlignmentSettings();
                                        torqueController.sendCommand(getActivity(), "$WS");
                                        dismissProgress();
                                        new ToastHelper(getActivity()).showShortToast("Align Zero Angle Successfully");
                                    }
                                }
                            }, 500);

                        }
                    }, 100);
                }

                // "!WS" resets the retry counter. With a ">T" reading present, the reading is
                // shown and "$WS" is sent again 100 ms later, so readings keep arriving while the
                // device answers this way.
                if (readData.contains("!WS")) {
                    wsRetryCount = 0;
                    if (readData.contains(">")) {
                        if (readData.contains(">T")) {
                            if(readData.contains(">T,#")){
                                readData = readData.replace(">T,#,","");
                            }
                            if (readData.contains(">T") && !readData.contains(">T,#")) {
                                String[] elems = readData.split(",");
                                int position = -1;
                                for (int i = 0; i < elems.length; i++) {
                                    if (elems[i].contains(">T")) {
                                        position = i;
                                        break;
                                    }
                                }
                                if (position > -1) {
                                    if (position + 1 < elems.length) {
                                        handleTorqueReading(elems[position + 1]);
                                    }
                                }

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (torqueController != null)
                                            torqueController.sendCommand(getActivity(), "$WS");
                                    }
                                }, 100);
                            }
                        }
                    }
                }

                // First step of mastering after startMastering: "!WG" leads to "$WA" 150 ms later.
                if (readData.contains("!WG")) {
                    new ToastHelper(getActivity()).showShortToast("Armed for the alignment");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            torqueController.sendCommand(getActivity(), "$WA");
                        }
                    }, 150);
                }

                if (readData.equals("!WP")) {

                }
                // Only an exact "!S6" reply sends the limits that follow the configuration block.
                if (readData.equals("!S6")) {
                    sendTorqueLimits();
                }
                // The reply to the date-time command ends configuration: "$WS" is sent and the
                // progress dialog closes after 50 ms.
                if (readData.contains("!WK")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            torqueController.sendCommand(getActivity(), "$WS");
                            dismissProgress();
                        }
                    }, 50);
                }
                return "";
            }

            // Replies with at least two comma fields are readings or wrench parameters; a single
            // field is returned unchanged.
            if (replaceSplit.length >= 2) {
                if ((replaceSplit[0].startsWith(">"))) {
                    // A ">T" reading is shown, "$WS" is sent, and the reading itself is returned.
                    if (replaceSplit[0].startsWith(">T")) {
                        handleTorqueReading(replaceSplit[1]);
                        if (torqueController != null)
                            torqueController.sendCommand(getActivity(), "$WS");
                        return replaceSplit[1];

                    } else if (replaceSplit[0].startsWith(">M")) {
                        // ">M" replies are ignored.
                        return "";
                    } else if (replaceSplit[0].startsWith(">S")) {
                        // An ">S" reply with a value other than "0.00" is ignored. With "0.00" it
                        // falls through to the generic parameter handling below.
                        if (!replaceSplit[1].equals("0.00"))
                            return "";

                    } else if (replaceSplit[0].startsWith(">Z")) {
                        // ">Z" replies carry a parameter named after the prefix. The name is
                        // stripped of "=", "#", "!" and ">Z", described with its value, and used
                        // to request the next parameter.
                        String field = replaceSplit[0].replace("=", "").replace("#", "")
                                .replace("!", "").replace(">Z", "");
                        wrenchDetails.add(BluetoothService.getFieldLabel(field)+" : "+BluetoothService.describeValue(field,replaceSplit[1]));
                        requestNextParameter(field);
                        return "";
                    } else if (replaceSplit[0].startsWith(">K")) {
                        // ">K" replies are labelled as the "$WO" parameter and continue the chain
                        // after "$WO".
                        String field = replaceSplit[0].replace("=", "").replace("#", "")
                                .replace("!", "").replace(">K", "");
                        wrenchDetails.add(BluetoothService.getFieldLabel("$WO")+" : "+BluetoothService.describeValue(field,replaceSplit[1]));
                        requestNextParameter("$WO");


                        return "";
                    } else if (replaceSplit[0].startsWith(">V") && replaceSplit.length >= 4) {
                        // ">V" replies need at least four fields. The fourth is shown with a "%"
                        // suffix, and the chain continues after "$WV".
                        String field = replaceSplit[0].replace("=", "").replace("#", "")
                                .replace("!", "").replace(">V", "");
                        // For example, ">V,a,b,80" adds the "$WV" label with the description of
                        // "80%".
                        wrenchDetails.add(BluetoothService.getFieldLabel("$WV")+" : "+BluetoothService.describeValue(field,replaceSplit[3]+"%"));
                        requestNextParameter("$WV");
                        return "";
                    }
                }
                // Generic parameter reply: with "=", "#", "!" and ">" removed, the first field is
                // the parameter name. For example, fields "B4" and "2" add the label for "B4" with
                // value "2", and requestNextParameter sends "?B5".
                String field = replaceSplit[0].replace("=", "").replace("#", "")
                        .replace("!", "").replace(">", "");
                wrenchDetails.add(BluetoothService.getFieldLabel(field)+" : "+BluetoothService.describeValue(field,replaceSplit[1]));

                requestNextParameter(field);
                return "";

            } else {
                // A reply without a comma, such as a bare acknowledgement, is returned unchanged.
                return readData;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return readData;
    }


    /**
     * Handles row actions and row focus for BLE instruments. onAction moves focus to the next row
     * that takes input, and onFocusRequest keeps the BLE connection on the row that has focus.
     */
    private WidgetActionListener subformFocusListener = new WidgetActionListener() {

        // Runs after an action on a row. The last row has no next row, so nothing happens there;
        // rows without auto-advance keep their focus.
        @Override
        public void onAction(final int position) {
            try {
                if (getWidgetList() != null && getWidgetList().size() > 0) {
                    if (position < getWidgetList().size() - 1) {
                        int updatePosition;
                        final Widget widget = getWidgetList().get(position);
                        // When the next row is computed, static media or not editable, the search
                        // moves on to the first later row that takes input. A computed row that is
                        // laid out briefly takes focus first, and the delay grows from 10 to 300
                        // ms.
                        if (widget.isAutoAdvance()) {
                            long delay = 10;
                            updatePosition = position + 1;
                            final Widget nxtWidget = getWidgetList().get(updatePosition);
                            if (nxtWidget instanceof ComputedValueWidget || nxtWidget instanceof StaticMediaWidget || !nxtWidget.isEditable()) {
                                WidgetViewHolder updateHolder = (WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(updatePosition);
                                // If no later row takes input, updatePosition stays at position +
                                // 1.
                                if (updateHolder != null && nxtWidget instanceof ComputedValueWidget) {
                                    updateHolder.requestFocus();
                                    delay = 300;
                                }

                                // skip to the next widget that can take input
                                for (int i = updatePosition + 1; i < getWidgetList().size(); i++) {
                                    final Widget currWidget_ = getWidgetList().get(i);
                                    if (!(currWidget_ instanceof ComputedValueWidget || currWidget_ instanceof StaticMediaWidget) && currWidget_.isEditable()) {
                                        updatePosition = i;
                                        break;
                                    }
                                }
                            }

                            final Widget currWidget = getWidgetList().get(updatePosition);
                            // When the target row is a choice, date, time, file, switch or media
                            // widget and the source text widget's failure flag is "pass", the
                            // instrument matching the source's subtype is disconnected, because
                            // the next row will not take readings.
                            if((currWidget instanceof ChoiceListWidget || currWidget instanceof DatePickerWidget || currWidget instanceof TimestampWidget || currWidget instanceof FileUploadWidget ||  currWidget instanceof SwitchElement|| currWidget instanceof ImageCaptureWidget ||  currWidget instanceof AudioCaptureWidget || currWidget instanceof VideoCaptureWidget)){
                                if(widget instanceof TextFieldWidget) {
                                    if(!AppUtils2.isBlank(((TextFieldWidget) widget).getFailureFlag())){
                                       if(((TextFieldWidget) widget).getFailureFlag().equals("pass")) {

                                           if (sylvacConnected) {
                                               if (widget.getSubType().equals("sylvac") || widget.getSubType().toLowerCase(Locale.ROOT).equals("sylvac".toLowerCase(Locale.ROOT))) {
                                                   disconnectSylvac();
                                               }
                                           }
                                           if (sylvacConnected) {
                                               if (widget.getSubType().equals("TeGamTemperature") || widget.getSubType().toLowerCase(Locale.ROOT).equals("TeGamTemperature".toLowerCase(Locale.ROOT))) {
                                                   disconnectSylvac();
                                               }
                                           }
                                           if (torqueConnected) {
                                               if (widget.getSubType().equals("DMTorque") || widget.getSubType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT))) {
                                                   disconnectTorque();
                                               }
                                           }
                                       }
                                    }
                                }
                            }
                            // A target row that is not laid out is scrolled into view first, and
                            // 300 ms are added so that its holder exists when focus is requested.
                            // For example, a computed next row plus an off-screen target gives 300
                            // + 300 = 600 ms.
                            if (getWidgetList() != null && getWidgetList().size() > 0 && updatePosition < getWidgetList().size()) {
                                try {
                                    if(null ==(WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(updatePosition) )
                                    {
                                        recyclerView.scrollToPosition(updatePosition);
                                        delay = delay + 300;
                                    }
                                    // Copied to a final local so that the delayed Runnable can
                                    // capture it.
                                    final int targetPosition = updatePosition;
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                WidgetViewHolder holder = (WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(targetPosition);
                                                if (null != holder) {

                                                    // A child-record holder gets focus only when the
                                                    // target widget's type is "childrecords-widget".
                                                    if ((holder instanceof ChildRecordHolder) && !"childrecords-widget".equals(currWidget.getType())) {
                                                        return;
                                                    }
                                                    // For instrument subtypes and numeric input types,
                                                    // focus moves on only when the source widget's
                                                    // failure flag is "pass". Any other source widget
                                                    // always hands focus to the target.
                                                    if (widget instanceof TextFieldWidget && (widget.getSubType().equals("sylvac") || ((TextFieldWidget) widget).getInputType().equals("numeric") || ((TextFieldWidget) widget).getInputType().equals("number") || ((TextFieldWidget) widget).getInputType().equals("decimal") || widget.getSubType().equals("DMTorque") ||  widget.getSubType().equals("TeGamTemperature")  || widget.getSubType().toLowerCase(Locale.ROOT).equals("TeGamTemperature".toLowerCase(Locale.ROOT)) || widget.getSubType().toLowerCase(Locale.ROOT).equals("sylvac".toLowerCase(Locale.ROOT)) || widget.getSubType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT)))) {

                                                        if(!AppUtils2.isBlank(((TextFieldWidget) widget).getFailureFlag())){
                                                            if(((TextFieldWidget) widget).getFailureFlag().equals("pass")) {
                                                                holder.requestFocus();
                                                            }
                                                        }
                                                    } else {
                                                        holder.requestFocus();
                                                    }

                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, delay);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Only focus gains are handled; losing focus changes nothing. It returns early when the
        // list has no BLE widget.
        @Override
        public void onFocusRequest(final int position, boolean focusState) {

            if (focusState) {
                if (sylvacWidgetPosition < 0) {
                    return;
                }
                if (getWidgetList() == null || getWidgetList().size() <= 0 || position >= getWidgetList().size() || position == -1)
                    return;

                final Widget widget_ = getWidgetList().get(position);
                final Widget oldWidget = getWidgetList().get(sylvacWidgetPosition);
                if(widget_ instanceof TextFieldWidget) {
                    if ((widget_.getSubType().equals("sylvac") || widget_.getSubType().toLowerCase(Locale.ROOT).equals("sylvac".toLowerCase(Locale.ROOT)) || widget_.getSubType().equals("TeGamTemperature")  || widget_.getSubType().toLowerCase(Locale.ROOT).equals("TeGamTemperature".toLowerCase(Locale.ROOT)))) {
                        // Focus on a BLE row with a different subtype from the active row drops
                        // the current link first.
                        if(!widget_.getSubType().equals(oldWidget.getSubType()))
                            disconnectSylvac();

                        // Focus moved to another BLE row. This repeats the selection logic of
                        // connectSylvacFor, with the global last device loaded before the
                        // saved-Contact comparison.
                        if (sylvacWidgetPosition != position) {
                            sylvacDeviceName = prefs.getString("sylvacDeviceName", null);
                            sylvacDeviceAddress = prefs.getString("sylvacDeviceAddress", null);
                           Log.d(logTag, "onFocusObtained has sylvac " + position + "widgetPositionSylvac" + sylvacWidgetPosition);

                            ArrayList<Contact> widgetGuids = (ArrayList<Contact>) CollectionUtils.filter(savedSylvacDevices, device -> {
                                return device.getWidgetKey().equals(widget_.getGuid());
                            });
                            // A saved pairing for this widget exists. A different address switches
                            // to it; the same address is either adopted when connected or
                            // reconnected after 500 ms.
                            if (widgetGuids.size() > 0) {
                                Log.d(logTag, "onFocusObtained has sylvac "+ sylvacDeviceAddress);
                                Contact last_ = widgetGuids.get(widgetGuids.size() - 1);
                                if (!last_.getDeviceAddress().equals(sylvacDeviceAddress)) {
                                    Log.d(logTag, "onFocusObtained has sylvac no same address"+ sylvacDeviceAddress +last_.getDeviceAddress());
                                    disconnectSylvac();
                                    sylvacDeviceAddress = last_.getDeviceAddress();
                                    sylvacDeviceName = last_.getDeviceName();
                                    if (((TextFieldWidget) oldWidget).isVerificationDone()) {
                                        ((TextFieldWidget) oldWidget).setVerificationDone(false);
                                        if(!recyclerView.isComputingLayout()) {
                                            widgetAdapter.notifyItemChanged(sylvacWidgetPosition);
                                        }
                                    }
                                    sylvacWidgetPosition = position;
                                    scheduleSylvacConnect();
                                } else {
                                    if (sylvacConnected) {
                                        Log.d(logTag, "onFocusObtained has sylvac same address connected"+sylvacConnected);
                                        ((TextFieldWidget) widget_).setVerificationDone(sylvacConnected);
                                        ((TextFieldWidget) oldWidget).setVerificationDone(false);
                                        if(!recyclerView.isComputingLayout()) {
                                            widgetAdapter.notifyItemChanged(sylvacWidgetPosition);
                                            sylvacWidgetPosition = position;
                                            widgetAdapter.notifyItemChanged(position);
                                        }
                                        saveSylvacDevice(widget_.getGuid());
                                    } else  if(!sylvacConnected){
                                        Log.d(logTag, "onFocusObtained has sylvac same address connected" +sylvacConnected);
                                        if (((TextFieldWidget) oldWidget).isVerificationDone()) {
                                            ((TextFieldWidget) oldWidget).setVerificationDone(false);
                                            if(!recyclerView.isComputingLayout()) {
                                                widgetAdapter.notifyItemChanged(sylvacWidgetPosition);
                                            }
                                        }
                                        sylvacWidgetPosition =position;
                                        scheduleSylvacConnect();

                                    }
                                }

                            } else {
                                // No saved pairing: multi-device widgets ask whether to scan for
                                // another device, and other widgets reuse the current link or
                                // reconnect to the known address.
                                if (((TextFieldWidget) widget_).isMultiSylvac()) {
                                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme);
                                    builder.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            disconnectSylvac();
                                            if (((TextFieldWidget) oldWidget).isVerificationDone()) {
                                                ((TextFieldWidget) oldWidget).setVerificationDone(false);
                                                if(!recyclerView.isComputingLayout()) {
                                                    widgetAdapter.notifyItemChanged(sylvacWidgetPosition);
                                                }
                                            }
                                            boolean isTemp = isTemperatureWidget(widget_);
                                            new Handler().postDelayed(() -> launchScanner(position, isTemp), 500);
                                        }

                                        private void launchScanner(int i, boolean isTemp) {
                                            Intent intent = new Intent(getActivity(), DeviceScanActivity.class);
                                            intent.putExtra("com.axonator.extras.POSITION", i);
                                            intent.putExtra("com.axonator.extras.IS_TEMP", isTemp);
                                            startActivityForResult(intent, DeviceNavigator.REQUEST_PICK_DEVICE);
                                        }
                                    });
                                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (sylvacConnected) {
                                                ((TextFieldWidget) widget_).setVerificationDone(sylvacConnected);
                                                ((TextFieldWidget) oldWidget).setVerificationDone(false);
                                                if(!recyclerView.isComputingLayout()) {
                                                    widgetAdapter.notifyItemChanged(sylvacWidgetPosition);
                                                    sylvacWidgetPosition = position;
                                                    widgetAdapter.notifyItemChanged(position);
                                                }
                                                saveSylvacDevice(widget_.getGuid());
                                            }
                                        }
                                    });
                                    builder.setTitle("Connect to other Sylvac Device");
                                    builder.setMessage("do you want to connect to other sylvac device?\nBy doing cancel you can continue with previously connected device.");
                                    builder.show();
                                } else {
                                    if (sylvacConnected) {
                                        ((TextFieldWidget) widget_).setVerificationDone(sylvacConnected);
                                        ((TextFieldWidget) oldWidget).setVerificationDone(false);
                                        if(!recyclerView.isComputingLayout()) {
                                            widgetAdapter.notifyItemChanged(sylvacWidgetPosition);
                                            sylvacWidgetPosition = position;
                                            widgetAdapter.notifyItemChanged(position);
                                        }
                                        saveSylvacDevice(widget_.getGuid());
                                    } else  if(!sylvacConnected){

                                            if (((TextFieldWidget) oldWidget).isVerificationDone()) {
                                                ((TextFieldWidget) oldWidget).setVerificationDone(false);
                                                if(!recyclerView.isComputingLayout()) {
                                                    widgetAdapter.notifyItemChanged(sylvacWidgetPosition);
                                                }
                                            }
                                            sylvacWidgetPosition = position;
                                            scheduleSylvacConnect();


                                    }
                                }
                            }


                        } else {

                            // Refocusing the active BLE row while disconnected tries to reconnect
                            // through connectSylvacFor, which acts only when reconnectNeeded is
                            // set.
                            if(!sylvacConnected) {
                                connectSylvacFor(position, reconnectNeeded);
                            }
                        }
                    }else{
                    // A text row that is not a BLE widget gets focus, so the BLE link is dropped.
                    disconnectSylvac();
                    }
                }else{
            // A non-text row gets focus, so the BLE link is dropped as well.
            disconnectSylvac();
                }
            }

        }

    };
    /**
     * Index of the torque row that takes readings and the verified mark; -1 means no torque
     * widget.
     */
    int torqueWidgetPosition = -1;
    /**
     * Set from controller state messages and from MESSAGE_DEVICE_NAME. The focus listener and
     * updateTitle read it.
     */
    boolean torqueConnected = false;
    /**
     * Counts "#WS,6" replies. "!WS" resets it to 0.
     */
    int wsRetryCount = 5;
    /**
     * Reported by MESSAGE_DEVICE_NAME and saved by updateTitle while connected.
     */
    String torqueDeviceName = null;
    /**
     * Obtained in ensureBluetoothEnabled and used to turn addresses into BluetoothDevice objects.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Created by createTorqueController and replaced on each reset. Delayed Runnables often check
     * it for null because it can change between posting and running.
     */
    BluetoothService torqueController = null;
    private String logTag = "FragForm";
    /**
     * Maps a widget's wrench size to the address last connected for it. It is filled by
     * updateTitle, saved by saveTorqueAddresses and restored by loadTorqueAddresses.
     */
    HashMap<String, String> torqueAddressMap = new HashMap<>();
    /**
     * "label : value" lines collected by processReceivedData while fetchWrenchDetails runs.
     */
    ArrayList<String> wrenchDetails = new ArrayList<>();
    /**
     * Created with the no-argument Handler constructor, so it delivers on the looper of the thread
     * that builds the fragment. BluetoothService sends its state changes, reads, writes and
     * notices here.
     */
    private final Handler torqueHandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothService.MESSAGE_STATE_CHANGE:
                    // NONE and LISTEN count as not connected and clear the Snackbar; CONNECTING
                    // shows it; CONNECTED hides it. Each case passes the new state to updateTitle.
                    switch (msg.arg1) {
                        case BluetoothService.STATE_NONE:
                        case BluetoothService.STATE_LISTEN:
                            torqueConnected = false;
                            updateTitle(R.string.title_not_connected);
                            dismissSnackbar();
                            break;
                        case BluetoothService.STATE_CONNECTING:
                            torqueConnected = false;
                            updateTitle(R.string.title_connecting);
                            showConnectingSnackbar();
                            break;
                        case BluetoothService.STATE_CONNECTED:
                            torqueConnected = true;
                            updateTitle(R.string.title_connected_to);
                            dismissSnackbar();
                            break;
                    }
                    break;
                case BluetoothService.MESSAGE_READ:
                    // Line breaks are removed before parsing, so the reply tokens match the string
                    // checks in processReceivedData.
                    String chunk = String.valueOf(msg.obj).replace("\r\n", "");
                    processReceivedData(chunk);
                    break;
                // Written data is only turned into a string; nothing uses it.
                case BluetoothService.MESSAGE_WRITE:
                    byte[] writeBuf = (byte[]) msg.obj;
                    String writeMessage = new String(writeBuf);
                    break;
                // The device-name message also marks the torque as connected, and then
                // configureTorque sends the widget's settings, so every new connection is
                // configured.
                case BluetoothService.MESSAGE_DEVICE_NAME:
                    torqueConnected = true;
                    torqueDeviceName = msg.getData().getString("device_name");
                    AppUtils.showToastIfAttached(requireContext(), "Connected to " + torqueDeviceName);
                    updateTitle(R.string.title_connected_to);
                    // configureTorque runs right after connecting, so the active torque row's
                    // settings reach the device before any reading.
                    configureTorque();

                    break;
                case BluetoothService.MESSAGE_TOAST:
                    AppUtils.showToastIfAttached(requireContext(), msg.getData().getString("toast"));
                    dismissSnackbar();
                    break;

            }
        }
    };

    /**
     * Set on the adapter only when a torque widget exists. It moves the torque connection to
     * whichever torque row gains focus, using the widget's wrench size to find the device address.
     */
    private FocusRequestListener torqueFocusListener = new FocusRequestListener() {

        @Override
        public void onFocusRequest(final int position, boolean focusState) {

            if (focusState) {
                if (torqueWidgetPosition < 0) {
                    return;
                }
                // Rejects a missing or empty list and positions past the end before any get call.
                if (getWidgetList() == null || getWidgetList().size() <= 0 || position >= getWidgetList().size())
                    return;

                final Widget widget_ = getWidgetList().get(position);
                final Widget oldWidget = getWidgetList().get(torqueWidgetPosition);

                // Focus on a torque row at a new position: a mapped wrench size reuses or replaces
                // the connection, and an unmapped one drops it.
                if ((widget_ instanceof TextFieldWidget) && (widget_.getSubType().equals("DMTorque") || widget_.getSubType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT)))) {
                    if (torqueWidgetPosition != position) {
                        if (torqueAddressMap.containsKey(((TextFieldWidget) widget_).getWrenchSize())) {
                            if (lastTorqueAddress != null) {
                                // lastTorqueAddress holds a wrench size, and contains is a
                                // substring test. For example, a last size "100" matches a widget
                                // of size "10", and the current connection is then reused and
                                // reconfigured.
                                if(lastTorqueAddress.contains(((TextFieldWidget) widget_).getWrenchSize()) && torqueConnected){
                                    ((TextFieldWidget) oldWidget).setVerificationDone(false);
                                    ((TextFieldWidget) widget_).setVerificationDone(torqueConnected);
                                    if(!recyclerView.isComputingLayout()) {
                                        widgetAdapter.notifyItemChanged(torqueWidgetPosition);
                                        torqueWidgetPosition = position;
                                        widgetAdapter.notifyItemChanged(position);
                                    }
                                   configureTorque();
                                }else{
                                    ((TextFieldWidget) oldWidget).setVerificationDone(false);
                                    // The old torque row loses its verified mark. The position
                                    // moves only when layout is not computing, before connecting
                                    // to the address mapped for this wrench size.
                                    if(!recyclerView.isComputingLayout()) {
                                        widgetAdapter.notifyItemChanged(torqueWidgetPosition);
                                        torqueWidgetPosition = position;
                                    }
                                    connectTorque(torqueAddressMap.get(((TextFieldWidget) widget_).getWrenchSize()), true);
                                }
                            }else {
                                ((TextFieldWidget) oldWidget).setVerificationDone(false);
                                // Without a last wrench size, the mapped address is connected
                                // directly.
                                if(!recyclerView.isComputingLayout()) {
                                    widgetAdapter.notifyItemChanged(torqueWidgetPosition);
                                    torqueWidgetPosition = position;
                                }
                                connectTorque(torqueAddressMap.get(((TextFieldWidget) widget_).getWrenchSize()), true);
                            }
                        } else {
                            ((TextFieldWidget) oldWidget).setVerificationDone(false);
                            // With no address for this wrench size, the torque link is dropped and
                            // the row waits for a device to be chosen.
                            if(!recyclerView.isComputingLayout()) {
                                widgetAdapter.notifyItemChanged(torqueWidgetPosition);
                                torqueWidgetPosition = position;
                            }

                            // disconnectTorque leaves a fresh, listening controller behind.
                            disconnectTorque();
                        }
                    } else if (!torqueConnected) {
                        // Refocusing the active torque row while disconnected reconnects only when
                        // the controller is idle, so a connection attempt already running is not
                        // interrupted.
                        if (torqueAddressMap.containsKey(((TextFieldWidget) widget_).getWrenchSize()) && torqueController != null && (torqueController.getState() == BluetoothService.STATE_NONE || torqueController.getState() == BluetoothService.STATE_LISTEN)) {
                            connectTorque(torqueAddressMap.get(((TextFieldWidget) widget_).getWrenchSize()), true);
                        }
                    }
                } else if (torqueConnected) {
                    // Focus on a non-torque row drops the torque link, but only when the
                    // previously active row is a torque widget.
                    if ((oldWidget instanceof TextFieldWidget) && (oldWidget.getSubType().equals("DMTorque") || oldWidget.getSubType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT)))) {
                        disconnectTorque();
                    }
                }


            }
        }


    };


    /**
     * Commits the pending edit in the selected row before values are read. Each holder type has
     * its own commit call, and the checks are independent, so a holder of several types gets each
     * call.
     */
    public void refreshFocusedWidget() {
        // The adapter's selected position is -1 when no row has been selected.
        final int position = widgetAdapter.getSelectedPosition();
        if (position >= 0 && position < getWidgetList().size()) {
            WidgetViewHolder holder = (WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null && holder instanceof TextFieldHolder) {
                ((TextFieldHolder) holder).clearInputFocus();
            }
            if (holder != null && holder instanceof ValueEntryHolder) {
                ((ValueEntryHolder) holder).commitValue();
            }
            if (holder != null && holder instanceof EditTextWidget2) {
                ((EditTextWidget2) holder).commitText();
            }
            if (holder != null && holder instanceof InlineTextWidgetHolder) {
                ((InlineTextWidgetHolder) holder).commitText();
            }
            if (holder != null && holder instanceof TextValueWidgetHolder) {
                ((TextValueWidgetHolder) holder).commitEdit();
            }
            if (holder != null && holder instanceof TextFieldViewHolder) {
                ((TextFieldViewHolder) holder).commitValue();
            }
        } else if (position == -1 && getWidgetList().size() == 1 && firstFocusPending) {
            // A list holding a single static-media widget and no selection runs onItemSelected(0)
            // once, so that widget's value counts in the answer JSON.
            Widget widget = getWidgetList().get(0);
            firstFocusPending = false;
            if (widget instanceof StaticMediaWidget) {
                onItemSelected(0);
            }
        }
    }

    /**
     * Same rule as updateVisibility: during a layout pass, a full refresh is posted instead of a
     * single-item notification.
     */
    @Override
    public void refreshWidget(int position) {
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(() -> {
                widgetAdapter.notifyDataSetChanged();
            });
        } else {
            widgetAdapter.notifyItemChanged(position);
        }
    }

    /**
     * With defects shown, the defect menu replaces the superclass menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (showDefects) {
            inflater.inflate(R.menu.menu_defects, menu);
        } else {
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Used after value changes so that the answer JSON reaches valueListener.
     */
    private void refreshForm() {
        refreshWidget();
    }

    @Override
    public WidgetManager getWidgetManager() {
        return widgetManager;
    }

    /**
     * The list is looked up on every call from the current manager's map, keyed by the sub-form
     * identifier. Callers check for null before using it.
     */
    final ArrayList<Widget> getWidgetList() {
        return widgetManager.getSubformIdentifierWidgetMap().get(widget.getIdentifier());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_sub_form;
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Called from onAttach so that formHost is set before setupView and the data-store lookups
     * that use it.
     */
    private void initHost() {
        formHost = (ReferenceHost) getActivity();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initHost();
    }

    @Override
    protected void registerCallbacks() {

    }

    @Override
    public AppSettings getSettings() {
        return formProvider.getSettings();
    }

    @Override
    public FormStyle getCurrentStyle() {
        return formProvider.getCurrentStyle();
    }

    @Override
    public WidgetEventListener getWidgetService() {
        return widgetManager;
    }

    @Override
    protected void bindViews() {

    }

    @Override
    public void onPositionChanged(int position) {

    }

    @Override
    public void setFieldState(int position) {
        // Brings the row into view and gives it the input focus once it is laid out.
        if (recyclerView == null || position < 0 || position >= getWidgetList().size()) {
            return;
        }
        recyclerView.scrollToPosition(position);
        // Posting waits until the scroll has laid out the row, so that
        // findViewHolderForAdapterPosition can return its holder.
        recyclerView.post(() -> {
            WidgetViewHolder holder = (WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                holder.requestFocus();
            }
        });
    }

    @Override
    public void setMode(int position) {
        // The adapter may not change while the list computes its layout: then the whole list is
        // refreshed right after the pass.
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(() -> widgetAdapter.notifyDataSetChanged());
        } else if (widgetAdapter != null) {
            widgetAdapter.notifyItemChanged(position);
        }
    }

    /**
     * A missing manager or a missing entry for this sub-form also counts as submittable.
     */
    @Override
    public boolean isSubmitEnabled() {
        // The sub-form can be submitted when none of its fields is invalid.
        HashSet<String> invalid = widgetManager == null ? null
                : widgetManager.getInvalidSubformIWidgetIdentifierMap().get(widget.getIdentifier());
        return invalid == null || invalid.isEmpty();
    }

    @Override
    public void validateAndSubmit() {

    }

    /**
     * Only stores the flag; no other shown code reads it.
     */
    @Override
    public void onSubmit(boolean submit) {
        submitted = submit;
    }

    /**
     * Records the requested submit value and that a request was made.
     */
    @Override
    public void requestSubmit(boolean submit) {
        submitValue = submit;
        submitRequested = true;
    }

    @Override
    public boolean isModifyAction() {
        return modifyAction;
    }

    /**
     * Commits the selected row's pending input, but only when that row's identifier matches
     * widgetId, ignoring case, so that an unsaved edit is not lost before a visibility change.
     */
    @Override
    public void setNotSavedItemsToModelBeforeVisibility(String widgetId) {
        final int position = widgetAdapter.getSelectedPosition();
        if (position >= 0 && position < getWidgetList().size() && getWidgetList().get(position).getIdentifier().equalsIgnoreCase(widgetId)) {
            WidgetViewHolder holder = (WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null && holder instanceof TextFieldHolder) {
                ((TextFieldHolder) holder).clearInputFocus();
            }
            if (holder != null && holder instanceof ValueEntryHolder) {
                ((ValueEntryHolder)holder).commitValue();
            }
            if (holder != null && holder instanceof EditTextWidget2) {
                ((EditTextWidget2)holder).commitText();
            }
            if (holder != null && holder instanceof InlineTextWidgetHolder) {
                ((InlineTextWidgetHolder)holder).commitText();
            }
            if (holder != null && holder instanceof TextValueWidgetHolder) {
                ((TextValueWidgetHolder)holder).commitEdit();
            }
            if (holder != null && holder instanceof TextFieldViewHolder) {
                ((TextFieldViewHolder)holder).commitValue();
            }

        }
    }

    /**
     * Releases the BLE service, then sends "$WP" to the torque device before stopping its
     * controller.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        releaseBleService();
        if (torqueController != null) {
            torqueController.writeCommand(getActivity(), "$WP");
            torqueController.stop();
        }
    }

    /**
     * Releases the BLE binding as soon as the view goes away. The call in onDestroy then finds
     * nothing left to unbind.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        releaseBleService();
    }

    /**
     * Converts a decimal string to uppercase hex with at least two digits: "50" becomes "32" and
     * "5" becomes "05". Values above 255 give more digits, for example "300" becomes "12C". A
     * non-numeric string throws NumberFormatException, which sendTorqueConfig catches.
     */
    public String toHexByte(String value) {
        int i = Integer.parseInt(value);
        return String.format("%1$02X", i);
    }
    /**
     * Removes any pending timeout post. It is called from onPause and before each new timeout is
     * scheduled.
     */
    public void cancelProgressTimeout() {
        try {
            mainHandler.removeCallbacks(dismissProgressTask);
        } catch (Exception e) {

        }
    }
}
