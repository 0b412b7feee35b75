/*
 * Geofence form widget that passes its JSON straight to Widget and overrides only the fixed prompt
 * string, type-name value and geofence icon resource.
 */
package app.form;

import com.zalretix.digitalclipboard.R;

import org.json.JSONObject;

public class GeofenceWidget2 extends Widget {


    public GeofenceWidget2(JSONObject widgetJson) {
        super(widgetJson);
    }

    @Override
    public int getPromptResourceId() {
        return R.string.geofence_default_text;
    }

    @Override
    public int getTypeNameResourceId(boolean singular) {
        return 24;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_widget_geofence;
    }
}
