/*
 * Dialog click handler that removes the device tied to the widget's GUID from the form,
 * disconnects BLE and clears name, address and connected flag only when a service exists, and
 * always sets connectBusy.
 */
package com.zalretix.Acts;

import android.content.DialogInterface;

import app.form.Widget;

class ConfirmClickListener implements DialogInterface.OnClickListener {
    final ActForm form;
    final Widget widget;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        form.removeSylvacDevice(widget.getGuid());
        if (form.bluetoothLeService != null) {
            form.bluetoothLeService.disconnect();
            form.sylvacDeviceName = null;
            form.sylvacDeviceAddress = null;
            form.bleConnected = false;
        }
        form.connectBusy = true;
    }

    ConfirmClickListener(ActForm form, Widget widget) {
        this.form = form;
        this.widget = widget;
    }
}
