/*
 * Confirm handler for a dialog: it drops the Sylvac device registered for the widget's guid and,
 * when the fragment has a BLE service, disconnects it and clears that fragment's device name,
 * address and connected flag.
 */
package app.afo;

import android.content.DialogInterface;

import app.form.Widget;

class ConfirmClickListener implements DialogInterface.OnClickListener{

    final private Widget widget;

    final private FormFragment formFragment;

    ConfirmClickListener(FormFragment fragment, Widget w) {
        widget = w;
        formFragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        formFragment.removeSylvacDevice(widget.getGuid());
        if (formFragment.bleService != null) {
            formFragment.bleService.disconnect();
            formFragment.sylvacDeviceName = null;
            formFragment.sylvacDeviceAddress = null;
            formFragment.deviceConnected = false;
        }
        // Set on every confirm, whether or not a BLE service was present.
        formFragment.reconnectPending = true;
    }
}
