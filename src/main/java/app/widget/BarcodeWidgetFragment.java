/*
 * Lets a form field's value come from a camera scan, from an external scanner chosen in a
 * device-profile list, from a single-choice list, or from typing, and every path writes into the
 * same text field. The base class calls bindViews, bindListeners, registerCallbacks and
 * refreshWidget in that order, so views and the device adapter exist before refreshWidget may open
 * a scan on its own. Camera results arrive through onActivityResult, and device events arrive
 * through the BarcodeScanner singleton's listener callbacks, which post their view updates to the
 * UI thread. onValueChanged sends the text to the host with the widget index and forces
 * validation. The singleton connection is opened in onResume and by row taps, and closed in
 * onPause, after a device scan and in onDestroy.
 */
package app.widget;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.Acts.ActTraverseWidgets;
import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;

import app.permission2.ScannerPrompt;
import app.form.BarcodeWidget2;
import app.form.FieldValue;
import app.form.TextSizeUtils;
import app.model.Choice;
import app.scanner.ScannerConfig;
import app.scanner.ScannerLauncher;
import listener.ScanListener;
import app.ui2.CheckableChoiceAdapter2;
import app.ui2.CheckableViewHolder;
import app.ui2.DeviceProfileAdapter;
import app.util.AppUtils;
import app.util.AppUtils2;
import scanner.BarcodeScanner;

import java.util.ArrayList;
import java.util.List;

public class BarcodeWidgetFragment extends BaseWidgetFragment<BarcodeWidget2> implements CheckableViewHolder.CheckListener, DeviceProfileAdapter.OnScanClickListener, ScanListener {

    /**
     * Holds the current value; camera results, device scans and choice toggles all write here, and
     * onValueChanged reads it back.
     */
    EditText barcodeInput;
    Button scanButton;
    RecyclerView deviceList;
    /**
     * Created only in bindViews when the form is in modify mode and the widget has device
     * profiles; otherwise it stays null, and several methods check for that before use.
     */
    DeviceProfileAdapter deviceAdapter;
    /**
     * Built in refreshWidget with request code 119, the same code onRequestPermissionsResult
     * matches.
     */
    private ScannerPrompt permissionHelper;
    /**
     * Read from the "ACTION_NOT_OPEN_AGAIN" argument, defaulting to true; when false, a field that
     * already has a value does not open the scanner by itself.
     */
    private Boolean openAgainEnabled = true;
    private CheckableChoiceAdapter2 choiceAdapter;
    private AxListWithEmptyView choiceList;

    /**
     * Disabling both touch focus and the view keeps the field from being edited by hand.
     */
    private void disableBarcodeInput() {
        barcodeInput.setFocusableInTouchMode(false);
        barcodeInput.setEnabled(false);
    }

    /**
     * Acts as if the user tapped the default profile's row, so it either opens the camera or
     * connects that device; a negative index means the profile is not in the list and nothing
     * happens.
     */
    private void reselectDevice() {
        if (widget.getDefaultProfile() != null) {
            FieldValue profile = widget.getDefaultProfile();
            int position = deviceAdapter.indexOfDevice(profile);
            if (position > -1) {
                onScanClick(profile, position);
            }
        }
    }

    /**
     * Each line of the choices string becomes one Choice, marked selected when its value equals
     * the current widget value; for choices "A\nB" with value "B", only B is selected, and an
     * empty string still gives one Choice.
     */
    private List<Choice> buildChoiceItems() {
        String strChoices = widget.getChoices();
        String choices[] = strChoices.split("\n");
        List<Choice> choiceItems = new ArrayList<>();
        String[] ids = getChoiceValues();
        for (String choice : choices) {
            Choice item = new Choice(choice);
            boolean isSelected = false;
            for (String id : ids) {
                if (item.getValue().equals(id)) {
                    isSelected = true;
                    break;
                }
            }
            item.setSelected(isSelected);
            choiceItems.add(item);
        }
        return choiceItems;
    }

    /**
     * Returns one id when the widget has a value and none otherwise, matching the single-select
     * list.
     */
    private String[] getChoiceValues() {
        if (!TextUtils.isEmpty(widget.getValue())) {
            return new String[]{widget.getValue()};
        }
        return new String[0];
    }

    /**
     * Without permission it only asks for it and returns, and the scan resumes from
     * onRequestPermissionsResult once granted; otherwise the widget picks the scan mode and QR or
     * barcode scanning, and the result returns through onActivityResult.
     */
    private void startScan() {
        if (!permissionHelper.isGranted()) {
            permissionHelper.requestPermission();
            return;
        }
        ScannerConfig config = new ScannerConfig();
        config.setScanMode(widget.getAutoScan());
        if (widget.getScanQrcodes()) {
            ScannerLauncher.startQrScannerFragmentWithConfig(this, config);
        } else {
            ScannerLauncher.startBarcodeWidgetWithConfig(this, config);
        }
    }

    /**
     * Drops any device connection (index -1) while paused; onResume reconnects the default
     * profile.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopScanner();
    }

    /**
     * Only code 119 is handled, and it rechecks the permission state instead of reading
     * grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 119:
                if (permissionHelper.isGranted()) {
                    startScan();
                }
                break;
        }
    }

    /**
     * Opens a scan by itself only in modify mode with inline editing and no help text, and for a
     * field that already has a value only when openAgainEnabled is true; with no device rows it
     * opens the camera, otherwise it reselects the default profile.
     */
    @Override
    protected void refreshWidget() {
        super.refreshWidget();
        TextSizeUtils.applyHintSize(barcodeInput, widget);
        permissionHelper = new ScannerPrompt(getActivity(), promptMessage, 119);
        // getArguments must be non-null here; a missing key falls back to true.
        openAgainEnabled = getArguments().getBoolean("ACTION_NOT_OPEN_AGAIN", true);
        if (widget.getValue() != null && widget.getValue().length() > 0) {
            barcodeInput.setText(widget.getValue());
            // Moves the cursor to the end of the restored text.
            barcodeInput.setSelection(barcodeInput.getText().length());
            if (allowInlineEditing) {
                if (action.equals("ACTION_MODIFY")) {
                    if (AppUtils2.isBlank(widget.getHelpText())) {
                        if (openAgainEnabled) {
                            if (deviceAdapter != null) {
                                if (deviceAdapter.getItemCount() == 0) {
                                    startScan();
                                } else {
                                    reselectDevice();
                                }
                            } else {
                                startScan();
                            }
                        }
                    }
                }
            }
        } else {
            if (allowInlineEditing) {
                if (action.equals("ACTION_MODIFY")) {
                    if (AppUtils2.isBlank(widget.getHelpText())) {
                        if (deviceAdapter != null) {
                            if (deviceAdapter.getItemCount() == 0) {
                                startScan();
                            } else {
                                reselectDevice();
                            }
                        } else {
                            startScan();
                        }
                    }
                }
            }
        }

        // Modify mode shows the choice list when the widget has choices and wires the scan button;
        // any other mode hides the button, locks the field and shows either the value or a "no
        // data" placeholder in the hint colour.
        if (action.equals("ACTION_MODIFY")) {
            if (widget.getChoiceList().size() > 0) {
                List<Choice> choiceItems = buildChoiceItems();
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
                choiceList.setLayoutManager(linearLayoutManager);
                choiceAdapter = new CheckableChoiceAdapter2(this, choiceItems, isMultiSelect());
                choiceList.setAdapter(choiceAdapter);
                choiceList.showEmptyView(R.string.empty_screen_no_choice, R.drawable.form_empty_page);
                choiceList.setVisibility(View.VISIBLE);
            } else {
                choiceList.setVisibility(View.GONE);
            }

            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startScan();
                }
            });
        } else {
            scanButton.setVisibility(View.GONE);
            disableBarcodeInput();
            if (!TextUtils.isEmpty(widget.getValue())) {
                barcodeInput.setText(widget.getValue());
                barcodeInput.setSelection(barcodeInput.getText().length());
                barcodeInput.setTextColor(getResources().getColor(R.color.black));
                barcodeInput.setHintTextColor(getResources().getColor(R.color.color_hint_blue));
            } else {
                barcodeInput.setText(R.string.widget_no_data_available_text);
                barcodeInput.setSelection(barcodeInput.getText().length());
                barcodeInput.setTextColor(getResources().getColor(R.color.color_hint_blue));
                barcodeInput.setHintTextColor(getResources().getColor(R.color.color_hint_blue));
            }
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        connectBuiltinScanner();
    }

    @Override
    public void onValueChanged() {
        super.onValueChanged();
        // The host receives the raw text together with this field's index, then forceValidation
        // shows any error at once.
        valueListener.onValueChanged(barcodeInput.getText().toString(), currentWidgetIndex);
        forceValidation();
    }

    @Override
    protected void registerCallbacks() {
        // Registers for row taps and for the shared scanner's events; onDestroy clears the scanner
        // listener.
        if (deviceAdapter != null)
            deviceAdapter.setScanListener(this);
        BarcodeScanner.getInstance().setListener(this);
    }

    @Override
    protected int getLayoutId() {
        return (R.layout.widget_frag_barcode_scanner);
    }

    /**
     * Returns early when the view is gone; view mode hides the scan button and locks input, while
     * modify mode with profiles builds the device list and hides the button, since each row starts
     * its own scan.
     */
    @Override
    protected void bindViews() {
        View v = getView();
        if (v == null) return;
        barcodeInput = v.findViewById(R.id.tvPromptMainWidgetBarcodeScannerFrag);
        scanButton = v.findViewById(R.id.btnScanWidgetBarcodeScannerFrag);
        deviceList = v.findViewById(R.id.rvDeviceProfiles);
        choiceList = v.findViewById(R.id.choice_list);
        if (!isValid()) {
            scanButton.setVisibility(View.GONE);
            disableBarcodeInput();
        } else if (widget.getDeviceProfiles() != null) {
            deviceAdapter = new DeviceProfileAdapter(widget.getDeviceProfiles());
            deviceList.setLayoutManager(new LinearLayoutManager(getActivity()));
            deviceList.setAdapter(deviceAdapter);
            scanButton.setVisibility(View.GONE);
        }

        // A non-editable widget locks the field even in modify mode, so it only takes values from
        // scans or choices.
        if (widget.isTextEditable()) {
            barcodeInput.setHint(getString(R.string.tap_here_to_enter_text));
        } else {
            barcodeInput.setHint(getString(R.string.tvPromptMainWidgetBarcodeScannerFrag));
            disableBarcodeInput();
        }
    }

    /**
     * Connects only when the default profile exists, the device list exists, and the profile is
     * complete, has rules and is not already editing; index -1 ties the connection to no row.
     */
    public void connectBuiltinScanner(){
      if (widget.getDefaultProfile() != null) {
            FieldValue profile = widget.getDefaultProfile();
            if (deviceAdapter != null && profile != null && !profile.isEditing() && profile.getRules() != null && profile.isComplete()) {
                BarcodeScanner.getInstance().connect(
                        profile.getRules().getPatternMessage(),
                        profile.getRules().getRequiredMessage(),
                        profile.getRules().getInvalidMessage(),
                        profile.getRules().getLengthMessage(),
                        profile.getRules().getCustomMessage(),
                        -1);
                if (BarcodeScanner.getInstance().isConnected()) {
                    BarcodeScanner.getInstance().sendCommand(new String(new byte[]{}), -1);
                }
            }
        }
    }

    /**
     * Checking a choice copies its value into the field and unchecking clears it, then the change
     * is reported.
     */
    @Override
    public void onItemToggled(Choice item) {
        if (item.isSelected()) {
            barcodeInput.setText(item.getValue());
        } else {
            barcodeInput.setText("");
        }
        barcodeInput.setSelection(barcodeInput.getText().length());
        onValueChanged();
    }

    /**
     * Stores the timestamp on the row at that position and redraws only that row.
     */
    @Override
    public void onCountdown(long timestamp, int position) {
        deviceAdapter.devices.get(position).setTimestamp(timestamp);
        deviceAdapter.notifyItemChanged(position);
    }

    /**
     * Device rows are reset and all selected before the result is read, whatever the outcome.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (deviceAdapter != null) {
            deviceAdapter.resetAll();
            deviceAdapter.selectAll();
        }
        // On success the extra "resultString" becomes the value, and the scan button comes back
        // when there are no device rows.
        if (resultCode == FragmentActivity.RESULT_OK) {
            barcodeInput.setText(
                    data.getStringExtra("resultString"));
            barcodeInput.setSelection(barcodeInput.getText().length());
            if (deviceAdapter != null) {
                if (deviceAdapter.getItemCount() <= 0) {
                    scanButton.setVisibility(View.VISIBLE);
                }
            } else {
                scanButton.setVisibility(View.VISIBLE);
            }

            onValueChanged();
            // A scanned value replaces any chosen one, so every checkmark is cleared; without a
            // choice list, inline editing inside the traversal activity finishes the field with
            // onDone.
            if (choiceAdapter != null) {
                List<Choice> items = choiceAdapter.getCheckedItems();
                for (Choice item : items) {
                    item.setSelected(false);
                }
                choiceAdapter.notifyDataSetChanged();
            } else {
                if (allowInlineEditing) {
                    if (getActivity() instanceof ActTraverseWidgets) {
                        ((ActTraverseWidgets) getActivity()).onDone();
                    }
                }
            }
        } else {
            // A cancelled or failed scan shows a toast, and in inline editing closes the activity.
            AppUtils.showToastIfAttached(context, "No scan data received!");
            if (allowInlineEditing) {
                getActivity().finish();
            }
        }
    }

    /**
     * Disconnects every device, resets the rows and clears the listener set in registerCallbacks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        BarcodeScanner.getInstance().disconnect(-1);
        if (deviceAdapter != null) deviceAdapter.resetAll();
        BarcodeScanner.getInstance().setListener(null);
        System.out.println("#On Destroy Fragment barcode");
    }

    /**
     * The "builtin_camera" row disconnects any device connected at that position, highlights only
     * itself and opens the camera; any other row toggles: if idle it connects with its rules and,
     * once connected, is selected and sent a command; if editing it is disconnected and all rows
     * are selected again.
     */
    @Override
    public void onScanClick(FieldValue profile, int position) {
        if (profile.getTitle().equals("builtin_camera")) {
            if (BarcodeScanner.getInstance().isConnected()) {
                BarcodeScanner.getInstance().disconnect(position);
            }
            deviceAdapter.resetAll();
            deviceAdapter.selectPosition(position);
            startScan();
        } else {
            if (!profile.isEditing()) {
                if (profile.getRules() != null) {
                    BarcodeScanner.getInstance().connect(
                            profile.getRules().getPatternMessage(),
                            profile.getRules().getRequiredMessage(),
                            profile.getRules().getInvalidMessage(),
                            profile.getRules().getLengthMessage(),
                            profile.getRules().getCustomMessage(),
                            position);
                    if (BarcodeScanner.getInstance().isConnected()) {
                        deviceAdapter.selectPosition(position);
                        BarcodeScanner.getInstance().sendCommand(new String(new byte[]{}), position);
                    }
                }
            } else {
                BarcodeScanner.getInstance().disconnect(position);
                deviceAdapter.selectAll();
            }
        }
    }


    private void stopScanner() {
        BarcodeScanner.getInstance().disconnect(-1);
    }

    /**
     * Always false, so the choice adapter is single-select and at most one choice is checked.
     */
    private boolean isMultiSelect() {
        return false;
    }

    @Override
    public void onConnected(int index) {
        // Posts to the UI thread because it touches views and shows a toast; index -1 marks no
        // row.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (index != -1) {
                    deviceAdapter.devices.get(index).setEditing(true);
                    deviceAdapter.notifyItemChanged(index);
                }
                Toast.makeText(getActivity(), "Connnected", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void bindListeners() {

    }

    @Override
    public void onMessage(final String message) {
        // Shows the scanner's message only when it is not blank.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!AppUtils2.isBlank(message)) {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onDisconnected(int index) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For a real row it also clears the editing flag and reselects all rows so any
                // device can be tapped next.
                if (index != -1) {
                    // reset timestamp when device is disconnected
                    deviceAdapter.devices.get(index).setTimestamp(0L);
                    deviceAdapter.devices.get(index).setEditing(false);
                    deviceAdapter.notifyItemChanged(index);
                    deviceAdapter.selectAll();
                }
                Toast.makeText(getActivity(), "Disconnected", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onScanResult(final String dataResponse, int index) {
        // A non-blank result fills the field, then that device is disconnected and all rows are
        // selectable again.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!AppUtils2.isBlank(dataResponse)) {
                    barcodeInput.setText(dataResponse);
                    barcodeInput.setSelection(barcodeInput.getText().length());
                    BarcodeScanner.getInstance().disconnect(index);
                    deviceAdapter.selectAll();
                }
            }
        });
    }
}
