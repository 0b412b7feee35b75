package com.zalretix.Acts;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import app.ui2.FormAdapter;
import app.analytics.AnalyticsKeys;
import app.analytics.AnalyticsTracker;
import base.BaseActivity;
import app.bluetooth.BluetoothService;
import app.form.ui.FocusRequestListener;
import callbacks.WidgetActionListener;
import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;
import com.zalretix.ble.BluetoothLeService;
import com.zalretix.custom.ValidationErrorView;
import com.zalretix.digitalclipboard.R;
import app.db2.DataStore;
import ui.list.FormEventListener;
import form.FormSubmitter;
import app.forms.FormCacheListener;
import app.widget4.WidgetUtils;
import app.imagepicker.BaseImagePicker;
import app.imagepicker.ImagePickListener;
import app.imagepicker.PickerConfig;
import listeners.ActionListener;
import app.form.CounterHolder;
import app.form.TextFieldWidget;
import model.Widget;
import app.permission2.PhotoCapturePrompt;
import app.model.AppSettings;
import app.model.FormField;
import app.model.FormRecord;
import app.api3.ApiContext;
import app.api3.ScriptEventHandler;
import app.util.ActionRegistry;
import app.util.AppUtils2;
import app.util.ToastHelper;
import validation.SubmitValidator;
import app.widget3.WidgetServiceException;
import app.widget3.WidgetVisibilityListener;
import widgetservice.WorkflowStepRecorder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that shows a form's widgets in a RecyclerView, applies results from the screens it
 * starts, and parses lines from a connected torque device.
 */
public class ActForm extends BaseActivity implements PopupMenu.OnMenuItemClickListener, ActionListener, FormAdapter.SelectionListener, ImagePickListener, FormSubmitter, WidgetVisibilityListener, FormEventListener, ScriptEventHandler, WorkflowStepRecorder, FormCacheListener {

    private static final String logTag = ActForm.class.getSimpleName();

    private AppSettings displayMode;

    BaseImagePicker imagePicker;

    private PhotoCapturePrompt connectionChecker;

    WidgetListManagerImp widgetListManager;
    RecyclerView recyclerView;
    FormAdapter widgetAdapter;
    FormField formData;
    FormRecord assetFormObject;
    boolean isDraft;
    boolean autoAdvance = true;
    boolean formLoaded = false;
    private boolean inlineMode = false;
    private boolean allowEdits = true;

    private TextView alertMessage;
    private ImageButton helpArrowButton;
    private ValidationErrorView validationErrorView;

    WidgetActionListener formSettings;
    FocusRequestListener itemListener;

    private String action;
    private boolean hasPendingChildRecord;
    private boolean showValidations;
    /**
     * -1 until assigned. onAction passes it on as is.
     */
    private int childCount = -1;

    BluetoothLeService bluetoothService;
    private boolean bluetoothConnected = false;

    private BluetoothService actionListener;
    private boolean torqueConnected;

    private int retryCount;
    private String connectedDeviceName;

    /**
     * parseReadData appends "label : value" lines here, so the list must exist before device lines
     * arrive.
     */
    ArrayList<String> pendingAddresses;

    /**
     * Defaults to 0, not -1. Request 301 overwrites it from the result extras.
     */
    private int focusedWidgetPosition;

    /**
     * -1 until a result for request 202 sets it.
     */
    private int sylvacWidgetPosition = -1;
    String sylvacDeviceAddress;
    String sylvacDeviceName;


    // Handles a line read from the connected device and returns the value to show, if any.
    public String parseReadData(String readData) {
        try {
            Log.e(logTag, "***ReadData ACT: " + readData);


            // Any line containing "#" is handled here and returned after ">T,#," is stripped, so
            // such lines never reach the "!" or field parsing below.
            if (readData.contains("#")) {
                if (readData.contains("#WS") || readData.contains(">T")) {

                    if (readData.contains(">T,#")) {
                        try {
                            // contains() matches prefixes, so ">T,#,12.5" qualifies as well as
                            // ">T,#,1". A match only schedules $WS 100 ms later.
                            if (readData.contains(">T,#,1")
                                    || readData.contains(">T,#,2")
                                    || readData.contains(">T,#,3")
                                    || readData.contains(">T,#,4")
                                    || readData.contains(">T,#,5")
                            ) {
                                // new Handler() binds to the calling thread's Looper, so the
                                // delayed sends run on that thread. Without a Looper the
                                // constructor throws, and the surrounding catch absorbs it.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e("Error ", "*** >T,# #WS");
                                        if (actionListener != null)
                                            actionListener.sendCommandOrToast(ActForm.this, "$WS");

                                    }
                                }, 100);
                            }
                        } catch (Exception e) {
                        }
                        // After stripping, ">T,#,3.2" becomes "3.2". The ">T" check below then
                        // fails, so that value is only returned, not pushed.
                        readData = readData.replace(">T,#,", "");
                    }

                    if (readData.contains(">T") && !readData.contains(">T,#")) {
                        // Takes the field after the first one containing ">T": "#WS,>T,4.50"
                        // pushes "4.50". A trailing ">T" with nothing after it pushes nothing.
                        String[] partsOfmsg = readData.split(",");
                        int x = -1;
                        for (int i = 0; i < partsOfmsg.length; i++) {
                            if (partsOfmsg[i].contains(">T")) {
                                x = i;
                                break;
                            }
                        }
                        if (x > -1 && (x + 1) < partsOfmsg.length) {
                            pushTorqueValue(partsOfmsg[x + 1]);
                        }
                    }

                    // retryCount is cleared only by a "!WS" line, so once it reaches 5, further
                    // "#WS,6" lines send nothing until that happens.
                    if (readData.contains("#WS,6")) {
                        retryCount++;
                        if (retryCount < 5) {// ask for the status again, at most five times
                            try {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (actionListener != null)
                                            actionListener.sendCommandOrToast(ActForm.this, "$WS");
                                    }
                                }, 100);
                            } catch (Exception e) {
                            }
                        }
                    }

                    // Unlike "#WS,6", this resend has no limit.
                    if (readData.contains("#WS,7")) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (actionListener != null)
                                    actionListener.sendCommandOrToast(ActForm.this, "$WS");
                            }
                        }, 100);
                    }

                }

                // Checked for every "#" line, not only the "#WS"/">T" ones above. $WP goes out at
                // once and $WS 500 ms later, after the toast and dialog dismissal have already
                // run.
                if (readData.contains("#WG") || readData.contains("#WA") || readData.contains("#WZ")) {
                    actionListener.sendCommandOrToast(ActForm.this, "$WP");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (actionListener != null)
                                actionListener.sendCommandOrToast(ActForm.this, "$WS");
                        }
                    }, 500);
                    new ToastHelper(ActForm.this).showShortToast("Error while mastering the device, please try again after 5 to 10 seconds");
                    dismissProgressDialog();
                }
                return readData;
            }

            String smoothReadData = readData;
            String[] partsOfData = smoothReadData.split(",");

            // Acknowledgement lines form a chain. "!WG" sends $WA, "!WA" sends $WZ, and "!WZ"
            // sends $WP and then, 500 ms later, the pending commands and $WS. Every "!" line
            // returns "", so nothing is shown for it.
            if (smoothReadData.contains("!")) {

                if (readData.contains("!WA")) {
                    new ToastHelper(this).showShortToast("Align Zero Torque Successfully (Zero Torque)");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            actionListener.sendCommandOrToast(ActForm.this, "$WZ");
                        }
                    }, 50);
                }

                if (readData.contains("!WZ")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            actionListener.sendCommandOrToast(ActForm.this, "$WP");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (actionListener != null) {
                                        // Pending commands go out before the $WS that follows
                                        // them.
                                        sendPendingCommands();
                                        actionListener.sendCommandOrToast(ActForm.this, "$WS");
                                        dismissProgressDialog();
                                        new ToastHelper(ActForm.this).showShortToast("Align Zero Angle Successfully");
                                    }
                                }
                            }, 500);
                        }
                    }, 200);
                }


                if (readData.contains("!WS")) {

                    // The only place retryCount is reset.
                    retryCount = 0;
                    if (readData.contains(">")) {
                        if (readData.contains(">T")) {
                            if (readData.contains(">T,#")) {
                                readData = readData.replace(">T,#,", "");
                            }
                            if (readData.contains(">T") && !readData.contains(">T,#")) {

                                String[] partsOfmsg = readData.split(",");
                                int x = -1;
                                for (int i = 0; i < partsOfmsg.length; i++) {
                                    if (partsOfmsg[i].contains(">T")) {
                                        x = i;
                                        break;
                                    }
                                }
                                if (x > -1 && (x + 1) < partsOfData.length) {
                                    pushTorqueValue(partsOfmsg[x + 1]);
                                }
                                // The $WS follow-up is scheduled whenever a ">T" reading arrives
                                // inside "!WS", even when no value could be pushed.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.e(">T", "***Error #WS");
                                        if (actionListener != null)
                                            actionListener.sendCommandOrToast(ActForm.this, "$WS");
                                    }
                                }, 100);

                            }
                        }
                    }
                }

                if (readData.contains("!WG")) {
                    new ToastHelper(ActForm.this).showShortToast("Armed for the alignment");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            actionListener.sendCommandOrToast(ActForm.this, "$WA");
                        }
                    }, 150);

                }

                if (readData.contains("!WK")) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            actionListener.sendCommandOrToast(ActForm.this, "$WS");
                            dismissProgressDialog();
                        }
                    }, 50);
                }

                if (readData.contains("!S6")) {
                    sendKeyInfo();
                }
                return "";
            }

            // Reached only by lines with neither "#" nor "!". A single-field line skips this and
            // is returned unchanged.
            if (partsOfData.length >= 2) {
                if (partsOfData[0].contains(">")) {
                    if (partsOfData[0].contains(">T")) {
                        // Unlike the acknowledgement paths, $WS is sent at once here, and the
                        // torque value is both pushed and returned for display.
                        pushTorqueValue(partsOfData[1]);
                        if (actionListener != null) {
                            actionListener.sendCommandOrToast(ActForm.this, "$WS");
                        }
                        return partsOfData[1];
                    } else if (partsOfData[0].startsWith(">M")) {
                        return "";
                    } else if (partsOfData[0].startsWith(">S") && !partsOfData[1].equals("0.00")) {
                        return "";
                    } else if (partsOfData[0].startsWith(">Z")) {
                        String partZ = partsOfData[0];

                        // Every occurrence is removed, so a first field ">Z05=" gives key "05".
                        String fieldKey = partZ.replace("=", "");
                        fieldKey = fieldKey.replace("#", "");
                        fieldKey = fieldKey.replace("!", "");
                        fieldKey = fieldKey.replace(">Z", "");

                        // If pendingAddresses is null the add throws. The outer catch then logs
                        // it, and the raw line is returned instead of "".
                        pendingAddresses.add(BluetoothService.getFieldLabel(fieldKey) + " : " + BluetoothService.describeValue(fieldKey, partsOfData[1]));
                        this.advanceState(fieldKey);
                        return "";
                    } else if (partsOfData[0].startsWith(">K")) {
                        String partZ = partsOfData[0];

                        String fieldKey = partZ.replace("=", "");
                        fieldKey = fieldKey.replace("#", "");
                        fieldKey = fieldKey.replace("!", "");
                        fieldKey = fieldKey.replace(">K", "");


                        // The label and the state key are fixed to "$WO". Only describeValue gets
                        // the stripped key.
                        pendingAddresses.add(BluetoothService.getFieldLabel("$WO") + " : " + BluetoothService.describeValue(fieldKey, partsOfData[1]));
                        this.advanceState("$WO");
                        return "";
                    } else if (partsOfData[0].startsWith(">V")) {

                        // Needs four fields because the shown value is the fourth, with "%"
                        // appended. A shorter ">V" line falls to the generic path with key "V".
                        if (partsOfData.length >= 4) {
                            String partZ = partsOfData[0];


                            String fieldKey = partZ.replace("=", "");
                            fieldKey = fieldKey.replace("#", "");
                            fieldKey = fieldKey.replace("!", "");
                            fieldKey = fieldKey.replace(">V", "");

                            pendingAddresses.add(BluetoothService.getFieldLabel("$WV") + " : " + BluetoothService.describeValue(fieldKey, partsOfData[3]) + "%");
                            this.advanceState("$WV");
                            return "";
                        }
                    }
                }

                // Any other first field ends here. For example, ">X=,7" gives key "X" with value
                // "7".
                String partZ = partsOfData[0];

                String fieldKey = partZ.replace("=", "");
                fieldKey = fieldKey.replace("#", "");
                fieldKey = fieldKey.replace("!", "");
                fieldKey = fieldKey.replace(">", "");


                pendingAddresses.add(BluetoothService.getFieldLabel(fieldKey) + " : " + BluetoothService.describeValue(fieldKey, partsOfData[1]));
                this.advanceState(fieldKey);
                return "";

            }
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        // After a caught exception this returns readData as modified so far. A null line comes
        // back as null.
        return readData;
    }


    @Override
    public void handleScriptEvent(ApiContext context, String event, String data) {
        try {
            widgetListManager.raiseEventOnJSServiceWithData(context, event, data);
        } catch (WidgetServiceException e) {
            // Script service errors are logged and handed back to the widget list manager rather
            // than thrown.
            e.printStackTrace();
            widgetListManager.handleWidgetServiceException(e);
        }


    }


    @Override
    public boolean isSubmitEnabled() {
        return new SubmitValidator(this, recyclerView, 122).validate();
    }


    @Override
    public boolean checkField(Widget widget) {
        // indexOf compares with equals. -1 means the widget is not in this form, and nothing is
        // selected.
        if(widgetListManager.getWidgetArrayList().indexOf(widget) < 0) {
            return false;
        }
        onItemSelected(widgetListManager.getWidgetArrayList().indexOf(widget));
        return true;
    }

    @Override
    public void onAction() {
        // With edits disabled, the submit action does nothing.
        if(!allowEdits) {
            return;
        }
        // Adding a child record finishes straight away with RESULT_OK, without raising child
        // widgets or saving the record.
        if ("com.axonator.ACTION_ADD_CHILD_RECORD".equals(action)) {
            checkFormLimit(childCount);
            updateLastPageFlag(childCount);
            finishWithResult(RESULT_OK);
            Log.e(logTag, "***ReadData ACT: saved");
            return;
        }
        // Child widgets are raised before the record is saved and the screen is finished.
        widgetListManager.raiseChildWidgetOnSubmit();

        saveAndFinish(assetFormObject);
    }

    @Override
    public void onConfigReady(PickerConfig config) {
        // When the prompt is shown instead, the picker is built but not started, and nothing here
        // starts it later.
        imagePicker = new PickerConfig.PickerFactory(config).create();
        if(!connectionChecker.isReady()) {
            connectionChecker.show();
            return;
        }
        imagePicker.startFromActivity(this);
    }

    public boolean isInlineActive() {
        if(!hasPendingChildRecord) {
            return false;
        }

        // An empty entry mode counts as inline only once the store holds a value for this form's
        // field id. "inline" always counts, and any other mode never does.
        if(displayMode.getFormEntryMode().equals("")) {
            // useHelper and reset bracket the single lookup.
            DataStore dataStore = new DataStore(this);
            dataStore.useHelper();
            boolean isFormFilled = dataStore.hasValue(formData.getFieldId());
            dataStore.reset();
            return (isFormFilled && hasPendingChildRecord);
        } else if(displayMode.getFormEntryMode().equals("inline")) {
            return true;
        }

        return false;
    }

    public void showSettingsMenu() {
        View menuItemView = findViewById(R.id.menu_settings);
        PopupMenu popup = new PopupMenu(this, menuItemView);
        MenuInflater inflate = popup.getMenuInflater();
        // The menu offers the opposite of the current mode.
        if(inlineMode) {
            inflate.inflate(R.menu.menu_disable_inline_mode, popup.getMenu());
        } else {
            inflate.inflate(R.menu.menu_enable_inline_mode, popup.getMenu());
        }
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    /**
     * Parses a decimal string and formats it as uppercase hex of at least two digits: "10" gives
     * "0A", "4096" gives "1000", and "-1" gives "FFFFFFFF". Non-numeric input throws
     * NumberFormatException.
     */
    public String toHexString(String str) {
        int i = Integer.parseInt(str);
        str = String.format("%1$02X", i);
        return str;
    }

    @Override
    public void notifyValidate(Widget widget)
    {
        // The widget argument is not read. Visibility follows the whole invalid-widget map, and
        // nothing happens unless validations are shown.
        if(!showValidations) {
            return;
        }
        if(widgetListManager.getInvalidWidgetIdentifierMap().size() > 0) {
            validationErrorView.setVisibility(View.VISIBLE);
        } else {
            if(validationErrorView.getVisibility() != View.GONE) {
                validationErrorView.setVisibility(View.GONE);
                // showError is posted so it runs on a later main-loop pass, after the view has
                // been hidden.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        validationErrorView.showError();
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded regardless of result code. The return also skips the final scroll below.
        if ((requestCode == 1)) {
            imagePicker.onActivityResult(requestCode, resultCode, data);
            return;
        }
        if (requestCode == 201 && resultCode == RESULT_OK) {
            int position = data.getIntExtra("com.axonator.extras.POSITION", -1);
            if (position > -1) {
                Widget widget = widgetListManager.getWidgetArrayList().get(position);
                widget.setValue(data.getStringExtra("resultString"));
                widget.validate();
                widgetAdapter.notifyItemChanged(position);
                onItemSelected(position);
            }
            // Returning here skips the child-record handling and the final scroll.
            return;
        }


        if (requestCode == 202 && resultCode == RESULT_OK) {
            sylvacDeviceName = data.getStringExtra("DEVICE_NAME");
            sylvacDeviceAddress = data.getStringExtra("DEVICE_ADDRESS");
            sylvacWidgetPosition = data.getIntExtra("com.axonator.extras.POSITION", -1);
            // There is no return after this, so the result still reaches the child-record checks
            // and the final scroll.
            if (bluetoothService == null || !bluetoothConnected) {
                bindBleService();
            }

        }

        if (requestCode == 301 && resultCode == RESULT_OK) {
            if (actionListener != null && torqueConnected) {
                restartTorqueConnection();
            }
            // The widget focused before this result is reset first, because focusedWidgetPosition
            // is overwritten from the extras just below.
            if (widgetAdapter == null) { } else if (focusedWidgetPosition > -1 && focusedWidgetPosition < widgetListManager.getWidgetArrayList().size()) {
                Widget widget = widgetListManager.getWidgetArrayList().get(focusedWidgetPosition);
                if (widget instanceof TextFieldWidget) {
                    // The case-insensitive test also covers the exact match.
                    if (widget.getSubType().equals("DMTorque") || widget.getSubType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT)) ) {
                        TextFieldWidget textWidget = (TextFieldWidget) widget;
                        textWidget.setVerificationDone(false);
                        widgetAdapter.notifyItemChanged(focusedWidgetPosition);
                    }
                }
            }
            focusedWidgetPosition =  data.getIntExtra("com.axonator.extras.POSITION", -1);

            connectFromIntent(data, true);
        }

        // Bluetooth enable request
        if (requestCode == 303 && resultCode == RESULT_OK) {
            if (resultCode == RESULT_OK) {
                initTorqueConnection();
            } else {
                Log.d(logTag, "BT not enabled");
                Toast.makeText(
                        this,
                        R.string.bt_not_enabled_leaving,
                        Toast.LENGTH_SHORT).show();
            }
        }


        // Stays an empty list when the extra is absent. A null from getStringArrayListExtra is
        // guarded in the condition below.
        ArrayList<String> childFormObjects = new ArrayList<String>();
        if(data != null && data.hasExtra("com.axonator.DATA_CHILD_RECORD_FORM_OBJECTS")) {
            childFormObjects = data.getStringArrayListExtra("com.axonator.DATA_CHILD_RECORD_FORM_OBJECTS");
        }

        if(requestCode == 2101 && hasPendingChildRecord && (resultCode == RESULT_OK || resultCode == RESULT_FIRST_USER)) {
            int position = data.getIntExtra("com.axonator.EXTRA_CHILD_WIDGET_POSITION", -1);
            int count = data.getIntExtra("com.axonator.EXTRA_CHILD_ITEM_POSITION", -1);

            if(position > -1) {
                String formObject = data.getStringExtra("com.axonator.DATA_CHILD_RECORD_FORM_OBJECT");
                Widget widget = widgetListManager.getWidgetArrayList().get(position);
                try {
                    JSONArray existingIds;
                    if(AppUtils2.isNotEmpty(widget.getValue2())) {
                        existingIds = new JSONArray(widget.getValue2());
                    } else {
                        existingIds = new JSONArray();
                    }

                    // JSONObject keys act as a set, so merging an id that is already stored does
                    // not duplicate it: ["a","b"] plus "b" stays two ids.
                    JSONObject idsHolder = new JSONObject();
                    for(int j = 0; j < existingIds.length(); j++) {
                        idsHolder.put(existingIds.optString(j), "");
                    }
                    idsHolder.put(formObject, "");
                    Iterator<String> iterator = idsHolder.keys();
                    JSONArray idsToSave = new JSONArray();
                    while(iterator.hasNext()) {
                        idsToSave.put(iterator.next());
                    }
                    widget.setValue(idsToSave.toString());
                    widget.validate();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The counter layout is created on first use. count is the child item position
                // extra, -1 when absent.
                if(widget.getLayout() == null) {
                    widget.setLayout(new CounterHolder());
                }
                widget.getLayout().setCount(count);
                widgetAdapter.notifyItemChanged(position);
                onItemSelected(position);
            }

        } else if(requestCode == 2101 && action.equals("ACTION_MODIFY") && (resultCode == RESULT_OK || resultCode == RESULT_FIRST_USER) || (childFormObjects != null && childFormObjects.size() > 1 && resultCode == 3)) {
            int position = data.getIntExtra("com.axonator.EXTRA_CHILD_WIDGET_POSITION", -1);
            int count = data.getIntExtra("com.axonator.EXTRA_CHILD_ITEM_POSITION", -1);

            if(position > -1) {
                String formObject = data.getStringExtra("com.axonator.DATA_CHILD_RECORD_FORM_OBJECT");
                Widget widget = widgetListManager.getWidgetArrayList().get(position);
                // Example: stored ["a"], returned batch ["b","c"], formObject "c". Result code OK
                // gives ["a","b","c"]. Result code 3 gives ["a","b"], since formObject is taken
                // out of the batch and not put back. An id already in the stored list stays either
                // way.
                childFormObjects.remove(formObject);
                try {
                    JSONArray existingIds;

                    if(AppUtils2.isNotEmpty(widget.getValue2())) {
                        existingIds = new JSONArray(widget.getValue2());
                    } else {
                        existingIds = new JSONArray();
                    }

                    JSONObject holder = new JSONObject();
                    for(int i = 0; i < existingIds.length(); i++) {
                        holder.put(existingIds.optString(i), "");
                    }

                    for(String s : childFormObjects) {
                        holder.put(s, "");
                    }
                    if(resultCode == 3) {
                        childFormObjects.remove(formObject);
                    }
                    if(resultCode != 3) {
                        holder.put(formObject, "");
                    }
                    Iterator<String> iterator = holder.keys();
                    JSONArray formIds = new JSONArray();
                    while(iterator.hasNext()) {
                        formIds.put(iterator.next());
                    }
                    widget.setValue(formIds.toString());
                    widget.validate();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(widget.getLayout() == null) {
                    widget.setLayout(new CounterHolder());
                }
                widget.getLayout().setCount(count);
                widgetAdapter.notifyItemChanged(position);
                onItemSelected(position);
            }


        } else if(resultCode != RESULT_CANCELED && requestCode == 2) {
            String button = data.getStringExtra("com.axonator.extras.CLICKED_BUTTON");
            widgetListManager = ActionRegistry.getInstance().getWidgetListManager();
            widgetListManager.setWidgetObserver(this);
            WidgetUtils.refreshWidgets(widgetListManager.getWidgetArrayList(), formData.getFieldId(), assetFormObject.getUniqueId());

            widgetAdapter = new FormAdapter(widgetListManager.getWidgetArrayList(), getActionMode());
            widgetAdapter.setItemSelectionListener(formSettings);
            // The grid listener is attached only when a widget position has been recorded.
            if (focusedWidgetPosition >= 0) {
                widgetAdapter.setGridListener(itemListener);
            }
            widgetAdapter.setWidgetListener(this);
            widgetAdapter.setHeaderListener(this);
            widgetAdapter.setSelectionListener(this);
            widgetAdapter.setValueStore(this);
            widgetAdapter.setSortable(inlineMode);
            widgetAdapter.setLiveUpdates(showValidations);
            widgetAdapter.setActivity(this);
            widgetAdapter.setValueListener(this);
            recyclerView.setAdapter(widgetAdapter);

            notifyValidate(null);

            // While the error view is showing, the list is expanded instead of being refreshed and
            // scrolled.
            if(!validationErrorView.isErrorShowing()) {
                widgetAdapter.refresh();
                recyclerView.scrollToPosition(data.getIntExtra("com.axonator.extras.CURRENT_ITEM_POSITION", 0));
            } else {
                widgetAdapter.setExpanded(validationErrorView.isErrorShowing());
            }

            isDraft = data.getBooleanExtra("com.axonator.extras.isDraft", false);
            // The record is reloaded from the store by the returned id, which is 0 when the extra
            // is absent.
            if(isDraft) {
                AnalyticsTracker.getInstance().trackFormSaved(AnalyticsKeys.savedAsDraft, assetFormObject.getSavedId());
                long id = data.getLongExtra("com.axonator.extras.CURRENT_AFO_ID", 0);
                DataStore dataStore = new DataStore(this);
                dataStore.useHelper();
                assetFormObject = dataStore.findItem(id);
                dataStore.reset();
            }

            boolean modified = data.getBooleanExtra("com.axonator.extras.EXTRA_IS_FORM_OBJECT_CHANGED", false);
            // formLoaded is sticky: once a result reports a change, it stays true.
            formLoaded = (formLoaded || modified);
            updateChildRecordIds();
            if(formLoaded) {
                refreshRecord(assetFormObject);
            }
            if(button.equals("submit")) {
                submitForm();
            }
            if(button.equals("done") && data.getBooleanExtra("com.axonator.extras.IS_BARCODE_OR_QR", false)) {
                int position = data.getIntExtra("com.axonator.extras.CURRENT_ITEM_POSITION", 0);
                try {
                    widgetAdapter.onAction(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Both "done" cases dispatch the same onAction, and a failure there is only logged.
            if(button.equals("done") && data.getIntExtra("com.axonator.extras.ITEM_TYPE", -1) == 11) {
                int position = data.getIntExtra("com.axonator.extras.CURRENT_ITEM_POSITION", 0);
                try {
                    widgetAdapter.onAction(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        }
        // Runs for every result that did not return early, whatever its request code. The index
        // must lie within the widget list.
        if(data != null) {
            int index = data.getIntExtra("com.axonator.extras.CURRENT_ITEM_POSITION", -1);
            if(index != -1 && index < widgetListManager.getWidgetArrayList().size()) {
                recyclerView.scrollToPosition(index);
            }
        }
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called, so leaving the screen is left to initFormState.
        AnalyticsTracker.getInstance().trackFormBackButton(formData);
        initFormState();
    }

}
