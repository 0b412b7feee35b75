package app.util;

import android.app.Activity;
import android.content.Intent;

import com.zalretix.Acts.ActTraverseWidgets;
import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;
import com.zalretix.ble.DeviceScanActivity;

/**
 * Opens the screens of the Bluetooth measuring devices (Sylvac gauges, TeGam thermometers):
 * <ul>
 * <li>DeviceScanActivity lists nearby devices: "com.axonator.extras.POSITION",
 * "com.axonator.extras.IS_TEMP" (TeGam thermometers instead of gauges); the picked device comes
 * back under 202 as "DEVICE_NAME", "DEVICE_ADDRESS" and the position.</li>
 * <li>ActTraverseWidgets measures with a connected gauge: the traversal extras (see
 * ReferenceManager) plus "com.axonator.extras.SYLVAC_WIDGET_POSITION", "DEVICE_NAME",
 * "com.axonator.extras.MEASUREMENT_TIME" and "com.axonator.extras.IS_AUTO_SUBMIT"; result under
 * 2.</li>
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
     * Opens the widget at position on the traversal screen to take a measurement from the named
     * gauge, which feeds the widget at deviceWidgetPosition.
     */
    public void openMeasurement(Activity activity, WidgetListManagerImp manager, int position,
                                int deviceWidgetPosition, String deviceName, String formName, boolean isDraft,
                                int formId, long measurementTime, boolean autoAdvance, String deviceLabel,
                                boolean inlineEditing) {
        ActionRegistry.getInstance().setWidgetListManager(manager);
        Intent intent = new Intent(activity, ActTraverseWidgets.class);
        intent.putExtra("com.axonator.extras.POSITION", position);
        intent.putExtra("com.axonator.extras.SYLVAC_WIDGET_POSITION", deviceWidgetPosition);
        intent.putExtra("DEVICE_NAME", deviceName != null ? deviceName : deviceLabel);
        intent.putExtra("com.axonator.extras.FORM_NAME", formName);
        intent.putExtra("com.axonator.extras.isDraft", isDraft);
        intent.putExtra("com.axonator.extras.FORM_ID", formId);
        intent.putExtra("com.axonator.extras.MEASUREMENT_TIME", measurementTime);
        intent.putExtra("com.axonator.extras.IS_AUTO_SUBMIT", autoAdvance);
        intent.putExtra("com.axonator.extras.ALLOW_INLINE_EDITING", inlineEditing);
        activity.startActivityForResult(intent, ReferenceManager.REQUEST_TRAVERSE);
    }
}
