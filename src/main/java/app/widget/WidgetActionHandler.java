/*
 * Routes taps on sub-form rows. A GPS row set to capture on tap gets the stored location, and a
 * text row whose subtype matches a device name, ignoring case, drives a Bluetooth connection.
 * Every other row opens the widget traversal screen. All state lives on the SubFormFragment passed
 * in: this handler and the dialog listeners in this package read and write its connection flags,
 * row positions, adapter and saved torque addresses directly. Device rows first hide the keyboard
 * and drop the other device's link, then either confirm a disconnect for a verified row or start a
 * connection.
 */
package app.widget;

import android.content.Intent;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import com.zalretix.Acts.ActTraverseWidgets;
import com.zalretix.bluetooth.DeviceListActivity;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.Locale;

import app.analytics.AnalyticsTracker;
import app.bluetooth.BluetoothService;
import app.forms.CacheProvider;
import app.listener.ActionListener;
import app.prefs.LocationPrefs;
import app.util.ActionRegistry;
import app.util.AppUtils;
import livetracking.LocationJson;
import app.form.Coordinates;
import app.form.GpsWidget;
import app.form.TextFieldWidget;
import app.form.Widget;
import app.input.Selection;
import app.model.FormField;
import app.util.ReferenceManager;

class WidgetActionHandler implements ActionListener {
    /**
     * Sub-form screen whose fields hold the shared state: connection flags, active torque and
     * sylvac row positions, the adapter and saved torque addresses.
     */
    final SubFormFragment fragment;

    WidgetActionHandler(SubFormFragment fragment) {
        this.fragment = fragment;
    }



    /**
     * Runs after the delay scheduled for a temperature reading. Progress is dismissed first in
     * every case, and the dialog follows only if the service is still not connected. The only
     * caller checks bluetoothService for null before scheduling this.
     */
    private void showConnectionIssueDialog(Widget widget){
        fragment.dismissProgress();
        if (!fragment.bluetoothService.isConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext(), R.style.AlertDialogTheme);
            builder.setIcon(R.drawable.ic_warning_yellow_24dp);
            builder.setPositiveButton("Disconnect", new ConnectionIssueDisconnectListener(this,widget));
            builder.setNegativeButton("Cancel", null);
            builder.setTitle("Connection Issue");
            builder.setMessage("There is an issue with the connection to the temperature device. " +
                    "Please try again after disconnecting and reconnecting.");
            builder.show();
        }
    }

    @Override
    public void onWidgetClicked(int itemType, int position, String value, ArrayList<Widget> archivedAttachments) {
        // position is an adapter index into the fragment's widget list, so it must be in range.
        Widget widget = fragment.getWidgetList().get(position);
        // A GPS row in on-tap mode takes the location last stored in LocationPrefs, and returns
        // before refreshFocusedWidget runs.
        if ("capturegpslocation-widget".equals(widget.getType()) && ((GpsWidget)widget).getCaptureMode().equals(GpsWidget.CaptureMode.ON_TAP)) {
            LocationPrefs locationPrefs = new LocationPrefs(fragment.getContext());
            double latitude = locationPrefs.getLatitude();
            double longitude = locationPrefs.getLongitude();
            Coordinates coordinates = new Coordinates();
            coordinates.setLatitude(latitude);
            coordinates.setLongitude(longitude);
            // The same location array string goes to the form cache, keyed by form and widget
            // identifier, and to the widget itself, before the row is selected and redrawn.
            CacheProvider.getFormObjectCache().setValue(widget.getForm(), widget.getIdentifier(), LocationJson.buildLocationArray(latitude, longitude).toString());
            widget.setValue(LocationJson.buildLocationArray(latitude, longitude).toString());
            fragment.onItemSelected(position);
            fragment.widgetAdapter.notifyItemChanged(position);
            return;
        }
        // Every path past the GPS case runs refreshFocusedWidget before any device handling.
        fragment.refreshFocusedWidget();
        if ("textbox-widget".equals(widget.getType())) {
            // Matching ignores case, so "Sylvac" and "SYLVAC" both take this branch; the exact
            // test is only a shortcut of the same check.
            if(widget.getSubType().equals("sylvac") || widget.getSubType().toLowerCase(Locale.ROOT).equals("sylvac".toLowerCase(Locale.ROOT))) {
                try {
                    // Hides the keyboard and calls disconnectTorque before the sylvac connection
                    // is used; any exception is swallowed so the tap still proceeds.
                    AppUtils.hideKeyboard(fragment.getActivity(), fragment.recyclerView);
                    fragment.disconnectTorque();
                } catch (Exception e) { }


                // A connected, verified row asks for confirmation before disconnecting; otherwise
                // a connection starts, passing reconnectNeeded, which the disconnect listeners set
                // to true.
                if (fragment.sylvacConnected && ((TextFieldWidget) widget).isVerificationDone()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext(), R.style.AlertDialogTheme);
                    builder.setIcon(R.drawable.ic_warning_yellow_24dp);
                    builder.setPositiveButton("Disconnect", new SylvacDisconnectListener(this, widget));
                    builder.setNegativeButton("Cancel", null);
                    builder.setTitle("Disconnect");
                    builder.setMessage("are you sure to disconnect the Sylvac device?");
                    builder.show();
                } else {
                    fragment.connectSylvacFor(position, fragment.reconnectNeeded);
                }
                // Tracked on both the dialog and connect paths, then returns so the traversal code
                // below never runs for this row.
                AnalyticsTracker.getInstance().trackWidgetOpened(fragment.getWidgetList().get(position));
                return;
            }
        }

         if ("textbox-widget".equals(widget.getType())) {
            // Same case-insensitive test for the temperature row, which uses the sylvac connection
            // fields.
            if(widget.getSubType().equals("TeGamTemperature") || widget.getSubType().toLowerCase(Locale.ROOT).equals("TeGamTemperature".toLowerCase(Locale.ROOT))) {
                try {
                    AppUtils.hideKeyboard(fragment.getActivity(), fragment.recyclerView);
                    fragment.disconnectTorque();
                } catch (Exception e) { }


                // A value of "temp" requests a reading. It does nothing unless sylvacConnected is
                // true and a service exists, and it returns without the disconnect dialog either
                // way.
                if(!AppUtils.isEmptyString(value) && value.equals("temp")) {
                    if(fragment.sylvacConnected){
                        if( fragment.bluetoothService != null) {
                            // wait until at least 1.5 s have passed since the last connection
                            long millis;
                            if (!fragment.bluetoothService.servicesReady || System.currentTimeMillis() - fragment.lastConnectTime < 1500L) {
                                // Waits out the rest of 1.5 s since lastConnectTime: a connection
                                // 400 ms ago gives 1100 ms. If services are not ready but 2000 ms
                                // have passed, the result is -500, which the Handler treats as no
                                // delay.
                                millis = 1500L - (System.currentTimeMillis() - fragment.lastConnectTime);
                                fragment.showProgress("Getting temparature...");
                            } else {
                                millis = 10L;
                            }

                            // The no-argument Handler posts to the looper of the calling thread;
                            // the delayed task only checks the connection and may show the issue
                            // dialog.
                            new Handler().postDelayed(() -> {

                                showConnectionIssueDialog(widget);

                            }, millis);
                        }
                    }
                    return;
                }
                // Same confirm-or-connect choice as the sylvac row, but the disconnect uses
                // TemperatureDisconnectListener and the connect always passes true instead of
                // reconnectNeeded.
                if (fragment.sylvacConnected && ((TextFieldWidget) widget).isVerificationDone()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext(), R.style.AlertDialogTheme);
                    builder.setIcon(R.drawable.ic_warning_yellow_24dp);
                    builder.setPositiveButton("Disconnect", new TemperatureDisconnectListener(this, widget));
                    builder.setNegativeButton("Cancel", null);
                    builder.setTitle("Disconnect");
                    builder.setMessage("are you sure to disconnect the Temparature device?");
                    builder.show();
                } else {
                    fragment.connectSylvacFor(position, true);
                }
                AnalyticsTracker.getInstance().trackWidgetOpened(fragment.getWidgetList().get(position));
                return;
            }
        }
        if ("textbox-widget".equals(widget.getType())){
            // Torque row: drops the sylvac link instead. It then dispatches on value: "master"
            // opens the mastering dialog, "details" fetches wrench details, "connect" opens the
            // device picker, and anything else toggles the connection.
            if (widget.getSubType().equals("DMTorque") || widget.getSubType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT))) {
                try {
                    AppUtils.hideKeyboard(fragment.getActivity(), fragment.recyclerView);
                    fragment.disconnectSylvac();
                } catch (Exception e) { }

                if (AppUtils.isEmptyString(value) || !value.equals("master")) {
                    if (!AppUtils.isEmptyString(value) && value.equals("details")) {
                        fragment.fetchWrenchDetails();
                        return;
                    }

                    if (!AppUtils.isEmptyString(value) && value.equals("connect")) {
                        Widget widget1 = fragment.getWidgetList().get(position);
                        // The wrench size travels with the row position to the device picker; a
                        // row that is not a TextFieldWidget sends an empty size. The picker's
                        // result returns to the fragment under REQUEST_CONNECT_DEVICE.
                        String size = widget1 instanceof TextFieldWidget ? ((TextFieldWidget) widget1).getWrenchSize() : "";
                        Intent intent = new Intent(fragment.getActivity(), DeviceListActivity.class);
                        intent.putExtra("com.axonator.extras.POSITION", position);
                        intent.putExtra("com.axonator.extras.SIZE", size);
                        fragment.startActivityForResult(intent, ReferenceManager.REQUEST_CONNECT_DEVICE);
                        return;
                    }

                    // A verified row only gets the disconnect confirmation; unverified rows go on
                    // to connect.
                    if (((TextFieldWidget) widget).isVerificationDone()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(), R.style.AlertDialogTheme);
                        builder.setIcon(R.drawable.ic_warning_yellow_24dp);
                        builder.setPositiveButton("Disconnect", new TorqueDisconnectListener(this, widget));
                        builder.setNegativeButton("Cancel", null);
                        builder.setTitle("Disconnect");
                        builder.setMessage("are you sure to disconnect the Torque Wrench?");
                        builder.show();
                    } else {
                        // Row currently holding the torque link; torqueWidgetPosition must be a
                        // valid index at this point.
                        Widget widget1X = fragment.getWidgetList().get(fragment.torqueWidgetPosition);
                        try {
                            // A different row was tapped. If its wrench size has a saved address,
                            // the link moves to it and the method returns. Otherwise the old row
                            // is cleared and the torque link dropped before the device picker
                            // opens below.
                            if (fragment.torqueWidgetPosition != position) {
                                if (fragment.torqueAddressMap.containsKey(((TextFieldWidget) widget).getWrenchSize())) {
                                    // Already connected to an address containing this size:
                                    // verification moves from the old row to this one, and the
                                    // wrench is reconfigured without reconnecting.
                                    if (fragment.lastTorqueAddress != null && fragment.lastTorqueAddress.contains(((TextFieldWidget) widget).getWrenchSize()) && fragment.torqueConnected) {
                                        ((TextFieldWidget) widget1X).setVerificationDone(false);
                                        ((TextFieldWidget) widget).setVerificationDone(fragment.torqueConnected);
                                        // RecyclerView throws IllegalStateException for
                                        // notifyItemChanged during layout, so while it computes
                                        // layout both redraws and the move of torqueWidgetPosition
                                        // are skipped.
                                        if (!fragment.recyclerView.isComputingLayout()) {
                                            fragment.widgetAdapter.notifyItemChanged(fragment.torqueWidgetPosition);
                                            fragment.torqueWidgetPosition = position;
                                            fragment.widgetAdapter.notifyItemChanged(position);
                                        }
                                        fragment.configureTorque();
                                    } else {
                                        ((TextFieldWidget) widget1X).setVerificationDone(false);

                                        // Not linked to this size: clears the old row, moves the
                                        // position and connects to the address saved for the size.
                                        if (!fragment.recyclerView.isComputingLayout()) {
                                            fragment.widgetAdapter.notifyItemChanged(fragment.torqueWidgetPosition);
                                            fragment.torqueWidgetPosition = position;
                                        }
                                        fragment.connectTorque(fragment.torqueAddressMap.get(((TextFieldWidget) widget).getWrenchSize()), true);
                                    }
                                    return;
                                }

                                ((TextFieldWidget) widget1X).setVerificationDone(false);
                                if (!fragment.recyclerView.isComputingLayout()) {
                                    fragment.widgetAdapter.notifyItemChanged(fragment.torqueWidgetPosition);
                                    fragment.torqueWidgetPosition = position;
                                }
                                // No saved address for this size: the old link is dropped and
                                // control falls through to the device picker.
                                fragment.disconnectTorque();
                            } else if (!fragment.torqueConnected && fragment.torqueAddressMap.containsKey(((TextFieldWidget) widget).getWrenchSize()) && fragment.torqueController != null && (fragment.torqueController.getState() == BluetoothService.STATE_NONE || fragment.torqueController.getState() == BluetoothService.STATE_LISTEN)) {

                                fragment.connectTorque(fragment.torqueAddressMap.get(((TextFieldWidget) widget).getWrenchSize()), true);
                                return;
                            }
                        } catch (Exception e2) {
                            // Exceptions are only printed, and the device picker below still
                            // opens.
                            e2.printStackTrace();
                        }
                        Widget widget2 = fragment.getWidgetList().get(position);
                        String size2 = widget2 instanceof TextFieldWidget ? ((TextFieldWidget) widget2).getWrenchSize() : "";
                        Intent intent2 = new Intent(fragment.getActivity(), DeviceListActivity.class);
                        intent2.putExtra("com.axonator.extras.POSITION", position);
                        intent2.putExtra("com.axonator.extras.SIZE", size2);
                        fragment.startActivityForResult(intent2, ReferenceManager.REQUEST_CONNECT_DEVICE);
                    }
                    AnalyticsTracker.getInstance().trackWidgetOpened(fragment.getWidgetList().get(position));
                    return;
                }
                // value "master": asks the user to hold the wrench still, and mastering starts
                // only from the dialog's positive button.
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity(), R.style.AlertDialogTheme);
                builder.setPositiveButton("Start mastering", new MasteringStartListener(this));
                builder.setNegativeButton("Cancel", null);
                builder.setTitle("Master wrench");
                builder.setMessage("Please place the wrench motionless on a solid surface during mastering the wrench");
                builder.show();
                return;
            }
        }
        // Before traversal, closes a live torque or sylvac link that has a row position.
        if (fragment.torqueWidgetPosition > -1 && fragment.torqueConnected) {
            fragment.disconnectTorque();
        }
        if (fragment.sylvacWidgetPosition > -1 && fragment.sylvacConnected) {
            fragment.disconnectSylvac();
        }
        // The widget manager is handed over through the ActionRegistry singleton rather than the
        // intent, so it is set before the activity starts.
        ActionRegistry.getInstance().setWidgetListManager(fragment.widgetManager);
        Intent intent3 = new Intent(fragment.getActivity(), ActTraverseWidgets.class);
        intent3.putExtra("com.axonator.extras.ITEM_TYPE", itemType);
        intent3.putExtra("com.axonator.extras.POSITION", position);
        intent3.putExtra("ACTION", fragment.action);
        intent3.putExtra("com.axonator.extras.isDraft", fragment.formHost.isDraft());
        // Tracking forms carry task and workflow-instance ids, and others carry the current AFO
        // id; FORM_ID is sent in both cases.
        if (fragment.formHost.isTracking()) {
            intent3.putExtra("com.axonator.extras.FORM_ID", fragment.formHost.getFormId());
            intent3.putExtra("com.axonator.extras.IS_TRACKING", fragment.formHost.isTracking());
            intent3.putExtra("com.axonator.extras.CURRENT_TASK_ID", fragment.formHost.getCurrentTaskId());
            intent3.putExtra("com.axonator.extras.CURRENT_WORK_FLOW_INSTANCE_ID", fragment.formHost.getWorkflowInstanceId());
        } else {
            intent3.putExtra("com.axonator.extras.FORM_ID", fragment.formHost.getFormId());
            intent3.putExtra("com.axonator.extras.CURRENT_AFO_ID", fragment.formHost.getCurrentAfoId());
        }
        // The name and the subform identifier come from fragment.widget, not from the tapped row.
        intent3.putExtra("com.axonator.extras.FORM_NAME", fragment.widget.getPrompt());
        intent3.putExtra("com.axonator.extras.ALLOW_INLINE_EDITING", fragment.allowInlineEditing);
        intent3.putExtra("com.axonator.extras.SHOW_VALIDATIONS", fragment.showValidations);
        intent3.putExtra("com.axonator.actions.TRAVERSE_FOR_SUBFORM_IDENTIFIER", fragment.widget.getIdentifier());
        intent3.setAction("com.axonator.actions.TRAVERSE_FOR_SUBFORM");
        // The result returns to the fragment under REQUEST_TRAVERSE.
        fragment.startActivityForResult(intent3, ReferenceManager.REQUEST_TRAVERSE);
    }

    /** A selected row is handled by the sub-form screen. */
    @Override
    public void onWidgetSelected(FormField field, int parentPosition, int childPosition) {
        fragment.onWidgetSelected(field, parentPosition, childPosition);
    }

    /** A changed reference of a row is handled by the sub-form screen. */
    @Override
    public void onWidgetChanged(Selection selection, FormField sourceField, int parentPosition, int childPosition) {
        fragment.onWidgetChanged(selection, sourceField, parentPosition, childPosition);
    }
}
