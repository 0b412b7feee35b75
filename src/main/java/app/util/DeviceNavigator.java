package app.util;

import android.app.Activity;
import android.content.Intent;

import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;
import com.zalretix.ble.DeviceScanActivity;

/**
 * Opens the screens of the Bluetooth measuring devices (Sylvac gauges, TeGam thermometers):
 * <ul>
 * <li>DeviceScanActivity lists nearby devices: "com.axonator.extras.POSITION",
 * "com.axonator.extras.IS_TEMP" (TeGam thermometers instead of gauges); the picked device comes
 * back under 202 as "DEVICE_NAME", "DEVICE_ADDRESS" and the position.</li>
 * <li>ActTraverseWidgets opens the widget with the traversal extras (see
 * ReferenceManager.openWidget); result under 2.</li>
 * </ul>
 */
public class DeviceNavigator {

    public static final int REQUEST_PICK_DEVICE = 202;

    private static DeviceNavigator instance;

    private DeviceNavigator() {
    }

    public static synchronized DeviceNavigator getInstance() {
        if (instance == null) {
            instance = new DeviceNavigator();
        }
        return instance;
    }

    /** Lets the user pick the gauge (or, with temperature, the thermometer) for the widget. */
    public void openDevicePicker(Activity activity, int position, boolean temperature) {
        Intent intent = new Intent(activity, DeviceScanActivity.class);
        intent.putExtra("com.axonator.extras.POSITION", position);
        intent.putExtra("com.axonator.extras.IS_TEMP", temperature);
        activity.startActivityForResult(intent, REQUEST_PICK_DEVICE);
    }

    /**
     * Opens the widget at position on the traversal screen, as ReferenceManager.openWidget does
     * with the same values.
     */
    public void openMeasurement(Activity activity, WidgetListManagerImp manager, int itemType, int position,
                                String actionMode, String formName, boolean isDraft, int formId, long recordId,
                                boolean showValidations, String action, boolean inlineEditing) {
        ReferenceManager.getInstance().openWidget(activity, manager, itemType, position, actionMode, formName,
                isDraft, formId, recordId, showValidations, action, inlineEditing);
    }
}
