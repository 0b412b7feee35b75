package app.model;

/**
 * A saved measuring device (e.g. a Sylvac gauge) and the widget it feeds: its Bluetooth address,
 * its name and the key (guid) of the widget. Plain holder in which every field is null until set;
 * stored as JSON through Gson, so the field names are the stored keys.
 */
public class Contact {

    private String deviceName;
    private String deviceAddress;
    private String widgetKey;

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getWidgetKey() {
        return widgetKey;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setWidgetKey(String widgetKey) {
        this.widgetKey = widgetKey;
    }

}
