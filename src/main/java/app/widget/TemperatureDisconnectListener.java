/*
 * Handles Disconnect in the temperature row's confirmation dialog, clearing the same shared sylvac
 * fields, because the temperature row connects through connectSylvacFor. It removes the saved
 * device for the guid, disconnects and resets the fields when a service exists, and sets
 * reconnectNeeded regardless.
 */
package app.widget;

import android.content.DialogInterface;

import app.form.Widget;

class TemperatureDisconnectListener implements DialogInterface.OnClickListener {
    final WidgetActionHandler handler;

    final Widget widget;

    TemperatureDisconnectListener(WidgetActionHandler handler, Widget widget) {
        this.handler = handler;
        this.widget = widget;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.handler.fragment.removeSavedSylvacDevice(this.widget.getGuid());
        if (handler.fragment.bluetoothService != null) {
            this.handler.fragment.bluetoothService.disconnect();
            this.handler.fragment.sylvacDeviceName = null;
            this.handler.fragment.sylvacDeviceAddress = null;
            this.handler.fragment.sylvacConnected = false;
        }
        this.handler.fragment.reconnectNeeded = true;
    }
}
