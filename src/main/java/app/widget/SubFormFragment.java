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
import app.serialization.JsonSerializer;
import app.collections.ListFilter;
import app.help.HelpOverlay;

import app.form.AnnotatedPhoto;
import app.form.AudioCaptureWidget;
import app.form.ChoiceListWidget;
import app.form.ComputedValueWidget;
import app.form.CounterHolder;
import app.form.DatePickerWidget;
import app.form.DateTimeWidget;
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
import app.util.WidgetManagerProvider;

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

public class SubFormFragment extends BaseWidgetFragment<SubformElement>
        implements FormAdapter.SelectionListener, ImagePickListener, FormEventListener, FormSubmitter, WidgetValidationListener, FormCellListHandler {

    WidgetListManagerImp widgetManager;
    private boolean submitValue = false;
    private boolean submitRequested = false;
    private boolean submitted = true;
    private boolean modifyAction;
    private boolean showDefects = false;
    private boolean firstFocusPending = true;
    private DefectView defectViewRef;

    String sylvacDeviceName ;
    String sylvacDeviceAddress ;
    BluetoothLeService bluetoothService;
    ReferenceHost formHost;
    BaseImagePicker activityResultHandler;
    private FormSummary formDefinition;
    private PhotoCapturePrompt permissionChecker;
    SharedPreferences prefs;
    String lastTorqueAddress;
    private String pendingDeviceAddress;
    ProgressDialog progressDialog;
    Snackbar snackbar;
    private ActionListener widgetListener = new WidgetActionHandler(this);
    RecyclerView recyclerView;
    FormAdapter widgetAdapter;
    private LinearLayoutManager layoutManager;
    private ValidationErrorView validationView;
    int sylvacWidgetPosition = -1;
    boolean sylvacConnected =false;

    private boolean serviceBound = false;
    private boolean skipNextConnect = false;
    // set after a disconnect so that the next focus on the same widget reconnects
    boolean reconnectNeeded=false;
    private ArrayList<Contact> savedSylvacDevices = new ArrayList<>();

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private long progressTimeout = 15000L; // 15 seconds
    private Runnable dismissProgressTask = () -> {
        dismissProgress();
    };

    long lastConnectTime = System.currentTimeMillis();

    private final ServiceConnection bleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                Log.e("TAG", "Unable to initialize Bluetooth");
                return;
            }
            if (skipNextConnect) {
                skipNextConnect = false;
                return;
            }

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

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalretix.ble.ACTION_GATT_CONNECTED".equals(action)) {
                dismissProgress();
                reconnectNeeded=false;
                sylvacConnected=true;
                AppUtils.showToast(l0(), "Device is "+P0(R.string.connected));
                lastConnectTime = System.currentTimeMillis();
                setSylvacConnected(R.string.connected, true);

            } else if ("com.zalretix.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
                dismissProgress();

                sylvacConnected=false;
                setSylvacConnected(R.string.disconnected, false);
            } else if ("com.zalretix.ble.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                reconnectNeeded=false;
            } else if ("com.zalretix.ble.ACTION_DATA_AVAILABLE".equals(action)) {
                dismissProgress();

                reconnectNeeded=false;
                String data = intent.getStringExtra("com.zalretix.ble.EXTRA_DATA");
                handleBleData(data);
            } else if ("com.zalretix.ble.ACTION_GATT_START_PROGRESS".equals(action)){
                reconnectNeeded=false;
                startProgressTimeout();
                showProgress("Device is connecting...Please wait...");
            }else{
                reconnectNeeded=false;
                dismissProgress();
            }
        }
    };

    private void autoConnectFirstTorque(){
        if (torqueWidgetPosition == 0) {
            if(!torqueConnected) {
                Widget widget = getWidgetList().get(torqueWidgetPosition);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (torqueAddressMap.containsKey(((TextFieldWidget) widget).getWrenchSize()) && torqueController != null && (torqueController.getState() == 0 || torqueController.getState() == 1)) {
                            connectTorque(torqueAddressMap.get(((TextFieldWidget) widget).getWrenchSize()), true);
                        }
                    }
                }, 300);
            }
        }
    }

    private void releaseBleService() {
        if (serviceBound) {
            Z().unbindService(bleServiceConnection);
            serviceBound = false;
        }
        disconnectSylvac();
        bluetoothService = null;
    }

    final void connectSylvacFor(final int c, boolean z3) {
        if (sylvacWidgetPosition < 0 || getWidgetList() == null || getWidgetList().size() <= 0 || c >= getWidgetList().size() || c == -1)
            return;
        final Widget widget = getWidgetList().get(c);
        final Widget oldWidget = getWidgetList().get(sylvacWidgetPosition);
        if (!(widget instanceof TextFieldWidget)) return;
        if (!(widget.getSubType().equals("sylvac") || widget.getSubType().toLowerCase(Locale.ROOT).equals("sylvac".toLowerCase(Locale.ROOT)) || widget.getSubType().equals("TeGamTemperature")  || widget.getSubType().toLowerCase(Locale.ROOT).equals("TeGamTemperature".toLowerCase(Locale.ROOT))))
            return;

        Log.d(logTag, "onFocusObtained has sylvac"+c);
        if (widget.getSubType().equals(oldWidget.getSubType()))
            disconnectSylvac();

        if (sylvacWidgetPosition != c || (z3 && !sylvacConnected)){
            Log.d(logTag, "onFocusObtained has sylvac "+c+" widgetPositionSylvac "+sylvacWidgetPosition);

            ArrayList<Contact> widgetGuids = (ArrayList<Contact>) ListFilter.filter(savedSylvacDevices, device -> {
                return device.getGuid().equals(widget.getGuid());
            });
            if(widgetGuids.size() > 0){
                 sylvacDeviceName = prefs.getString("sylvacDeviceName", null);
                 sylvacDeviceAddress = prefs.getString("sylvacDeviceAddress", null);
                Log.d(logTag, "onFocusObtained has sylvac "+sylvacDeviceAddress);
                Contact last_ = widgetGuids.get(widgetGuids.size()-1);
                if(!last_.getAddress().equals(sylvacDeviceAddress)){
                    Log.d(logTag, "onFocusObtained has sylvac no same address"+sylvacDeviceAddress+last_.getAddress());
                    disconnectSylvac();
                    sylvacDeviceAddress =last_.getAddress();
                    sylvacDeviceName = last_.getName();
                    if (((TextFieldWidget) oldWidget).isConnected()) {
                        ((TextFieldWidget) oldWidget).setConnected(false);
                        if(!recyclerView.isComputingLayout()) {
                            widgetAdapter.updateItem(sylvacWidgetPosition);
                        }
                    }
                    sylvacWidgetPosition = c;
                    scheduleSylvacConnect();
                }else{
                        if(sylvacConnected) {
                            Log.d(logTag, "onFocusObtained has sylvac same address connected" + sylvacConnected);
                            ((TextFieldWidget) widget).setConnected(sylvacConnected);
                            ((TextFieldWidget) oldWidget).setConnected(false);
                            if(!recyclerView.isComputingLayout()) {
                                widgetAdapter.updateItem(sylvacWidgetPosition);
                                sylvacWidgetPosition = c;
                                widgetAdapter.updateItem(c);
                            }
                            saveSylvacDevice(widget.getGuid());
                        }else  if(!sylvacConnected){
                            Log.d(logTag, "onFocusObtained has sylvac same address connected" + sylvacConnected);
                            if (((TextFieldWidget) oldWidget).isConnected()) {
                                ((TextFieldWidget) oldWidget).setConnected(false);
                                if(!recyclerView.isComputingLayout()) {
                                    widgetAdapter.updateItem(sylvacWidgetPosition);
                                }
                            }
                            sylvacWidgetPosition = c;
                            scheduleSylvacConnect();
                        }
                }

            }else{
                if (((TextFieldWidget) widget).isDeviceSelectionAsked()) {
                    sylvacDeviceName = prefs.getString("sylvacDeviceName", null);
                    sylvacDeviceAddress = prefs.getString("sylvacDeviceAddress", null);

                    androidx.appcompat.app.c_2.a_2 builder = new androidx.appcompat.app.c_2.a_2(Z(), R.style.AlertDialogTheme);
                    builder.p("Connect", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            disconnectSylvac();
                            if (((TextFieldWidget) oldWidget).isConnected()) {
                                ((TextFieldWidget) oldWidget).setConnected(false);
                                if(!recyclerView.isComputingLayout()) {
                                    widgetAdapter.updateItem(sylvacWidgetPosition);
                                }
                            }
                           boolean isTemp = isTemperatureWidget(widget);
                            new Handler().postDelayed(() -> launchScanner(c, isTemp), 500);
                        }

                        private void launchScanner(int i, boolean isTemp) {
                            Intent intent = new Intent(Z(), DeviceScanActivity.class);
                            intent.putExtra("com.axonator.extras.POSITION", i);
                            intent.putExtra("com.axonator.extras.IS_TEMP", isTemp);
                            startActivityForResult(intent, 202);
                        }
                    });
                    builder.k("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(sylvacConnected){
                                ((TextFieldWidget) widget).setConnected(sylvacConnected);
                                ((TextFieldWidget) oldWidget).setConnected(false);
                                if(!recyclerView.isComputingLayout()) {
                                    widgetAdapter.updateItem(sylvacWidgetPosition);
                                    sylvacWidgetPosition = c;
                                    widgetAdapter.updateItem(c);
                                }
                                saveSylvacDevice(widget.getGuid());
                            }
                        }
                    });
                    builder.s("Connect to other Sylvac Device");
                    builder.i("do you want to connect to other sylvac device?\nBy doing cancel you can continue with previously connected device.");
                    builder.u();
                }else{
                    if(sylvacConnected){
                        ((TextFieldWidget) widget).setConnected(sylvacConnected);
                        ((TextFieldWidget) oldWidget).setConnected(false);
                        if(!recyclerView.isComputingLayout()) {
                            widgetAdapter.updateItem(sylvacWidgetPosition);
                            sylvacWidgetPosition = c;
                            widgetAdapter.updateItem(c);
                        }
                        saveSylvacDevice(widget.getGuid());
                    }else{
                        if (sylvacDeviceAddress != null) {
                            if (((TextFieldWidget) oldWidget).isConnected()) {
                                ((TextFieldWidget) oldWidget).setConnected(false);
                                if(!recyclerView.isComputingLayout()) {
                                    widgetAdapter.updateItem(sylvacWidgetPosition);
                                }
                            }
                            sylvacWidgetPosition = c;
                            scheduleSylvacConnect();
                        }else{
                            boolean isTemp = isTemperatureWidget(widget);
                            new Handler().postDelayed(() -> launchDeviceScan(c, isTemp), 500);
                        }
                    }
                }


            }
        }
    }

    private void syncConnectionState() {
        if (bluetoothService != null && sylvacDeviceAddress !=null){
            boolean connected = bluetoothService.isDeviceConnected(sylvacDeviceAddress);
            if (connected != sylvacConnected) {
                sylvacConnected = connected;
                setSylvacConnected(R.string.connected, connected);
            }
        }
    }


    final void disconnectSylvac() {
        if (bluetoothService != null) {
            sylvacDeviceName = null;
            sylvacDeviceAddress = null;
            sylvacConnected =false;
            bluetoothService.disconnect();
        }
        reconnectNeeded = true;
    }

    private void setSylvacConnected(final int i, boolean connected) {
        if (Z() == null) return;
        Z().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String guid = "";
                    if(getWidgetList() != null && getWidgetList().size()>0) {
                        Widget widget = getWidgetList().get(sylvacWidgetPosition);
                         guid = widget.getGuid();
                        if(widget instanceof TextFieldWidget) {
                            ((TextFieldWidget) widget).setConnected(connected);
                        }
                        widgetAdapter.updateItem(sylvacWidgetPosition);
                    }
                    if(sylvacConnected && connected) {
                        prefs.edit()
                                .putString("sylvacDeviceName", sylvacDeviceName)
                                .putString("sylvacDeviceAddress", sylvacDeviceAddress)
                                .apply();


                        String add = sylvacDeviceAddress;
                        String name = sylvacDeviceName ;
                        String guid_ = guid;
                        ArrayList<Contact> widgetGuids = (ArrayList<Contact>) ListFilter.filter(savedSylvacDevices, device -> {
                            return device.getGuid().equals(guid_);
                        });
                        if(widgetGuids.size() > 0){
                            savedSylvacDevices.removeAll(widgetGuids);
                            Contact contact = new Contact();
                            contact.setAddress(add);
                            contact.setName(name);
                            contact.setGuid(guid);
                            savedSylvacDevices.add(contact) ;
                        }else{
                            Contact contact = new Contact();
                            contact.setAddress(add);
                            contact.setName(name);
                            contact.setGuid(guid);
                            savedSylvacDevices.add(contact) ;
                        }
                        String listJson = new JsonSerializer().toJson(savedSylvacDevices);
                        prefs.edit().putString("sylvacDevices", listJson).apply();
                    }
                }catch (Exception e){

                }
            }

        });
    }

    final void disconnectTorque() {
        Log.d("***"+logTag, "disconnetTorque");
        try {
            if (torqueController != null) {
                torqueController.writeImmediately(Z(), "$WP");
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

    private void sendTorqueLimits() {
        if (torqueWidgetPosition > -1){
            TextFieldWidget widget = ((TextFieldWidget)getWidgetList().get(torqueWidgetPosition));
            if (!AppUtils.isEmpty(widget.getF0Value())) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        torqueController.write(Z(), "!F0," + widget.getF0Value());
                    }
                }, 50);

            }
            if (!AppUtils.isEmpty(widget.getF1Value())) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        torqueController.write(Z(), "!F1," + widget.getF1Value());
                    }
                }, 50);

            }
            if (!AppUtils.isEmpty(widget.getW2Value())) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        torqueController.write(Z(), "!W2," + widget.getW2Value());
                    }
                }, 50);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    torqueController.write(Z(), "$WK," + AppUtils2.getTimeStamp());
                }
            }, 50);
        }
    }

    final void dismissProgress() {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void handleBleData(String readData) {

        Widget widget;
        try {
            if (readData == null || sylvacWidgetPosition <= -1) {
                return;
            }
            widget = getWidgetList().get(sylvacWidgetPosition);
            if (widget instanceof TextFieldWidget) {
                ((TextFieldWidget) widget).setConnected(sylvacConnected);

            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        final Widget widget_ = widget;
        try {
            WidgetViewHolder holder = (WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(sylvacWidgetPosition);
            if (holder != null && holder instanceof InlineTextWidgetHolder) {
                ((InlineTextWidgetHolder) holder).setReading(BluetoothLeService.formatReading(readData, widget_));
                ((InlineTextWidgetHolder) holder).applyReading();
            }
            if (holder != null && holder instanceof TextFieldViewHolder) {
                ((TextFieldViewHolder) holder).setReading(BluetoothLeService.formatReading(readData, widget_));
                ((TextFieldViewHolder) holder).applyReading();
            }
        } catch (Exception e) {
        }
    }

    private void showWrenchDetails(){
        androidx.appcompat.app.c_2.a_2 builder = new androidx.appcompat.app.c_2.a_2(Z(), R.style.AlertDialogTheme);
        builder.s("Wrench Details");
        builder.p("Ok", null);
        builder.i(String.join("\n\n", wrenchDetails));
        builder.u();

    }

    private void handleTorqueReading(String readData) {

        try {
            if (readData != null) {
                if (torqueWidgetPosition > -1) {
                    Widget widget = getWidgetList().get(torqueWidgetPosition);
                    if (widget instanceof TextFieldWidget) {
                        ((TextFieldWidget) widget).setConnected(sylvacConnected);
                    }

                    try {
                        WidgetViewHolder holder = (WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(torqueWidgetPosition);
                        if (holder != null && holder instanceof TextValueWidgetHolder) {
                            ((TextValueWidgetHolder)holder).setReading(BluetoothLeService.formatReading(readData, widget));
                            ((TextValueWidgetHolder)holder).applyReading();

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

    final void startMastering(){
        torqueController.write(Z(), "$WP");
        showProgress("Please place the wrench motionless on a solid surface \n \n Mastering in progress...");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Widget widget = getWidgetList().get(torqueWidgetPosition);
                    if(widget instanceof TextFieldWidget && ((TextFieldWidget) widget).getDirection().equals("CCW")){
                        torqueController.write(Z(), "$WG,1");
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                torqueController.write(Z(), "$WG");

            }
        }, 500);
    }

    final void fetchWrenchDetails(){
        wrenchDetails.clear();
        showProgress("Fetching the details...");
        torqueController.write(Z(), "$WP");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                torqueController.write(Z(), "?B1");
            }
        }, 300);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                torqueController.write(Z(), "$WS");
                dismissProgress();
                showWrenchDetails();
            }
        }, 10000);
    }


    private boolean isInlineMode() {
        if (element.getSortingType().equals("inline")) {
            return true;
        } else if (element.getSortingType().equals("wizard")) {
            return false;
        }
        return allowInlineEditing;
    }

    private void loadTorqueAddresses() {
        String listJson = prefs.getString("torqueDeviceAddress", null);
        if (listJson != null) {
            torqueAddressMap = (HashMap<String, String>) new JsonSerializer().fromJson(listJson, new TypeToken<HashMap<String, String>>() {
            }.getType());

        }
    }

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

    private void requestNextParameter(String command){
        if(command.startsWith("$")) {
           switch (command){
                case "$WO":
                    torqueController.write(Z(), "$WV");
                    break;
                case "$WV":
                    torqueController.write(Z(), "?M8");
                    break;
                default:
                    break;
            }
        }else {
            switch ("?" + command) {
                case "$WO":
                    torqueController.write(Z(), "$WV");
                    break;
                case "$WV":
                    torqueController.write(Z(), "?M8");
                    break;
                case "?T0":
                    torqueController.write(Z(), "?T1");
                    break;
                case "?T1":
                    torqueController.write(Z(), "?R0");
                    break;
                case "?C192":
                    torqueController.write(Z(), "?T0");
                    break;
                case "?S4":
                    torqueController.write(Z(), "?M108");
                    break;
                case "?M108":
                    torqueController.write(Z(), "?M92");
                    break;
                case "?M92":
                    torqueController.write(Z(), "?M76");
                    break;
                case "?M76":
                    torqueController.write(Z(), "?B6");
                    break;
                case "?B6":
                    torqueController.write(Z(), "?B8");
                    break;
                case "?B8":
                    torqueController.write(Z(), "?B10");
                    break;
                case "?B10":
                    torqueController.write(Z(), "?B11");
                    break;
                case "?B11":
                    torqueController.write(Z(), "?B12");
                    break;
                case "?B12":
                    torqueController.write(Z(), "?B18");
                    break;
                case "?B18":
                    torqueController.write(Z(), "?B26");
                    break;
                case "?M8":
                    torqueController.write(Z(), "?M40");
                    break;
                case "?M40":
                    torqueController.write(Z(), "?M56");
                    break;
                case "?M56":
                    torqueController.write(Z(), "?S4");
                    break;
                case "?B26":
                    torqueController.write(Z(), "?F3");
                    break;
                case "?F3":
                    torqueController.write(Z(), "?F4");
                    break;
                case "?F4":
                    torqueController.write(Z(), "?F5");
                    break;
                case "?F5":
                    torqueController.write(Z(), "?F6");
                    break;
                case "?F6":
                    torqueController.write(Z(), "?F7");
                    break;
                case "?F7":
                    torqueController.write(Z(), "?W2");
                    break;
                case "?W2":
                    torqueController.write(Z(), "?W5");
                    break;
                case "?W5":
                    torqueController.write(Z(), "?S2");
                    break;
                case "?S2":
                    torqueController.write(Z(), "?S3");
                    break;
                case "?S3":
                    torqueController.write(Z(), "?S5");
                    break;
                case "?S5":
                    torqueController.write(Z(), "?U40");
                    break;
                case "?U40":
                    torqueController.write(Z(), "?U41");
                    break;
                case "?U41":
                    torqueController.write(Z(), "?U42");
                    break;
                case "?U42":
                    torqueController.write(Z(), "?U43");
                    break;
                case "?U43":
                    torqueController.write(Z(), "?U44");
                    break;
                case "?U44":
                    torqueController.write(Z(), "?C192");
                    break;
                case "?B0":
                    torqueController.write(Z(), "?F0");
                    break;
                case "?F0":
                    torqueController.write(Z(), "?F1");
                    break;
                case "?F1":
                    torqueController.write(Z(), "$WO");
                    break;
                case "?B1":
                    torqueController.write(Z(), "?B4");
                    break;
                case "?B4":
                    torqueController.write(Z(), "?B5");
                    break;
                case "?B5":
                    torqueController.write(Z(), "?B9");
                    break;
                case "?B9":
                    torqueController.write(Z(), "?B0");
                    break;
                default:
                    break;
            }
        }
    }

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

    private void dismissSnackbar() {
        try {
            if (snackbar != null && snackbar.H()) {
                snackbar.t();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ensureBluetoothEnabled() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {

            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 303);
        } else if (torqueController == null) {
            createTorqueController();
        }
    }

    private void setupView(final View view) {
        prefs = Z().getSharedPreferences("kept_prefs", Context.MODE_PRIVATE);
        titleView.setTextColor(Color.BLACK);
        view.findViewById(R.id.prompt_main_ll).setBackgroundColor(Color.WHITE);
        if (!AppUtils2.isBlank(element.getValue()) && AppUtils2.isJsonArray(element.getValue())) {
            element.getState().setData(element.getValue());
        } else {
            element.getState().setData(new JSONArray().toString());
        }
        widgetManager = (WidgetListManagerImp) parentForm.getWidgetManager();
        widgetManager.setWidgetObserver(this);
        if (formHost instanceof ActTraverseWidgets) {
            widgetManager.setWidgetUpcomingAction((ActTraverseWidgets) formHost);
        }
        if (!element.isLoaded() || element.isNewRecord()) {
            ElementState fl =
                    CacheProvider.getFormObjectCache()
                            ;
            boolean isApply = false;
            if (formDefinition == null) {
                loadFormDefinition();
            }
            Iterator<Widget> widgetIterator = ((SubformElement) element).getElements().iterator();
            while (widgetIterator.hasNext()) {
                Widget widget = widgetIterator.next();
                boolean has = WidgetFactory.applyOnOpenDefaults(widget, formDefinition, formHost.getReferenceCode(), fl, null);
                if (!isApply) {
                    isApply = has;
                }
            }
            element.setModified(isApply);

        }

        findSylvacWidget();
        findTorqueWidget();

        recyclerView = view.findViewById(R.id.rvSubFormRecyclerView);
        validationView = view.findViewById(R.id.validation_view);
        defectViewRef = view.findViewById(R.id.defect_view);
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
        widgetAdapter = new FormAdapter(((SubformElement) element).getElements(), formAction);
        if (torqueWidgetPosition >= 0) {
            widgetAdapter.setFocusRequestListener(torqueFocusListener);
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
        widgetAdapter.setActivity(Z());

        recyclerView.setAdapter(widgetAdapter);
        layoutManager = new LinearLayoutManager(hostContext);
        recyclerView.setLayoutManager(layoutManager);


        final boolean focusOnLast = i0().getBoolean("com.axonator.args.FOCUS_ON_LAST_WIDGET", false);
        showDefects = i0().getBoolean("ACTION_SHOW_DEFECTS", false);
        if (showDefects)
            w2(true);
        recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (!recyclerView.isComputingLayout() && ((SubformElement) element).getElements().size() > 0) {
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
                        get(element.getWidgetId())).size() > 0) {
                    widgetAdapter.setExpanded(true);
                }
            }
        });
        permissionChecker = new PhotoCapturePrompt(l0(), recyclerView, 117);
        permissionChecker.showPrompt();

        if (!isInlineMode()) {
            int index = 0;
            int count = getWidgetList().size();
            if (focusOnLast) {
                index = count - 1;
                while (ReferenceManager.isReferenceAt(index, getWidgetList())) {
                    index = index - 1;
                    if (index < 0)
                        break;
                }
            } else {
                while (ReferenceManager.isReferenceAt(index, getWidgetList())) {
                    index = index + 1;
                    if (index >= count)
                        break;
                }
            }
            if (index > -1 && index < count)
                widgetListener.openWidget(((SubformElement) element).getElements().get(index).getDisplayValue(isInlineMode()), index, "",
                        ((SubformElement) element).getElements());
        }
        updateValidationView();
    }

    private void updateValidationView() {
        try {
            if (((HashSet) widgetManager.getInvalidSubformIWidgetIdentifierMap().get(element.getWidgetId())).size() == 0) {
                statusView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (showValidations)
            if (((HashSet) widgetManager.getInvalidSubformIWidgetIdentifierMap().get(element.getWidgetId())).size() > 0) {
                validationView.setVisibility(View.VISIBLE);
                statusView.setVisibility(View.VISIBLE);
            } else {
                if (validationView.getVisibility() != View.GONE) {
                    validationView.setVisibility(View.GONE);
                    validationView.showError();
                }
            }
    }

    private boolean isTemperatureWidget(Widget widget) {
        boolean isTemperature = false;
        try {
            isTemperature =  widget.getSubType().equals("TeGamTemperature")  || widget.getSubType().toLowerCase(Locale.ROOT).equals("TeGamTemperature".toLowerCase(Locale.ROOT));
        } catch (Exception e) { }
        return isTemperature;
    }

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

    private void connectSavedSylvac() {
        if (bluetoothService != null && (serviceBound || AppUtils.isEmpty(sylvacDeviceAddress))) {
            if (bluetoothService != null && sylvacWidgetPosition > -1) {
                final boolean result = bluetoothService.connect(sylvacDeviceAddress);
                Log.d(logTag, "Connect request result=" + result);
            }
        } else {
            bindBleService();
        }
    }

    private void launchDeviceScan(int position, boolean temperature) {
        Intent intent = new Intent(Z(), DeviceScanActivity.class);
        intent.putExtra("com.axonator.extras.POSITION", position);
        intent.putExtra("com.axonator.extras.IS_TEMP", temperature);
        startActivityForResult(intent, 202);
    }

    private void showDefectView() {
        defectViewRef.setVisibility(View.VISIBLE);
        if (widgetAdapter!=null)
            widgetAdapter.setRequired(true);
        defectViewRef.resetError();
    }

    private void loadFormDefinition() {

        DataStore dbDataStore = new DataStore(Axonator.getContext());
        dbDataStore.useHelper();
        formDefinition = dbDataStore.findFormByValue(formHost.getReferenceId());
        dbDataStore.reset();
    }

    final void removeSavedSylvacDevice(String guid) {
        ArrayList<Contact> widgetGuids = (ArrayList<Contact>) ListFilter.filter(savedSylvacDevices, device -> {
            return device.getGuid().equals(guid);
        });
        if (!widgetGuids.isEmpty())
            savedSylvacDevices.removeAll(widgetGuids);
        String listJson = new JsonSerializer().toJson(savedSylvacDevices);
        prefs.edit().putString("sylvacDevices", listJson).apply();
    }

    private void resetTorqueController() {
        if (torqueController != null)
            torqueController.stop();
        createTorqueController();
    }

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
            ArrayList<Contact> widgetGuids = (ArrayList<Contact>) ListFilter.filter(savedSylvacDevices, device -> {
                return device.getGuid().equals(guid);
            });

            if (widgetGuids.isEmpty()) {
                Contact contact = new Contact();
                contact.setAddress(add);
                contact.setName(name);
                contact.setGuid(guid);
                savedSylvacDevices.add(contact);
            } else {
                savedSylvacDevices.removeAll(widgetGuids);
                Contact contact = new Contact();
                contact.setAddress(add);
                contact.setName(name);
                contact.setGuid(guid);
                savedSylvacDevices.add(contact);
            }

            String listJson = new JsonSerializer().toJson(savedSylvacDevices);
            prefs.edit().putString("sylvacDevices", listJson).apply();
        } catch (Exception e) {
        }
    }

    final void saveTorqueAddresses() {
        String listJson = new JsonSerializer().toJson(torqueAddressMap);
        prefs.edit().putString("torqueDeviceAddress", listJson).apply();
    }

    private void handleResendRequest(String readData) {
        if (readData.contains("><")) {
            if (torqueController != null)
                torqueController.write(Z(), "$<");
        }
    }

    private void updateTitle(final int i) {
        if (Z() == null) return;
        Z().runOnUiThread(() -> {
            try {
                if (torqueConnected)
                    prefs.edit()
                            .putString("torqueDeviceName", torqueDeviceName)
                            .apply();
                Widget w;
                if (getWidgetList() != null && getWidgetList().size() > 0) {
                    w = getWidgetList().get(torqueWidgetPosition);
                    if (w instanceof TextFieldWidget) {
                        ((TextFieldWidget) w).setConnected(torqueConnected);
                        if (torqueConnected) {
                            lastTorqueAddress = ((TextFieldWidget) w).getWrenchSize();
                            torqueAddressMap.put(((TextFieldWidget) w).getWrenchSize(), pendingDeviceAddress);
                        }
                    }
                    widgetAdapter.updateItem(torqueWidgetPosition);
                }
                if (torqueConnected) {
                    saveTorqueAddresses();
                }
            } catch (Exception e) {
            }
        });
    }

    private void bindBleService() {
        final Intent bluetoothGattServiceIntent = new Intent(Z(), BluetoothLeService.class);
        serviceBound = Z().bindService(bluetoothGattServiceIntent, bleServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void sendAlignmentSettings() {
        if (torqueWidgetPosition > -1) {
            final TextFieldWidget field = (TextFieldWidget) getWidgetList().get(torqueWidgetPosition);
            if (!AppUtils.isEmpty(field.getW2Value())) {
                torqueController.write(Z(), "!W2," + field.getW2Value());
            }

            if (!AppUtils.isEmpty(field.getUnit())) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        torqueController.write(Z(), "!B0," + BluetoothService.getUnitCode(field.getUnit()));
                    }
                }, 50);
            }
        }
    }

    final void configureTorque() {
        showProgress("Configure the details...");
        if (torqueWidgetPosition > -1) {
            final TextFieldWidget field = (TextFieldWidget) getWidgetList().get(torqueWidgetPosition);
            torqueController.write(Z(), "$WP");
            sendTorqueConfig(field);
        }
    }

    private void sendTorqueConfig(final TextFieldWidget a) {
        try {

            String hexData = "";
            String algo = "1";
            if (!AppUtils.isEmpty(a.getUnit())) {
                hexData = hexData + toHexByte(BluetoothService.getUnitCode(a.getUnit()));
            } else {
                hexData = hexData + "00";
            }

            if (!AppUtils.isEmpty(a.getAlgorithm())) {
                hexData = hexData + toHexByte(BluetoothService.getAlgorithmCode(a.getAlgorithm()));
                algo = BluetoothService.getAlgorithmCode(a.getAlgorithm());
            } else {
                hexData = hexData + "01";
            }

            if (!AppUtils.isEmpty(a.getDirection())) {
                if (a.getDirection().equals("CCW")) {
                    hexData = hexData + "01";
                } else {
                    hexData = hexData + "00";
                }
            } else {
                hexData = hexData + "00";
            }

            if (algo.equals("5")) {
                hexData = hexData + "64";
            } else if (!AppUtils.isEmpty(a.getTargetAngle())) {
                hexData = hexData + toHexByte(a.getTargetAngle()); //Target Angle
            } else {
                hexData = hexData + "32"; //Target Angle default 50
            }

            if (!AppUtils.isEmpty(a.getAngleSpec())) {
                hexData = hexData + toHexByte(a.getAngleSpec());
            } else {
                hexData = hexData + "3C"; //default 60
            }

            hexData = hexData + "01190000";

            byte[] lRawData = new byte[hexData.length()];

            // each hex digit is sent as the byte 0x30..0x3F
            for (int i = 0; i < hexData.length(); i++) {
                lRawData[i] = Integer.decode("0x3" + hexData.charAt(i)).byteValue();
            }
            final byte[] data = lRawData;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    torqueController.write(Z(), "!S6," + new String(data));
                }
            }, 300);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                }
            }, 5000);
        } catch (Exception e) {
            resendTorqueConfig(a);
        }

    }

    private void createTorqueController() {
        torqueController = new BluetoothService(Z(), torqueHandler);
        if (torqueController.getState() == 0)
            torqueController.start();
    }

    private void resendTorqueConfig(final TextFieldWidget a) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                torqueController.write(Z(), "$WI");
            }
        }, 300);

        if (!AppUtils.isEmpty(a.getAlgorithm())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    torqueController.write(Z(), "!B1," + BluetoothService.getAlgorithmCode(a.getAlgorithm()));
                }
            }, 600);
        }
        if (!AppUtils.isEmpty(a.getUnit())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    torqueController.write(Z(), "!B0," + BluetoothService.getUnitCode(a.getUnit()));
                }
            }, 700);
        }
        if (!AppUtils.isEmpty(a.getAngleSpec())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    torqueController.write(Z(), "!B9," + a.getAngleSpec());
                }
            }, 800);

        }
        if (!AppUtils.isEmpty(a.getTargetAngle())) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (BluetoothService.getAlgorithmCode(a.getAlgorithm()).equals("5")) {
                        torqueController.write(Z(), "!B5,100"); //Target Angle
                    } else {
                        torqueController.write(Z(), "!B5," + a.getTargetAngle()); //Target Angle
                    }
                }
            }, 900);
        }
        if (!AppUtils.isEmpty(a.getDirection())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (a.getDirection().equals("CCW")) {
                        torqueController.write(Z(), "!B4," + "1");
                    }
                }
            }, 1000);

        }
        if (!AppUtils.isEmpty(a.getF0Value()))
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    torqueController.write(Z(), "!F0," + a.getF0Value());
                }
            }, 1100);


        if (!AppUtils.isEmpty(a.getF1Value()))
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    torqueController.write(Z(), "!F1," + a.getF1Value());
                }
            }, 1200);
        if (!AppUtils.isEmpty(a.getW2Value()))
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    torqueController.write(Z(), "!W2," + a.getW2Value());
                }
            }, 1300);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                torqueController.write(Z(), "$WK," + AppUtils2.getTimeStamp());
            }
        }, 1400);
    }

    final void showProgress(String m) {

        progressDialog = new ProgressDialog(Z());
        progressDialog.setMessage(m);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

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
        if (bluetoothAdapter == null || torqueController == null) {
            ensureBluetoothEnabled();
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        torqueController.connect(device, secure);
    }

    private void showConnectingSnackbar() {
        try {
            snackbar = SnackbarUtils.makeSnackbar(recyclerView, R.string.title_connecting);
            snackbar.Q();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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

    private void scheduleSylvacConnect() {
        reconnectNeeded=false;
        new Handler().postDelayed(() -> {
            connectSylvac();
        }, 500);

    }

    private void loadSylvacDevices() {
        String listJson = prefs.getString("sylvacDevices", null);
        if (listJson != null) {
            savedSylvacDevices = (ArrayList<Contact>) new JsonSerializer().fromJson(listJson, new TypeToken<ArrayList<Contact>>() {
            }.getType());
        }
        if (sylvacWidgetPosition == 0) {
            sylvacDeviceName = prefs.getString("sylvacDeviceName", null);
            sylvacDeviceAddress = prefs.getString("sylvacDeviceAddress", null);

            if (savedSylvacDevices.size() > 0) {
                final Widget widget = getWidgetList().get(sylvacWidgetPosition);
                ArrayList<Contact> widgetGuids = (ArrayList<Contact>) ListFilter.filter(savedSylvacDevices, device -> {
                    return device.getGuid().equals(widget.getGuid());
                });

                if(widgetGuids.size() > 0){
                    Contact last_ = widgetGuids.get(widgetGuids.size()-1);
                    sylvacDeviceName = last_.getName();
                    sylvacDeviceAddress =last_.getAddress();
                }
            }
            new Handler().postDelayed(() -> {
                connectSavedSylvac();
            }, 400);
        } else {
            reconnectNeeded=true;
        }

    }

    private void startProgressTimeout() {
        try {
            cancelProgressTimeout();
            mainHandler.postDelayed(dismissProgressTask, progressTimeout);

        } catch (Exception e) {

        }
    }

    @Override
    public void onWidgetChanged(Selection selection, FormField field, int pl, int cp) {
        DataStore store2 = new DataStore(Z());
        store2.useHelper();
        FormRecord parentRecord = store2.findRecord(formHost.getReferenceValue());
        store2.reset();
        final Intent intent = new Intent(Z(), ActForm.class);
        intent.setAction("com.axonator.ACTION_ADD_CHILD_RECORD");
        intent.putExtra("IS_DRAFT", true);
        intent.putExtra("com.axonator.ARG_MODIFY", isModifyAction());
        intent.putExtra("ACTION_SHOW_DEFECTS", widgetAdapter.isRequired());
        if(field!=null && parentRecord!=null) {
            intent.putExtra("com.axonator.extras.FORM_ID", field.getFormId());
            intent.putExtra("com.axonator.extras.PARENT_ASSET_OBJECT_UID", parentRecord.getUid());

            intent.putExtra("com.axonator.extras.SHOW_VALIDATIONS", !selection.isEnabled());
            intent.putExtra("ASSET_FORM_OBJECT", selection.getSource());
            intent.putExtra("com.axonator.EXTRA_CHILD_WIDGET_POSITION", pl);
            intent.putExtra("com.axonator.EXTRA_CHILD_ITEM_POSITION", cp);
            startActivityForResult(intent, 2101);
        }
    }


    @Override
    public boolean D1(MenuItem item) {

        int i = item.getItemId();
        if (i == R.id.item_defect) {
            if (recyclerView!=null) {
                recyclerView.post(() -> {
                   showDefectView();
                });
            }
        }


        return super.D1(item);


    }

    @Override
    public void onImagePicked(AnnotatedPhoto picture, PickerConfig conf) {
        Widget widget = getWidgetList().get(conf.getPosition());
        JSONArray array = new JSONArray();
        try {
            array = new JSONArray(widget.getValue().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        array.put(picture.getPath());
        widget.setValue(array.toString());
        onItemSelected(conf.getPosition());
        widget.notifyValueChanged();
        widgetAdapter.updateItem(conf.getPosition());


    }

    @Override
    public void F1() {
        super.F1();
        Z().unregisterReceiver(gattReceiver);

        cancelProgressTimeout();
    }

    @Override
    public void onWidgetSelected(FormField field, int pl, int cp) {

        DataStore store = new DataStore(Z());
        store.useHelper();
        FormRecord parentRecord = store.findRecord(formHost.getReferenceValue());
        store.reset();
        final Intent intent = new Intent(Z(), ActForm.class);
        intent.putExtra("IS_DRAFT", false);
        intent.putExtra("com.axonator.extras.FORM_ID", field.getFormId());
        intent.putExtra("com.axonator.extras.PARENT_ASSET_OBJECT_UID", parentRecord.getUid());
        intent.putExtra("com.axonator.extras.SHOW_VALIDATIONS", showValidations);
        intent.putExtra("com.axonator.EXTRA_CHILD_WIDGET_POSITION", pl);
        intent.putExtra("com.axonator.EXTRA_CHILD_ITEM_POSITION", cp);
        intent.setAction("com.axonator.ACTION_ADD_CHILD_RECORD");
        startActivityForResult(intent, 2101);

    }

    @Override
    public void J1(final int r, final String[] permissions, final int[] results) {
        super.J1(r, permissions, results);
        if (r == 117 && permissionChecker.isAllowed()) {
            activityResultHandler.startFromFragment(this);
        }
    }

    public void resetSylvacConnection() {
        disconnectSylvac();
        scheduleSylvacCheck();
    }

    @Override
    public void K1() {
        super.K1();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33+
            Z().registerReceiver(this.gattReceiver, BluetoothLeService.gattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            Z().registerReceiver(this.gattReceiver, BluetoothLeService.gattUpdateIntentFilter());
        }
        if (bluetoothService != null) {
            syncConnectionState();
            reconnectNeeded=false;
            final boolean result = bluetoothService.connect(sylvacDeviceAddress);
            Log.d("FragForm", "Connect request result=" + result);
        }
        if (torqueController != null) {
            if (torqueController.getState() == 0)
                torqueController.start();
        }

    }

    public boolean scheduleSylvacCheck() {
        if(!serviceBound || sylvacWidgetPosition <= -1) return false;
        new Handler().postDelayed(() -> {
            scheduleSylvacCheck();
        }, 500);

        return true;
    }

    @Override
    public void updateVisibility(int[] position) {
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(() -> {
                widgetAdapter.refreshAll();
            });
        } else {
            for (int i = 0; i < position.length; i++) {
                widgetAdapter.updateItem(position[i]);
            }
        }
    }

    @Override
    public void onItemSelected(int position) {
        if (getWidgetList() != null && position >= 0) {
            element.setModified(true);
            Widget widget = getWidgetList().get(position);
            List<Integer> dependentPositions = WidgetUtils.updateDependentWidgets(formHost.getReferenceId(), formHost.getReferenceCode(), true, widget, getWidgetList(), widgetManager, showValidations);

            if (widget.hasEvents()) {
                try {
                    widgetManager.raiseEvent(widget.getEvent());
                } catch (WidgetServiceException error) {
                    widgetManager.handleWidgetServiceException(error);
                }
            }
            if(!recyclerView.isComputingLayout()) {
                for (int p : dependentPositions) {
                    widgetAdapter.updateItem(p);

                }
            }

            WidgetUtils.submitWidgets(element.getFormObject(), getWidgetList());
            element.getState().setData(WidgetJsonBuilder.toWidgetJson(getWidgetList(), "").toString());
            refreshForm();
            if (widget.isPersistent()) {
                if (formDefinition == null) {
                    loadFormDefinition();
                }

                GridCell cell = new GridCell(formDefinition.getId(), (int) element.getRecordId(),
                        widget.getWidgetId(), widget.getValue());

                DataStore store = new DataStore(hostContext);
                store.useHelper();

                store.saveCell(cell);

                store.reset();
            }

        }
    }

    @Override
    protected void onViewReady() {
        super.onViewReady();
        modifyAction = "ACTION_MODIFY".equals(formAction);
        setupView(W0());
    }

    @Override
    public void refreshView() {
        super.refreshView();
        refreshFocusedWidget();

        progressTracker.update(element.getState().getData(), currentWidgetIndex);
        widgetAdapter.setLiveUpdates(showValidations);

    }

    @Override
    public boolean showHelp() {
        return new HelpOverlay(Z(), recyclerView, 122).shouldShow();
    }

    @Override
    public List<Widget> getWidgets() {
        return getWidgetList();
    }

    @Override
    public Activity getCurrentActivity() {
        return Z();
    }

    @Override
    public boolean checkField(Widget widget) {
        if (getWidgetList().indexOf(widget) < 0)
            return false;

        onItemSelected(getWidgetList().indexOf(widget));
        return true;
    }

    @Override
    public void notifyValidate(Widget widget) {
        updateValidationView();
    }

    @Override
    public void onConfigReady(PickerConfig configuration) {
        activityResultHandler = new PickerConfig.PickerFactory(configuration).create();

        if (!permissionChecker.isAllowed()) {
            permissionChecker.showPrompt();
            return;
        }
        activityResultHandler.startFromFragment(this);

    }

    @Override
    public void setHeaderVisibility(int visibility) {

        statusView.setVisibility(visibility);

        float scale = hostContext.getResources().getDisplayMetrics().density;
        int paddingInPx = (int) (10 * scale);
        titleView.setPadding(titleView.getPaddingLeft(), paddingInPx, titleView.getPaddingRight(), paddingInPx);
        if (visibility == View.GONE) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            titleView.setLayoutParams(layoutParams);

        } else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
            layoutParams.setMargins(0, (int) (9 * scale), 0, 0);
            titleView.setLayoutParams(layoutParams);

        }
    }


    @Override
    public void k1(final int r, int rc, final Intent data) {
        super.k1(r, rc, data);

        if (r == 1) {
            activityResultHandler.handleResult(r, rc, data);
            return;
        } else if (r == 201 && rc == Activity.RESULT_OK) {
            int position = data.getIntExtra("com.axonator.extras.POSITION", -1);
            if (position > -1) {
                Widget widget = getWidgetList().get(position);
                widget.setValue(data.getStringExtra("resultString"));
                widget.notifyValueChanged();
                widgetAdapter.updateItem(position);
                onItemSelected(position);
            }
            return;

        } else if (r == 202 && rc == Activity.RESULT_OK) {
            sylvacDeviceName = data.getStringExtra("DEVICE_NAME");
            sylvacDeviceAddress = data.getStringExtra("DEVICE_ADDRESS");
            sylvacWidgetPosition = data.getIntExtra("com.axonator.extras.POSITION", -1);
            if (bluetoothService ==null || !serviceBound){
                bindBleService();
            }
            return;

        } else if (r == 301 && rc == Activity.RESULT_OK) {
            if (rc == Activity.RESULT_OK) {
                if (torqueController != null && torqueConnected) {
                    resetTorqueController();
                }
                if (widgetAdapter != null && torqueWidgetPosition > -1 && torqueWidgetPosition< getWidgetList().size()) {
                    Widget widget = getWidgetList().get(torqueWidgetPosition);
                    if (widget instanceof TextFieldWidget) {

                        if (widget.getSubType().equals("DMTorque") || widget.getSubType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT))) {
                            ((TextFieldWidget) widget).setConnected(false);
                            widgetAdapter.updateItem(torqueWidgetPosition);
                        }

                    }
                }
                torqueWidgetPosition = data.getIntExtra("com.axonator.extras.POSITION", -1);
                connectTorqueDevice(data, true);

            }
            return;

        } else if (r == 303 && rc == Activity.RESULT_OK) {
            if (rc == Activity.RESULT_OK) {
                createTorqueController();
            } else {
                Log.d(logTag, "BT not enabled");
                Toast.makeText(Z(), R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
            }
            return;

        }
        else if (rc == 2 && r == 2) {

            widgetManager = WidgetManagerProvider.getInstance().getWidgetListManager()
;
            widgetManager.setWidgetObserver(this);
            if (formHost instanceof ActTraverseWidgets) {
                widgetManager.setWidgetUpcomingAction((ActTraverseWidgets) formHost);
            }

            if (getWidgetList() != null) {
                element.getState().setData(WidgetJsonBuilder.toWidgetJson(getWidgetList(), "").toString());
                WidgetUtils.refreshWidgets(getWidgetList(), formHost.getReferenceId(), formHost.getReferenceCode());
                widgetAdapter = new FormAdapter(getWidgetList(), formAction);
                widgetAdapter.setWidgetListener(widgetListener);
                widgetAdapter.setHeaderListener(this);
                recyclerView.setAdapter(widgetAdapter);
                widgetAdapter.setLiveUpdates(showValidations);
                widgetAdapter.setSortable(isInlineMode());
                widgetAdapter.setSelectionListener(this);
                widgetAdapter.setValueStore(this  );
                widgetAdapter.setActivity(Z());
                if (isModifyAction())
                    refreshForm();
            }

        } else if (r == 2101 && this.modifyAction && (rc == Activity.RESULT_OK || rc == 1)) {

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
                    widget.notifyValueChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (widget.getCounter() == null) {
                    widget.setCounter(new CounterHolder());
                }
                widget.getCounter().addItem(childItemPosition);


                widgetAdapter.updateItem(position);
                onItemSelected(position);

            }

        }
        if (!validationView.isErrorShown()) {
            widgetAdapter.refreshAll();
            if (data != null) {
                int currentPosition = data.getIntExtra("com.axonator.extras.CURRENT_ITEM_POSITION", -1);
                if (currentPosition != -1) {
                    if (currentPosition < getWidgetList().size())
                        recyclerView.scrollToPosition(currentPosition);
                }
            }
        } else {
            widgetAdapter.setExpanded(validationView.isErrorShown());
        }
        if (data != null) {
            if (data.getBooleanExtra("com.axonator.out.params.NAVIGATE_PARENT_NEXT_WIDGET", false)) {
                parentNavigator.moveToNext();
            } else if (data.getBooleanExtra("com.axonator.out.params.NAVIGATE_PARENT_PREVIOUS_WIDGET", false)) {
                parentNavigator.moveToPrevious();
            }
        }
    }

    public String processReceivedData(String readData) {
        try {
            Log.e(logTag, "***ReadData: " + readData);
            handleResendRequest(readData);
            if (readData.contains("#")) {
                if (readData.contains("#WS") || readData.contains(">T")) {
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
                    }
                    if (readData.contains("#WS,6")) {
                        wsRetryCount++;
                    }
                    if (readData.contains("#WS,7")) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (torqueController != null)
                                    torqueController.write(Z(), "$WS");
                            }
                        }, 100);
                    }
                }

                if (readData.contains("#WG") || readData.contains("#WA") || readData.contains("#WZ")) {
                    torqueController.write(Z(), "$WP");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (torqueController != null)
                                torqueController.write(Z(), "$WS");
                        }
                    }, 500);
                    new ToastHelper(Z()).show("Error while mastering the device, please try again after 5 to 10 seconds");
                    dismissProgress();
                }
                return readData;
            }
            String[] replaceSplit = readData.split(",");

            if (readData.contains("!")) {


                if (readData.contains("!WA")) {
                    new ToastHelper(Z()).show("Align Zero Torque Successfully (Zero Torque)");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            torqueController.write(Z(), "$WZ");
                        }
                    }, 50);
                }
                if (readData.contains("!WZ")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            torqueController.write(Z(), "$WP");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (torqueController != null) {
                                        sendAlignmentSettings();
                                        torqueController.write(Z(), "$WS");
                                        dismissProgress();
                                        new ToastHelper(Z()).show("Align Zero Angle Successfully");
                                    }
                                }
                            }, 500);

                        }
                    }, 100);
                }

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
                                    if (position + 1 < replaceSplit.length) {
                                        handleTorqueReading(elems[position + 1]);
                                    }
                                }

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (torqueController != null)
                                            torqueController.write(Z(), "$WS");
                                    }
                                }, 100);
                            }
                        }
                    }
                }

                if (readData.contains("!WG")) {
                    new ToastHelper(Z()).show("Armed for the alignment");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            torqueController.write(Z(), "$WA");
                        }
                    }, 150);
                }

                if (readData.equals("!WP")) {

                }
                if (readData.equals("!S6")) {
                    sendTorqueLimits();
                }
                if (readData.contains("!WK")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            torqueController.write(Z(), "$WS");
                            dismissProgress();
                        }
                    }, 50);
                }
                return "";
            }

            if (replaceSplit.length >= 2) {
                if ((replaceSplit[0].startsWith(">"))) {
                    if (replaceSplit[0].startsWith(">T")) {
                        handleTorqueReading(replaceSplit[1]);
                        if (torqueController != null)
                            torqueController.write(Z(), "$WS");
                        return replaceSplit[1];

                    } else if (replaceSplit[0].startsWith(">M")) {
                        return "";
                    } else if (replaceSplit[0].startsWith(">S")) {
                        if (!replaceSplit[1].equals("0.00"))
                            return "";

                    } else if (replaceSplit[0].startsWith(">Z")) {
                        String field = replaceSplit[0].replace("=", "").replace("#", "")
                                .replace("!", "").replace(">Z", "");
                        wrenchDetails.add(BluetoothService.getParameterName(field)+" : "+BluetoothService.formatParameter(field,replaceSplit[1]));
                        requestNextParameter(field);
                        return "";
                    } else if (replaceSplit[0].startsWith(">K")) {
                        String field = replaceSplit[0].replace("=", "").replace("#", "")
                                .replace("!", "").replace(">K", "");
                        wrenchDetails.add(BluetoothService.getParameterName("$WO")+" : "+BluetoothService.formatParameter(field,replaceSplit[1]));
                        requestNextParameter("$WO");


                        return "";
                    } else if (replaceSplit[0].startsWith(">V") && replaceSplit.length >= 4) {
                        String field = replaceSplit[0].replace("=", "").replace("#", "")
                                .replace("!", "").replace(">V", "");
                        wrenchDetails.add(BluetoothService.getParameterName("$WV")+" : "+BluetoothService.formatParameter(field,replaceSplit[3]+"%"));
                        requestNextParameter("$WV");
                        return "";
                    }
                }
                String field = replaceSplit[0].replace("=", "").replace("#", "")
                        .replace("!", "").replace(">", "");
                wrenchDetails.add(BluetoothService.getParameterName(field)+" : "+BluetoothService.formatParameter(field,replaceSplit[1]));

                requestNextParameter(field);
                return "";

            } else {
                return readData;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return readData;
    }


    private WidgetActionListener subformFocusListener = new WidgetActionListener() {

        @Override
        public void onAction(final int position) {
            try {
                if (getWidgetList() != null && getWidgetList().size() > 0) {
                    if (position < getWidgetList().size() - 1) {
                        int updatePosition;
                        final Widget widget = getWidgetList().get(position);
                        if (widget.shouldMoveNext()) {
                            long delay = 10;
                            updatePosition = position + 1;
                            final Widget nxtWidget = getWidgetList().get(updatePosition);
                            if (nxtWidget instanceof ComputedValueWidget || nxtWidget instanceof StaticMediaWidget || !nxtWidget.isEditable()) {
                                WidgetViewHolder updateHolder = (WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(updatePosition);
                                if (updateHolder != null && nxtWidget instanceof ComputedValueWidget) {
                                    updateHolder.requestInputFocus();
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
                            if((currWidget instanceof ChoiceListWidget || currWidget instanceof DatePickerWidget || currWidget instanceof TimestampWidget || currWidget instanceof DateTimeWidget || currWidget instanceof FileUploadWidget ||  currWidget instanceof SwitchElement|| currWidget instanceof ImageCaptureWidget ||  currWidget instanceof AudioCaptureWidget || currWidget instanceof VideoCaptureWidget)){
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
                            if (getWidgetList() != null && getWidgetList().size() > 0 && updatePosition < getWidgetList().size()) {
                                try {
                                    if(null ==(WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(updatePosition) )
                                    {
                                        recyclerView.scrollToPosition(updatePosition);
                                        delay = delay + 300;
                                    }
                                    final int targetPosition = updatePosition;
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                WidgetViewHolder holder = (WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(targetPosition);
                                                if (null != holder) {

                                                    if ((holder instanceof ChildRecordHolder) && !"childrecords-widget".equals(currWidget.getType2())) {
                                                        return;
                                                    }
                                                    if (widget instanceof TextFieldWidget && (widget.getSubType().equals("sylvac") || ((TextFieldWidget) widget).getInputType().equals("numeric") || ((TextFieldWidget) widget).getInputType().equals("number") || ((TextFieldWidget) widget).getInputType().equals("decimal") || widget.getSubType().equals("DMTorque") ||  widget.getSubType().equals("TeGamTemperature")  || widget.getSubType().toLowerCase(Locale.ROOT).equals("TeGamTemperature".toLowerCase(Locale.ROOT)) || widget.getSubType().toLowerCase(Locale.ROOT).equals("sylvac".toLowerCase(Locale.ROOT)) || widget.getSubType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT)))) {

                                                        if(!AppUtils2.isBlank(((TextFieldWidget) widget).getFailureFlag())){
                                                            if(((TextFieldWidget) widget).getFailureFlag().equals("pass")) {
                                                                holder.requestInputFocus();
                                                            }
                                                        }
                                                    } else {
                                                        holder.requestInputFocus();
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
                        if(!widget_.getSubType().equals(oldWidget.getSubType()))
                            disconnectSylvac();

                        if (sylvacWidgetPosition != position) {
                            sylvacDeviceName = prefs.getString("sylvacDeviceName", null);
                            sylvacDeviceAddress = prefs.getString("sylvacDeviceAddress", null);
                           Log.d(logTag, "onFocusObtained has sylvac " + position + "widgetPositionSylvac" + sylvacWidgetPosition);

                            ArrayList<Contact> widgetGuids = (ArrayList<Contact>) ListFilter.filter(savedSylvacDevices, device -> {
                                return device.getGuid().equals(widget_.getGuid());
                            });
                            if (widgetGuids.size() > 0) {
                                Log.d(logTag, "onFocusObtained has sylvac "+ sylvacDeviceAddress);
                                Contact last_ = widgetGuids.get(widgetGuids.size() - 1);
                                if (!last_.getAddress().equals(sylvacDeviceAddress)) {
                                    Log.d(logTag, "onFocusObtained has sylvac no same address"+ sylvacDeviceAddress +last_.getAddress());
                                    disconnectSylvac();
                                    sylvacDeviceAddress = last_.getAddress();
                                    sylvacDeviceName = last_.getName();
                                    if (((TextFieldWidget) oldWidget).isConnected()) {
                                        ((TextFieldWidget) oldWidget).setConnected(false);
                                        if(!recyclerView.isComputingLayout()) {
                                            widgetAdapter.updateItem(sylvacWidgetPosition);
                                        }
                                    }
                                    sylvacWidgetPosition = position;
                                    scheduleSylvacConnect();
                                } else {
                                    if (sylvacConnected) {
                                        Log.d(logTag, "onFocusObtained has sylvac same address connected"+sylvacConnected);
                                        ((TextFieldWidget) widget_).setConnected(sylvacConnected);
                                        ((TextFieldWidget) oldWidget).setConnected(false);
                                        if(!recyclerView.isComputingLayout()) {
                                            widgetAdapter.updateItem(sylvacWidgetPosition);
                                            sylvacWidgetPosition = position;
                                            widgetAdapter.updateItem(position);
                                        }
                                        saveSylvacDevice(widget_.getGuid());
                                    } else  if(!sylvacConnected){
                                        Log.d(logTag, "onFocusObtained has sylvac same address connected" +sylvacConnected);
                                        if (((TextFieldWidget) oldWidget).isConnected()) {
                                            ((TextFieldWidget) oldWidget).setConnected(false);
                                            if(!recyclerView.isComputingLayout()) {
                                                widgetAdapter.updateItem(sylvacWidgetPosition);
                                            }
                                        }
                                        sylvacWidgetPosition =position;
                                        scheduleSylvacConnect();

                                    }
                                }

                            } else {
                                if (((TextFieldWidget) widget_).isDeviceSelectionAsked()) {
                                    androidx.appcompat.app.c_2.a_2 builder = new androidx.appcompat.app.c_2.a_2(Z(), R.style.AlertDialogTheme);
                                    builder.p("Connect", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            disconnectSylvac();
                                            if (((TextFieldWidget) oldWidget).isConnected()) {
                                                ((TextFieldWidget) oldWidget).setConnected(false);
                                                if(!recyclerView.isComputingLayout()) {
                                                    widgetAdapter.updateItem(sylvacWidgetPosition);
                                                }
                                            }
                                            boolean isTemp = isTemperatureWidget(widget_);
                                            new Handler().postDelayed(() -> launchScanner(position, isTemp), 500);
                                        }

                                        private void launchScanner(int i, boolean isTemp) {
                                            Intent intent = new Intent(Z(), DeviceScanActivity.class);
                                            intent.putExtra("com.axonator.extras.POSITION", i);
                                            intent.putExtra("com.axonator.extras.IS_TEMP", isTemp);
                                            startActivityForResult(intent, 202);
                                        }
                                    });
                                    builder.k("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (sylvacConnected) {
                                                ((TextFieldWidget) widget_).setConnected(sylvacConnected);
                                                ((TextFieldWidget) oldWidget).setConnected(false);
                                                if(!recyclerView.isComputingLayout()) {
                                                    widgetAdapter.updateItem(sylvacWidgetPosition);
                                                    sylvacWidgetPosition = position;
                                                    widgetAdapter.updateItem(position);
                                                }
                                                saveSylvacDevice(widget_.getGuid());
                                            }
                                        }
                                    });
                                    builder.s("Connect to other Sylvac Device");
                                    builder.i("do you want to connect to other sylvac device?\nBy doing cancel you can continue with previously connected device.");
                                    builder.u();
                                } else {
                                    if (sylvacConnected) {
                                        ((TextFieldWidget) widget_).setConnected(sylvacConnected);
                                        ((TextFieldWidget) oldWidget).setConnected(false);
                                        if(!recyclerView.isComputingLayout()) {
                                            widgetAdapter.updateItem(sylvacWidgetPosition);
                                            sylvacWidgetPosition = position;
                                            widgetAdapter.updateItem(position);
                                        }
                                        saveSylvacDevice(widget_.getGuid());
                                    } else  if(!sylvacConnected){

                                            if (((TextFieldWidget) oldWidget).isConnected()) {
                                                ((TextFieldWidget) oldWidget).setConnected(false);
                                                if(!recyclerView.isComputingLayout()) {
                                                    widgetAdapter.updateItem(sylvacWidgetPosition);
                                                }
                                            }
                                            sylvacWidgetPosition = position;
                                            scheduleSylvacConnect();


                                    }
                                }
                            }


                        } else {

                            if(!sylvacConnected) {
                                connectSylvacFor(position, reconnectNeeded);
                            }
                        }
                    }else{
                    disconnectSylvac();
                    }
                }else{
            disconnectSylvac();
                }
            }

        }

    };
    int torqueWidgetPosition = -1;
    boolean torqueConnected = false;
    int wsRetryCount = 5;
    String torqueDeviceName = null;
    private BluetoothAdapter bluetoothAdapter = null;
    BluetoothService torqueController = null;
    private String logTag = "FragForm";
    HashMap<String, String> torqueAddressMap = new HashMap<>();
    ArrayList<String> wrenchDetails = new ArrayList<>();
    private final Handler torqueHandler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    switch (msg.arg1) {
                        case 0:
                        case 1:
                            torqueConnected = false;
                            updateTitle(R.string.title_not_connected);
                            dismissSnackbar();
                            break;
                        case 2:
                            torqueConnected = false;
                            updateTitle(R.string.title_connecting);
                            showConnectingSnackbar();
                            break;
                        case 3:
                            torqueConnected = true;
                            updateTitle(R.string.title_connected_to);
                            dismissSnackbar();
                            break;
                    }
                    break;
                case 2:
                    String chunk = String.valueOf(msg.obj).replace("\r\n", "");
                    processReceivedData(chunk);
                    break;
                case 3:
                    byte[] writeBuf = (byte[]) msg.obj;
                    String writeMessage = new String(writeBuf);
                    break;
                case 4:
                    torqueConnected = true;
                    torqueDeviceName = msg.getData().getString("device_name");
                    AppUtils.showToast(p2(), "Connected to " + torqueDeviceName);
                    updateTitle(R.string.title_connected_to);
                    configureTorque();

                    break;
                case 5:
                    AppUtils.showToast(p2(), msg.getData().getString("toast"));
                    dismissSnackbar();
                    break;

            }
        }
    };

    private FocusRequestListener torqueFocusListener = new FocusRequestListener() {

        @Override
        public void onFocusRequest(final int position, boolean focusState) {

            if (focusState) {
                if (torqueWidgetPosition < 0) {
                    return;
                }
                if (getWidgetList() == null || getWidgetList().size() <= 0 || position >= getWidgetList().size())
                    return;

                final Widget widget_ = getWidgetList().get(position);
                final Widget oldWidget = getWidgetList().get(torqueWidgetPosition);

                if ((widget_ instanceof TextFieldWidget) && (widget_.getSubType().equals("DMTorque") || widget_.getSubType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT)))) {
                    if (torqueWidgetPosition != position) {
                        if (torqueAddressMap.containsKey(((TextFieldWidget) widget_).getWrenchSize())) {
                            if (lastTorqueAddress != null) {
                                if(lastTorqueAddress.contains(((TextFieldWidget) widget_).getWrenchSize()) && torqueConnected){
                                    ((TextFieldWidget) oldWidget).setConnected(false);
                                    ((TextFieldWidget) widget_).setConnected(torqueConnected);
                                    if(!recyclerView.isComputingLayout()) {
                                        widgetAdapter.updateItem(torqueWidgetPosition);
                                        torqueWidgetPosition = position;
                                        widgetAdapter.updateItem(position);
                                    }
                                   configureTorque();
                                }else{
                                    ((TextFieldWidget) oldWidget).setConnected(false);
                                    if(!recyclerView.isComputingLayout()) {
                                        widgetAdapter.updateItem(torqueWidgetPosition);
                                        torqueWidgetPosition = position;
                                    }
                                    connectTorque(torqueAddressMap.get(((TextFieldWidget) widget_).getWrenchSize()), true);
                                }
                            }else {
                                ((TextFieldWidget) oldWidget).setConnected(false);
                                if(!recyclerView.isComputingLayout()) {
                                    widgetAdapter.updateItem(torqueWidgetPosition);
                                    torqueWidgetPosition = position;
                                }
                                connectTorque(torqueAddressMap.get(((TextFieldWidget) widget_).getWrenchSize()), true);
                            }
                        } else {
                            ((TextFieldWidget) oldWidget).setConnected(false);
                            if(!recyclerView.isComputingLayout()) {
                                widgetAdapter.updateItem(torqueWidgetPosition);
                                torqueWidgetPosition = position;
                            }

                            disconnectTorque();
                        }
                    } else if (!torqueConnected) {
                        if (torqueAddressMap.containsKey(((TextFieldWidget) widget_).getWrenchSize()) && torqueController != null && (torqueController.getState() == 0 || torqueController.getState() == 1)) {
                            connectTorque(torqueAddressMap.get(((TextFieldWidget) widget_).getWrenchSize()), true);
                        }
                    }
                } else if (torqueConnected) {
                    if ((oldWidget instanceof TextFieldWidget) && (oldWidget.getSubType().equals("DMTorque") || oldWidget.getSubType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT)))) {
                        disconnectTorque();
                    }
                }


            }
        }


    };


    public void refreshFocusedWidget() {
        final int position = widgetAdapter.getFocusedPosition();
        if (position >= 0 && position < getWidgetList().size()) {
            WidgetViewHolder holder = (WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null && holder instanceof TextFieldHolder) {
                ((TextFieldHolder) holder).commitValue();
            }
            if (holder != null && holder instanceof ValueEntryHolder) {
                ((ValueEntryHolder) holder).commitValue();
            }
            if (holder != null && holder instanceof EditTextWidget2) {
                ((EditTextWidget2) holder).commitValue();
            }
            if (holder != null && holder instanceof InlineTextWidgetHolder) {
                ((InlineTextWidgetHolder) holder).commitValue();
            }
            if (holder != null && holder instanceof TextValueWidgetHolder) {
                ((TextValueWidgetHolder) holder).commitValue();
            }
            if (holder != null && holder instanceof TextFieldViewHolder) {
                ((TextFieldViewHolder) holder).commitValue();
            }
        } else if (position == -1 && getWidgetList().size() == 1 && firstFocusPending) {
            Widget widget = getWidgetList().get(0);
            firstFocusPending = false;
            if (widget instanceof StaticMediaWidget) {
                onItemSelected(0);
            }
        }
    }

    @Override
    public void refreshWidget(int position) {
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(() -> {
                widgetAdapter.refreshAll();
            });
        } else {
            widgetAdapter.updateItem(position);
        }
    }

    @Override
    public void s1(Menu menu, MenuInflater inflater) {
        if (showDefects) {
            inflater.inflate(R.menu.menu_defects, menu);
        } else {
            super.s1(menu, inflater);
        }
    }

    private void refreshForm() {
        refreshView();
    }

    @Override
    public WidgetManager getWidgetManager() {
        return widgetManager;
    }

    final ArrayList<Widget> getWidgetList() {
        return (ArrayList<Widget>) widgetManager.getSubformIdentifierWidgetMap().get(element.getWidgetId());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_sub_form;
    }

    @Override
    public void N1() {
        super.N1();

    }

    @Override
    protected void initHost() {
        formHost = (ReferenceHost) Z();
    }

    @Override
    protected void registerCallbacks() {

    }

    @Override
    public AppSettings getSettings() {
        return parentForm.getSettings();
    }

    @Override
    protected void bindViews() {

    }

    @Override
    public void onPositionChanged(int position) {

    }

    @Override
    public void validateAndSubmit() {

    }

    @Override
    public void onSubmit(boolean submit) {
        submitted = submit;
    }

    @Override
    public void requestSubmit(boolean submit) {
        submitValue = submit;
        submitRequested = true;
    }

    @Override
    public boolean isModifyAction() {
        return modifyAction;
    }

    @Override
    public void setNotSavedItemsToModelBeforeVisibility(String widgetId) {
        final int position = widgetAdapter.getFocusedPosition();
        if (position >= 0 && position < getWidgetList().size() && ((Widget) widgetManager.getWidgetArrayList().get(position)).getWidgetId().equalsIgnoreCase(widgetId)) {
            WidgetViewHolder holder = (WidgetViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null && holder instanceof TextFieldHolder) {
                ((TextFieldHolder) holder).saveUnsavedValue();
            }
            if (holder != null && holder instanceof ValueEntryHolder) {
                ((ValueEntryHolder)holder).commitValue();
            }
            if (holder != null && holder instanceof EditTextWidget2) {
                ((EditTextWidget2)holder).saveUnsavedValue();
            }
            if (holder != null && holder instanceof InlineTextWidgetHolder) {
                ((InlineTextWidgetHolder)holder).saveUnsavedValue();
            }
            if (holder != null && holder instanceof TextValueWidgetHolder) {
                ((TextValueWidgetHolder)holder).saveUnsavedValue();
            }
            if (holder != null && holder instanceof TextFieldViewHolder) {
                ((TextFieldViewHolder)holder).commitValue();
            }

        }
    }

    @Override
    public void u1() {
        super.u1();

        releaseBleService();
        if (torqueController != null) {
            torqueController.writeImmediately(Z(), "$WP");
            torqueController.stop();
        }
    }

    @Override
    public void w1() {
        super.w1();

        releaseBleService();
    }

    public String toHexByte(String value) {
        int i = Integer.parseInt(value);
        return String.format("%1$02X", i);
    }
    public void cancelProgressTimeout() {
        try {
            mainHandler.removeCallbacks(dismissProgressTask);
        } catch (Exception e) {

        }
    }
}
