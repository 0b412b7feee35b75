/*
 * Handles Disconnect in the dialog shown for a connected, verified sylvac row. The saved device
 * for the widget's guid is removed first. Only when a Bluetooth service exists is it disconnected
 * and the fragment's device name, address and connected flag cleared, so a later tap on the row
 * skips the dialog and takes the connect path.
 */
package app.widget;

import android.content.DialogInterface;

import app.form.Widget;

class SylvacDisconnectListener implements DialogInterface.OnClickListener {
    final WidgetActionHandler handler;

    final Widget widget;

    SylvacDisconnectListener(WidgetActionHandler handler, Widget widget) {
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
        // Set even without a service. The sylvac branch passes this flag to connectSylvacFor.
        this.handler.fragment.reconnectNeeded = true;
    }
}
