/*
 * Handles Disconnect for a verified torque row. It drops the link, removes the row's wrench size
 * from the saved address map and then persists the map so the removal is kept. The widget must be
 * a TextFieldWidget, or the cast throws.
 */
package app.widget;

import android.content.DialogInterface;

import app.form.TextFieldWidget;
import app.form.Widget;

class TorqueDisconnectListener implements DialogInterface.OnClickListener {
    final WidgetActionHandler handler;

    final Widget widget;

    TorqueDisconnectListener(WidgetActionHandler handler, Widget widget) {
        this.handler = handler;
        this.widget = widget;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        handler.fragment.disconnectTorque();
        handler.fragment.torqueAddressMap.remove(((TextFieldWidget) this.widget).getWrenchSize());
        handler.fragment.saveTorqueAddresses();
    }
}
